package com.talbebex.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbebex.android.Types.RecordList;
import com.talbebex.android.Types.Record;

/**
 * Draws each account as an OS icon, the account name and, if set, the server address.
 */
public class AccountListAdapter extends ArrayAdapter<Record> {
	
	RecordList accounts;
		
	public AccountListAdapter(Context context, int textViewResourceId, RecordList accounts) {
		super(context, textViewResourceId, accounts);
		this.accounts = accounts;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// assign the view we are converting to a local variable
		View v = convertView;
		
		// first check to see if the view is null. if so, we have to inflate it.
		if (v == null) {
		    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
		    v = inflater.inflate(R.layout.image_with_two_row, null);
		}
		
		// Items are read from the same list that was given to super, so the positions match
		// getItem.
		Record item = accounts.get(position);
		 
		if (item != null) {
	
		        TextView topText = (TextView) v.findViewById(R.id.toptext);
		        TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);
		        ImageView imgView = (ImageView) v.findViewById(R.id.icon);
		
		        // the first entry is always the local device
		        if(position == 0) {
					imgView.setImageResource(R.drawable.device_icon_local);
				} else if(item.get("OS") != null &&
						!item.get("OS").equalsIgnoreCase("TALBEBEX_CLOUD")) {
					// A missing OS or TALBEBEX_CLOUD gets the cloud icon. Any other OS string not
					// matched here falls back to the Windows icon.
					if(item.get("OS").equalsIgnoreCase("TALBEBEX_DARWIN"))
						imgView.setImageResource(R.drawable.device_icon_mac);
					else if(item.get("OS").equalsIgnoreCase("TALBEBEX_LINUX"))
						imgView.setImageResource(R.drawable.device_icon_linux);
					else if(item.get("OS").equalsIgnoreCase("TALBEBEX_PLUG"))
						imgView.setImageResource(R.drawable.device_icon_plug);
					else
						imgView.setImageResource(R.drawable.device_icon_windows);
				} else {
					imgView.setImageResource(R.drawable.device_icon_cloud);
				}

		        topText.setText(item.get("account"));

		        // Only an empty server string centres the name alone. A null server takes the
		        // stacked branch.
		        if("".equals(item.get("server"))) {
		        	AppUtils.applyFillCenter(topText);
				} else {
					bottomText.setText(item.get("server"));
		        	AppUtils.applyStackedLayout(topText, bottomText);
				}
		}
		return v;
	}
	
}
