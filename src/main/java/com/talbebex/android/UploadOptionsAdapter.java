/*
 * Supplies the rows of the upload-source list. The row count is fixed, and each row shows the same
 * upload icon with a label picked by its position, not by any stored record.
 */
package com.talbebex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/** Presents a list of upload options
 */
public class UploadOptionsAdapter extends ArrayAdapter<Types.Record> {
	/**
	 * When true, a fifth row for the SD card is added.
	 */
	private boolean includeSdCard = false;
	public UploadOptionsAdapter(boolean includeSdCard) {
		super(AppState.getInstance().serverActivity, R.layout.xfer_cell);
		this.includeSdCard = includeSdCard;
	}
	@Override
		public int getCount() {
			// Overrides the array size, so rows exist without stored items: four rows, or five
			// when the SD card row is included.
			return includeSdCard ? 5 : 4;
		}
	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View view;
			
			// Reuses the recycled row when the list passes one in, and inflates a new one
			// otherwise.
			if (convertView == null) {
				final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.image_with_two_row, parent, false);
			} else {
				view = convertView;
			}
			final ImageView imgView = (ImageView) view.findViewById(R.id.icon);
			final TextView bodyText = (TextView) view.findViewById(R.id.toptext);
			AppUtils.applyFillCenter(bodyText);
			// The label order must match the position checks in UploadOptionsDialog2.onItemClick;
			// for example, row 2 is the app download folder in both.
			if(position == 0){
				bodyText.setText(R.string.photo_library);
			}
			if(position == 1){
				bodyText.setText(R.string.video_library);
			}
			if(position == 2){
				bodyText.setText(R.string.app_download_folder);
			}
			if(position == 3){
				bodyText.setText(R.string.filesystem);
			}
			if(position == 4){
				bodyText.setText("SD Card");
			}
			imgView.setImageResource(R.drawable.upload);
			return view;
		}
}
