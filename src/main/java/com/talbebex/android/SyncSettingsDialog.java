/*
 * Shows the media sync settings and status lists in one dialog and keeps them current. After the
 * activity is created, a background task wakes once a second and has both adapters redraw until
 * onDestroy sets stopRequested. Row clicks open follow-up dialogs. The target-server row stops
 * sync and opens SyncTargetDialog, which calls onDismissed back here. The error row shows the long
 * status. The source-folder row opens an alert whose change and default buttons return through
 * onChange and onDefault. A chosen or cleared folder is written to shared preferences, and sync is
 * restarted so the change takes effect.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

public class SyncSettingsDialog extends DialogFragment implements
		AdapterView.OnItemClickListener,SyncTargetDialog.DismissListener,
		AlertDialogFragment.GenericDialogListener {
	ListView settingsList, statusList;
	SyncItemAdapter settingsAdapter, statusAdapter;
	/**
	 * Volatile so the poll thread sees the value that onDestroy writes on the UI thread.
	 */
	volatile boolean stopRequested;
	public SyncSettingsDialog() {
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Reset on each attach so that a reattached fragment polls again.
		stopRequested = false;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dlgView = inflater.inflate(R.layout.dialog_media_sync, null);
		builder.setView(dlgView)
		// Add action buttons
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// Dismiss the dialog
								SyncSettingsDialog.this.getDialog().cancel();
							}
						});

		settingsList = (ListView) dlgView.findViewById(R.id.media_sync_view_setting);
		// Both lists share this listener, which tells rows apart by position and view tag rather
		// than by which list was clicked.
		settingsList.setOnItemClickListener(this);
		statusList = (ListView) dlgView.findViewById(R.id.media_sync_view_status);
		statusList.setOnItemClickListener(this);
		return builder.create();
	}

	@Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		settingsAdapter = new SyncItemAdapter(getActivity(), SyncItemAdapter.SyncMode.SETTINGS);
		settingsList.setAdapter(settingsAdapter);
		statusAdapter = new SyncItemAdapter(getActivity(), SyncItemAdapter.SyncMode.STATUS);
		statusList.setAdapter(statusAdapter);
		// Runs on the thread pool instead of the default serial executor, so its long-running loop
		// does not hold up other AsyncTasks started with execute().
		new StatusPollTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
    @Override
    public void onStart() {
        super.onStart();
    }
    

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the poll loop, however the dialog was closed.
		stopRequested = true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		System.out.println("On Item Click: "+view.getTag()+" pos = "+pos);
		// Sync is stopped before the target picker opens, so nothing uploads while a new target is
		// chosen.
		if(pos==3) {
			System.out.println("Stopping sync");
			AppState.getInstance().mainActivity.stopMediaSync();
			SyncTargetDialog fragment=new SyncTargetDialog();
			fragment.setListener(this);
			fragment.show(getFragmentManager(), "SyncTargetFragment");
		}
		// The exception row is the first row of the status list
		else if(pos==0 && ((String) view.getTag()).equalsIgnoreCase("EXCEPTION") ) {
			AlertDialogFragment alert=new AlertDialogFragment(Types.DialogMode.OK_MODE,this);
			alert.message=AppState.getInstance().mediaSyncStatusLong;
			alert.show(getFragmentManager(),"ExceptionAlert");
		}
		else if(pos==1 && ((String) view.getTag()).equalsIgnoreCase("CAMERAFOLDER") ) {
			AlertDialogFragment alert=new AlertDialogFragment(Types.DialogMode.OK_CHANGE_DEFAULT_MODE,this);
			alert.header=AppState.getInstance().mainActivity.getString(R.string.mediasync_camera_folder);
			String folder=AppState.getInstance().mainActivity.getSharedPreferences(
					"Wexfgearq", Context.MODE_PRIVATE).getString("MEDIA_SYNC_CAMERA_FOLDER", "");
			// The alert shows the stored folder, or the default label when none is stored.
			if(folder!=null && folder.length()>0) {
				alert.message=folder;
				}
				else {
					alert.message=AppState.getInstance().mainActivity.getString(R.string.def);
				}
			alert.show(getFragmentManager(),"CameraFolderAlert");
		}
	}

	@Override
	public void onDismissed() {
		// The target may have changed in SyncTargetDialog, so both lists redraw now rather than at
		// the next poll.
		settingsAdapter.notifyDataSetChanged();
		statusAdapter.notifyDataSetChanged();
	}
	@Override
	public void onOk(DialogFragment dialog) {
		
	}

	@Override
	public void onCancel(DialogFragment dialog) {
		
	}

	@Override
	public void onChange(DialogFragment dialog) {
		// The tag is the name given to show(), and only the folder alert offers a change button
		// here.
		if(dialog.getTag().equalsIgnoreCase("CameraFolderAlert")) {
			dialog.dismiss();
			// More than one external files directory means a second storage volume exists, so the
			// user first picks which volume the folder chooser starts in. Otherwise the chooser
			// opens at its own start. Request code 4 is matched in onActivityResult.
			if(ContextCompat.getExternalFilesDirs(getActivity(), null).length>1) {
				new UploadOptionsDialog(
						new UploadOptionsDialog.PathListener() {
							@Override
							public void onPathChosen(String source) {
								Intent intent=new Intent(AppState.getInstance().mainActivity,DirectoryChooserActivity.class);
								intent.putExtra("initial_directory", source);
								startActivityForResult(intent, 4);
							}
				}).show(getFragmentManager(), "UploadOptions");
			}
			else {
				startActivityForResult(new Intent(AppState.getInstance().mainActivity,DirectoryChooserActivity.class),4);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == 4 && resultCode==Activity.RESULT_FIRST_USER) {
			String selectedDir = data.getStringExtra("selected_dir");
			System.out.println("Saving : "+selectedDir);
			AppState.getInstance().mainActivity.getSharedPreferences(
					"Wexfgearq", Context.MODE_PRIVATE).edit().putString("MEDIA_SYNC_CAMERA_FOLDER",selectedDir).commit();
			if(AppState.getInstance().mainActivity!=null) {
				AppState.getInstance().mainActivity.stopMediaSync();
				// Stopping and then starting sync makes it pick up the new folder.
				AppState.getInstance().mainActivity.startMediaSync();
			}
		}
    }
	@Override
	public void onDefault(DialogFragment dialog) {
		if(dialog.getTag().equalsIgnoreCase("CameraFolderAlert")) {
			// Clearing the stored folder makes the settings row and the alert show the default
			// label again.
			AppState.getInstance().mainActivity.getSharedPreferences(
					"Wexfgearq", Context.MODE_PRIVATE).edit().putString("MEDIA_SYNC_CAMERA_FOLDER","").commit();
			if(AppState.getInstance().mainActivity!=null) {
				AppState.getInstance().mainActivity.stopMediaSync();
				AppState.getInstance().mainActivity.startMediaSync();
			}
		}
	}
	
	private class StatusPollTask extends AsyncTask<Void, Void, Void> {
		
	    @Override
	    protected Void doInBackground(Void... params) {
	        // Refreshes both lists once a second through onProgressUpdate on the UI thread. Only
	        // stopRequested (set in onDestroy) ends the loop; an interrupt is logged and the loop
	        // continues.
	        while (!stopRequested) {
	        	try {
					Thread.sleep(1000);
					this.publishProgress();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	        }
			return null;
	    }

	    @Override
	    protected void onProgressUpdate(Void... progress) {
	        // Runs on the UI thread, which is where the adapters may be told to redraw.
	        settingsAdapter.notifyDataSetChanged();
            statusAdapter.notifyDataSetChanged();
	    }
	}
}
