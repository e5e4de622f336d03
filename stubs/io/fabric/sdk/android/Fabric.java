/*
 * Stand-in for the Fabric crash reporting service: with() starts nothing and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric
{
	public static void with(Context context, Crashlytics... kits)
	{
	}
}
