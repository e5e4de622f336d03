/*
 * Renders the server rows of the sync target dialog. Both the row count and the records come from
 * that dialog's availableServers list rather than from the adapter's own array. The dialog
 * therefore adds a record and calls notifyDataSetChanged to show it. Each row shows an icon chosen
 * from the record's "OS" value, the account name on top and the server below.
 */
package com.talbebex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ServerListAdapter extends ArrayAdapter<Types.Record> {
	SyncTargetDialog dialog;
	public ServerListAdapter(SyncTargetDialog dialog) {
		super(AppState.getInstance().mainActivity,R.layout.image_with_two_row);
		this.dialog=dialog;
	}
	@Override
	public int getCount() {
      // The adapter's own array stays empty, so this count makes getView positions index the
      // dialog's availableServers instead.
      return dialog.availableServers.size();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
		    convertView = vi.inflate(R.layout.image_with_two_row,null);
		}
		
		Types.Record server=dialog.availableServers.get(position);
		if(server!=null) {
		  TextView topText=(TextView)convertView.findViewById(R.id.toptext);
		  TextView bottomText=(TextView)convertView.findViewById(R.id.bottomtext);
		  ImageView icon=(ImageView)convertView.findViewById(R.id.icon);
		  // "OS" is compared case-insensitively against four names, and any other value falls
		  // through to the Windows icon; for example "talbebex_linux" gets the Linux icon.
		  if(server.get("OS").equalsIgnoreCase("TALBEBEX_CLOUD")) {
			  icon.setImageResource(R.drawable.device_icon_cloud);
		  }
		  else if(server.get("OS").equalsIgnoreCase("TALBEBEX_DARWIN")) {
			  icon.setImageResource(R.drawable.device_icon_mac);
		  }
		  else if(server.get("OS").equalsIgnoreCase("TALBEBEX_LINUX")) {
			  icon.setImageResource(R.drawable.device_icon_linux);
		  }
		  else if(server.get("OS").equalsIgnoreCase("TALBEBEX_PLUG")) {
			  icon.setImageResource(R.drawable.device_icon_plug);
		  }
		  else
			  icon.setImageResource(R.drawable.device_icon_windows);
		  topText.setText(server.get("account"));
		  bottomText.setText(server.get("server"));
		  AppUtils.applyStackedLayout(topText,bottomText);
		}
		return convertView;
	}
	
}
