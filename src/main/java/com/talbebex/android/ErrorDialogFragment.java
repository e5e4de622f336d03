package com.talbebex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The "manage app lock" dialog of MainActivity. Without a lock it offers to set one; with one it
 * offers to change it or to turn it off. The lock is on while IS_LOCKED is set in the secure
 * preferences, which MainActivity writes once a pattern is created.
 */
public class ErrorDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MainActivity activity = (MainActivity) getActivity();
		SecurePreferences preferences = new SecurePreferences(activity, activity.getSharedPreferences("WEfewetg", Context.MODE_PRIVATE));
		boolean isLocked = preferences.getBoolean("IS_LOCKED", false);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.manage_applock);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ErrorDialogFragment.this.getDialog().cancel();
			}
		});

		// Each action opens the pattern screen. lockPending is set first so that the pause it
		// causes does not make MainActivity ask for the pattern again when it comes back.
		if (isLocked) {
			builder.setMessage(R.string.applock_on_msg);
			builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppState.getInstance().lockPending = true;
					activity.verifyPatternForChange();
				}
			});
			builder.setNeutralButton(R.string.applock_turn_off, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppState.getInstance().lockPending = true;
					activity.verifyPatternForDisable();
				}
			});
		} else {
			builder.setMessage(R.string.applock_off_msg);
			builder.setPositiveButton(R.string.applock_set, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppState.getInstance().lockPending = true;
					activity.createPattern();
				}
			});
		}
		return builder.create();
	}
}
