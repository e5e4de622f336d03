/*
 * Builds the two fixed five-row lists of the media sync dialog. In SETTINGS mode the rows are the
 * camera-upload switch, source folder, Wi-Fi-only switch, target server and save path. In STATUS
 * mode they are state, files checked, current file, last attempt and progress. No items are
 * stored: getView reads every value from AppState, shared preferences and AppUtils on each call,
 * so notifyDataSetChanged shows current values. Rows carry tags that the dialog's click handler
 * reads: "IGNORE" by default, "CAMERAFOLDER" for the source row and "EXCEPTION" for a status row
 * showing an error.
 */
package com.talbebex.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SyncItemAdapter extends ArrayAdapter<String> {
	enum SyncMode {
		SETTINGS,
		STATUS
	}
	/**
	 * Picks which of the two row sets getView builds; it is fixed at construction.
	 */
	SyncMode mode;
	/**
	 * Kept because getView casts it to View.OnClickListener for the toggle buttons; a context that
	 * does not implement that interface makes the cast throw ClassCastException.
	 */
	Context context;
	public SyncItemAdapter(Context context,SyncMode mode) {
		super(context,R.layout.image_with_two_row_thin);
		this.context=context;
		this.mode=mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
		    convertView = vi.inflate(R.layout.image_with_two_row_thin,parent,false);
		}
		// A recycled view keeps its old tag and visibilities, so every call first resets the tag
		// and shows the chevron and right text. Each position then hides what it does not use.
		convertView.setTag("IGNORE");
		TextView righttext=(TextView)convertView.findViewById(R.id.righttext);
		TextView toptext=(TextView)convertView.findViewById(R.id.toptext);
		ToggleButton toggleButton=(ToggleButton)convertView.findViewById(R.id.togglebutton);
		ImageView chevron=(ImageView)convertView.findViewById(R.id.chevron);
		LinearLayout rightTextContainer=(LinearLayout)convertView.findViewById(R.id.righttextcontainer);
		toggleButton.setOnClickListener((View.OnClickListener)context);
		chevron.setVisibility(View.VISIBLE);
		rightTextContainer.setVisibility(View.VISIBLE);
		righttext.setVisibility(View.VISIBLE);
		toggleButton.setVisibility(View.GONE);
		AppUtils.applyFillCenter(toptext);
		if(mode==SyncMode.SETTINGS) {
			righttext.setVisibility(View.GONE);
			if(position==0) {
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_enable_camera_uploads));
				toggleButton.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				// The tag tells the shared click listener which setting this toggle changes. The
				// checked state is read from AppUtils on every draw, so it follows the stored
				// value.
				toggleButton.setTag("MEDIA_SYNC_ENABLE_TAG");
				toggleButton.setChecked(AppUtils.isMediaSyncEnabled());
				rightTextContainer.setVisibility(View.GONE);
				righttext.setVisibility(View.GONE);
			}
			if(position==1) {
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_source));
				toggleButton.setVisibility(View.GONE);
				chevron.setVisibility(View.VISIBLE);
				righttext.setVisibility(View.VISIBLE);
				rightTextContainer.setVisibility(View.VISIBLE);
				convertView.setTag("CAMERAFOLDER");
				// An empty stored folder means none was chosen, and the row shows the default
				// label. A long path is shortened in the middle so that its start and end both
				// stay visible.
				String folder=AppState.getInstance().mainActivity.getSharedPreferences(
						"Wexfgearq", Context.MODE_PRIVATE).getString("MEDIA_SYNC_CAMERA_FOLDER", "");
				if(folder!=null && folder.length()>0) {
					righttext.setEllipsize(TextUtils.TruncateAt.MIDDLE);
					righttext.setText(folder);
				}
				else {
					righttext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_default));
				}
			}
			else if(position==2) {
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_wifi_only));
				toggleButton.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				toggleButton.setTag("MEDIA_SYNC_WIFI_ONLY_TAG");
				toggleButton.setChecked(AppUtils.isMediaSyncWifiOnly());
				rightTextContainer.setVisibility(View.GONE);
				righttext.setVisibility(View.GONE);
			}
			else if(position==3) {
				righttext.setVisibility(View.VISIBLE);
				rightTextContainer.setVisibility(View.VISIBLE);
				// The stored target is a serialized account, and only its server part is shown; an
				// empty value shows the prompt to select a server.
				String target=AppState.getInstance().mainActivity.getSharedPreferences(
						"Wexfgearq", Context.MODE_PRIVATE).getString("MEDIA_SYNC_TARGET", "");
				if(target!=null && target.length()>0) {
					righttext.setVisibility(View.VISIBLE);
					AccountInfo account=new AccountInfo(target);
					righttext.setText(account.getServer());
				}
				else {
					righttext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_select));
				}
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_server));				
			}
			else if(position==4) {
				righttext.setVisibility(View.VISIBLE);
				chevron.setVisibility(View.GONE);
				righttext.setVisibility(View.VISIBLE);
				rightTextContainer.setVisibility(View.VISIBLE);
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_saveto));
				// A null or empty save path shows "--".
				if(AppState.getInstance().mediaSyncSavePath==null || AppState.getInstance().mediaSyncSavePath.isEmpty())
					
					{
						righttext.setText("--");
					}
				else {
					righttext.setText(AppState.getInstance().mediaSyncSavePath);
				}					
			}
		}
		else {
			chevron.setVisibility(View.GONE);
			if(position==0) {
				// A non-empty short status message turns this row into an error row with a chevron
				// and the "EXCEPTION" tag, so a tap can open the long message. Otherwise the row
				// shows running or idle.
				if(AppState.getInstance().mediaSyncStatusShort!=null && !AppState.getInstance().mediaSyncStatusShort.isEmpty()) {
					chevron.setVisibility(View.VISIBLE);
					convertView.setTag("EXCEPTION");
					toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_exception));
					righttext.setText(AppState.getInstance().mediaSyncStatusShort);
				}
				else {
					toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_status));
					chevron.setVisibility(View.GONE);
					if (AppState.getInstance().mediaSyncRunning)
						righttext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_running));
					else
						righttext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_idle));
				}
			}
			else if(position==1) {
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_checking));
				// Appending "" turns the value into text; for example 12 shows "12".
				righttext.setText(AppState.getInstance().mediaSyncFilesTotal+"");
				chevron.setVisibility(View.GONE);
			}
			else if(position==2) {
				toptext.setText("Sending:");
				if(AppState.getInstance().mediaSyncCurrentFile!=null && AppState.getInstance().mediaSyncCurrentFile.length()>0)
					righttext.setText(AppState.getInstance().mediaSyncCurrentFile);
				else
					righttext.setText("--");
				chevron.setVisibility(View.GONE);
			}
			else if(position==3) {
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_last_attempt));
				righttext.setText(AppUtils.getMediaSyncLastUpload());
				chevron.setVisibility(View.GONE);
			}
			else if(position==4) {
				toptext.setText(AppState.getInstance().mainActivity.getString(R.string.mediasync_progress));
				// For example, a progress of 40 shows "40 %".
				righttext.setText(AppState.getInstance().mediaSyncProgress +" %");
				chevron.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
	
	@Override
	public int getCount() {
		// Both modes always have exactly five rows, matching positions 0 to 4 in getView.
		return 5;
	}
}
