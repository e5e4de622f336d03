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

/**
 * Asks which storage volume to start from and hands that volume's root path to the listener.
 */
public class UploadOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener
{
	private PathListener listener;
	public interface PathListener {
		public void onPathChosen(String path);
	}
	ListView listView;
	boolean attached;
	public UploadOptionsDialog() {
	}
	/**
	 * The listener is set only here. An instance made with the empty constructor (one the system
	 * recreated) has none, and its rows only close it.
	 */
	public UploadOptionsDialog(PathListener listener) {
		this.listener=listener;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    View dlgView=inflater.inflate(R.layout.dialog_upload_options, null);
	    builder.setView(dlgView)
	    // Add action buttons
	           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	                   UploadOptionsDialog.this.getDialog().cancel();
	               }
	           });
	    
	    listView=(ListView)dlgView.findViewById(R.id.xferList);
	    listView.setOnItemClickListener(this);
		return builder.create();
	}
	
	 @Override
    public void onStart() {
        super.onStart();
    }
	 
	 @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        UploadSourceAdapter adapter=new UploadSourceAdapter();
        listView.setAdapter(adapter);
	}
	
	 @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attached=false;
	}
	 
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// Cut the app-specific "Android/..." part to get the storage root
		if(pos==0) {
			String path=ContextCompat.getExternalFilesDirs(getActivity(), "")
					[0].getPath();
			// The -1 drops the slash before "Android", e.g.
			// "/storage/emulated/0/Android/data/app/files" becomes "/storage/emulated/0". A path
			// without "Android" makes indexOf return -1 and substring throw.
			path=path.substring(0,path.indexOf("Android")-1);
			if(listener!=null)
				listener.onPathChosen(path);
		}
		else if(pos==1) {
			// Index 1 exists only when a second volume is present, which SyncSettingsDialog checks
			// before showing this dialog.
			String path=ContextCompat.getExternalFilesDirs(getActivity(), "")
					[1].getPath();
			path=path.substring(0,path.indexOf("Android")-1);
			if(listener!=null)
				listener.onPathChosen(path);
		}
		// The dialog closes after any row is clicked, including unhandled positions.
		getDialog().cancel();
	}
}
