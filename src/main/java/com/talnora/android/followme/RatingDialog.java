/*
 * An activity whose only member is an unused rating bar field.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.widget.RatingBar;

public class RatingDialog extends Activity {
	RatingBar ratingBar;
}
