// Stand-in for libGDX's AndroidXFragmentApplication (in no release): the served AndroidFragmentApplication does the work.
package com.badlogic.gdx.backends.android;

public class AndroidXFragmentApplication extends AndroidFragmentApplication {
}
