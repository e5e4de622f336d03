/*
 * Decides on each launch whether to ask the user to rate the app, keeping a launch count,
 * first-launch time and an opt-out flag in private preferences. checkAndShow is meant to run once
 * per launch. It passes its still-open Editor to showRateDialog so the dialog's buttons write to
 * the same preferences.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class AppRateHelper {

	
	public static void checkAndShow(final Activity context) {
		
		final SharedPreferences pref = context.getSharedPreferences("appratehelper", Context.MODE_PRIVATE);
		boolean dontShowAgain = pref.getBoolean("dontshowagain", false);
		if(dontShowAgain)
			return;
		
		Editor editor = pref.edit();
		// Counted on every call until the opt-out flag is set.
		long launchCount = pref.getLong("launch_count", 0);
		launchCount ++;
		editor.putLong("launch_count", launchCount);

		Long firstlaunch = pref.getLong("date_firstlaunch", 0);
		if(firstlaunch == 0) {
			firstlaunch = System.currentTimeMillis();
			editor.putLong("date_firstlaunch", firstlaunch);
		}

		// show after 10 launches and 3 days since the first launch
		if(launchCount >= 10L && System.currentTimeMillis() >= firstlaunch + 259200000L) {
			showRateDialog(context, editor);
		}
		
		// Commits the new count and first-launch time at once; the dialog's buttons commit again
		// later when tapped.
		editor.commit();
	}

	public static void showRateDialog(final Activity activity, final Editor editor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.app_rate_dialog, null);
		builder.setView(dialogView);
		final Dialog dialog = builder.create();

		Button rateNow = (Button) dialogView.findViewById(R.id.ratenow);
		rateNow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editor != null) {
					// Rated: checkAndShow returns before counting any launch.
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talbebex.android"));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app store on this device: the prompt just closes.
				}
				dialog.dismiss();
			}
		});

		Button remindme = (Button) dialogView.findViewById(R.id.remindme);
		remindme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editor != null) {
					// Resetting to 5 means five more launches, counting 6 through 10, before the
					// count test passes again. The first-launch time is kept, so the three-day
					// test already holds.
					editor.putLong("launch_count", 5);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		Button donotshow = (Button) dialogView.findViewById(R.id.donotshow);
		donotshow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (editor != null) {
					// Same flag as rating, so declining also stops all future counting.
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		dialog.show();
	}
	
}
