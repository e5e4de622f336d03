/*
 * Supplies the two fixed rows of the upload source list, the filesystem row and the SD card row,
 * both with the upload icon. Each row is built from its position alone, and nothing is stored in
 * the adapter.
 */
package com.talbebex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class UploadSourceAdapter extends ArrayAdapter<Types.Record> {

	public UploadSourceAdapter() {
		super(AppState.getInstance().mainActivity,R.layout.xfer_cell);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
		    convertView = vi.inflate(R.layout.image_with_two_row,parent,false);
		}
		
		ImageView icon=(ImageView)convertView.findViewById(R.id.icon);
		
		TextView toptext=(TextView)convertView.findViewById(R.id.toptext);
		AppUtils.applyFillCenter(toptext);
		if(position==0) {
			toptext.setText(R.string.filesystem);
		}
		if(position==1) {
			toptext.setText("SD Card");
		}
		icon.setImageResource(R.drawable.upload);
		return convertView;
	}
	
	@Override
	public int getCount() {
		// Fixed at two to match the two positions that getView labels and that the source dialog
		// handles.
		return 2;
	}
	
}
