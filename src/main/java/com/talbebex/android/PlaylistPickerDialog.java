package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The playlist spinner with a further button that creates a new playlist: it asks for the name
 * in a TextInputDialog tagged CREATE_PLAYLIST_INSPINNER_TAG, whose answer goes to inputListener.
 */
public class PlaylistPickerDialog extends BitrateDialog {
	TextInputDialog.TextInputListener inputListener;

	public PlaylistPickerDialog(OptionsListener listener, TextInputDialog.TextInputListener inputListener,
			Types.RecordList items, int selected, String title, String okLabel, String cancelLabel) {
		super(listener, items, selected, title, okLabel, cancelLabel);
		this.inputListener = inputListener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = buildDialog();
		builder.setNeutralButton(R.string.create_new_play_list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Activity activity = getActivity();
				TextInputDialog input = new TextInputDialog(inputListener,
						activity.getString(R.string.create_new_play_list),
						activity.getString(R.string.enter_play_list_name), "",
						activity.getString(R.string.ok), activity.getString(R.string.cancel));
				input.show(activity.getFragmentManager(), "CREATE_PLAYLIST_INSPINNER_TAG");
			}
		});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Opened from the player, the picker's song goes; the Songs view keeps its ticks.
		if (AppState.getInstance().loadMode != Types.Action.ADD_PLAYLIST)
			AppState.getInstance().selectedFiles.clear();
	}
}
