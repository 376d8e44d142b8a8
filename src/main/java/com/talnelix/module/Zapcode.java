package com.talnelix.module;

/**
 * A ZapCode is a type of module.
 */
public class Zapcode extends Module {

	private String mDeepLink = "";
	private LaunchMethod mLaunchMethod = LaunchMethod.Unknown;
		
	/**
	 * Creates a Module with a deep link and the way it was launched.
	 */
	public Zapcode(String deepLink, LaunchMethod launchMethod) {
		
		mDeepLink = deepLink;
		mLaunchMethod = launchMethod;
	}
	
	@Override
	public void create() {

		// Sends the launch method as its int code; a null launchMethod throws NullPointerException
		// here, not in the constructor.
		nativeConstructModule(mDeepLink, mLaunchMethod.toInt());
	}

	public native void nativeConstructModule(final String deepLink, final int launchMethod);
}
