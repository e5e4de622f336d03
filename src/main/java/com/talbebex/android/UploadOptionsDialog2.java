/*
 * Shows the upload-source choices as a dialog. When one is tapped, it calls the matching method on
 * the server activity held by AppState and then closes. onCreateDialog builds the view and finds
 * the list, and onActivityCreated, which runs afterwards, attaches the adapter, so it relies on
 * transferList already being set.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

/** Support for choosing a source for upload
 */
public class UploadOptionsDialog2 extends DialogFragment implements AdapterView.OnItemClickListener {
	ListView transferList;
	boolean attached;

	@Override
		public Dialog onCreateDialog(Bundle sis) {
			// Use the Builder class for convenient dialog construction
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog_upload_options, null);
			builder.setView(view).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					// Cancel closes the dialog without choosing a source.
					getDialog().cancel();
					}
					});
			transferList = (ListView) view.findViewById(R.id.xferList);
			transferList.setOnItemClickListener(this);
			return builder.create();
		}
	@Override
		public void onStart() {
			super.onStart();
		}

	@Override
		public void onActivityCreated(Bundle sis) {
			super.onActivityCreated(sis);
			// More than one external files dir means a removable SD card is present
			UploadOptionsAdapter adapter = new UploadOptionsAdapter(!( ContextCompat.getExternalFilesDirs(getActivity(), null).length < 2));
			transferList.setAdapter(adapter);
		}

	@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			attached = false;
		}

	@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// Positions follow the adapter's label order: 0 images, 1 videos, 2 download folder, 3
			// filesystem, 4 SD card. Position 4 exists only when the adapter has five rows.
			if(position == 0)
				AppState.getInstance().serverActivity.openGalleryImages();
			else if(position == 1)
				AppState.getInstance().serverActivity.openGalleryVideos();
			else if(position == 2)
				AppState.getInstance().serverActivity.uploadFromFolder(false); // download / app data
			else if(position == 3)
				AppState.getInstance().serverActivity.uploadFromFolder(true); // filesystem 
			else if(position == 4)
				AppState.getInstance().serverActivity.uploadFromExternalStorage(); // SD card
			// Runs after whichever upload call was made, so any tap closes the dialog.
			this.getDialog().cancel();
		}
}
