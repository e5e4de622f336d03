package com.talbebex.android;

import android.app.Activity;

/**
 * Start-up work done once a launch. MainActivity calls setup from every onCreate, so the launch is
 * only counted the first time in this process.
 */
public class AppInit {

	private static boolean done = false;

	public static void setup(Activity activity) {
		if (done)
			return;
		done = true;
		// Counts the launch (and records the first launch date) for the rate-app prompt.
		AppRateHelper.checkAndShow(activity);
	}
}
