/*
 * Finds which saved accounts can receive media sync and lists them for the user to pick. The
 * accounts from loadAccounts, less the first, form a queue. The head is logged in through
 * LoginTask and, on success, its system status is fetched over HTTP. Each callback removes the
 * head, advances the progress bar and calls checkNextServer. A server is added to
 * availableServers, which ServerListAdapter shows, only when its status has a positive "mediasync"
 * value and a non-empty store path. Picking a row stores that account as the sync target, closes
 * the dialog and starts sync. Closing by any route sets hidden, which stops further checks, and
 * notifies the DismissListener.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;

public class SyncTargetDialog extends DialogFragment implements
		AdapterView.OnItemClickListener,LoginTask.LoginListener,
	HttpRequestTask.ResponseListener, 
		AlertDialogFragment.GenericDialogListener {
	public interface DismissListener {
		void onDismissed();
	}
	HttpRequestTask statusRequest;
	/**
	 * Once set, checkNextServer issues no more requests; a request already running still reaches
	 * its callback.
	 */
	boolean hidden;
	DismissListener listener;
	LoginTask loginTask;
	/**
	 * Accounts still to check; its head is the one in flight, so it must not change between a
	 * request and its callback.
	 */
	Types.RecordList pendingServers;
	/**
	 * ServerListAdapter reads its count and rows from this list; it is created in onCreateDialog,
	 * before the adapter is attached.
	 */
	public  Types.RecordList availableServers;
	ListView serverListView;
	ProgressBar progressBar;
	ServerListAdapter adapter;
	public SyncTargetDialog() {
	}
	public void setListener(DismissListener listener) {
		this.listener=listener;
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View dlgView = inflater.inflate(R.layout.dialog_media_sync_target, null);
		builder.setView(dlgView)
		// Add action buttons
				.setPositiveButton(R.string.hide,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								hidden=true;
								SyncTargetDialog.this.getDialog().cancel();
							}
						});
        serverListView=(ListView)dlgView.findViewById(R.id.media_sync_target_list);
        serverListView.setOnItemClickListener(this);
        progressBar=(ProgressBar)dlgView.findViewById(R.id.synctargetprogressbar);
        availableServers=new Types.RecordList();
		return builder.create();
	}
	
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
    	super.onDismiss(dialog);
    	// The server checks stop with the dialog, as the fragment is removed.
    	hidden=true;
    	if(listener!=null)
    		listener.onDismissed();
    }
    
	 @Override
	public void onActivityCreated(Bundle b) {
		super.onActivityCreated(b);
		adapter=new ServerListAdapter(this);
        serverListView.setAdapter(adapter);
        pendingServers=((MainActivity)getActivity()).loadAccounts();
        // The first entry returned by loadAccounts is left out of the check.
        pendingServers.remove(0);
        progressBar.setProgress(0);
        // There is one progress step per account, so the bar fills as each login or status call
        // finishes; for example, three accounts give a maximum of 3.
        progressBar.setMax(pendingServers.size());
        if(pendingServers.size()==0) {
        	AlertDialogFragment alert=new AlertDialogFragment(Types.DialogMode.OK_MODE,this);
			alert.message=AppState.getInstance().mainActivity.getString(R.string.mediasync_noserver_long);
			alert.show(getFragmentManager(), "alertfrag");
        }
        else
        	checkNextServer();        
	}
	 
	 /**
	  * Servers are checked strictly in sequence, and the head of pendingServers is the one in
	  * flight. The alert appears only once all are checked and none qualified. A dismissed dialog
	  * checks no further.
	  */
	 void checkNextServer() {
		 if(hidden)
			 return;
		 if(pendingServers.size()>0)
			 loginToServer();
		 else if(availableServers.size()==0) {
			 AlertDialogFragment alert=new AlertDialogFragment(Types.DialogMode.OK_MODE,this);
			 alert.message=AppState.getInstance().mainActivity.getString(R.string.mediasync_no_server_available);
			 alert.show(getFragmentManager(), "alertfrag");
		 }		 
	 }
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hidden = false;
	}

	void requestSystemStatus() {
		String url=pendingServers.get(0).get("server")+"/core/getsystemstatus";
		System.out.println(url);
		statusRequest=new HttpRequestTask(url,Types.HttpMethod.GET,this);
		// onResponse checks this tag before it parses the reply.
		statusRequest.tag="GET_SYSTEM_STATUS_TAG";
		statusRequest.execute();	
	}
	
	@Override
	public void onResponse(boolean success,HttpRequestTask response) {
		// The head is removed first, so a failed request or a parse error still moves on to the
		// next server.
		Types.Record map=pendingServers.remove(0);
		progressBar.setProgress(progressBar.getProgress()+1);
			if(success) {
		        String tag = response.tag;
		        if (tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG")) {
		          XmlResponseParser parser = new XmlResponseParser();
		          try {
		        	  System.out.println(response.responseBuffer.toString());
		            parser.parse(new ByteArrayInputStream(response.responseBuffer.toByteArray()),"status");
		            // Only the first parsed record is used. An empty result, a non-numeric
		            // "mediasync" or a missing store path throws, is caught below, and leaves the
		            // server out of the list.
		            Types.Record status=parser.result.get(0);
					String mediaSyncEnable=status.get("mediasync");
					// For example, "1" together with a non-empty store path qualifies, while "0"
					// does not.
					if(mediaSyncEnable!=null && Integer.parseInt(mediaSyncEnable)>0) {
						if(status.get("mediasyncstorepath").length()>0) {
							availableServers.add(map);
							adapter.notifyDataSetChanged();
						}
					}
		          } catch (Exception e) {
		            System.out.println("AccountValidator: onNetworkCallComplete: Tag= "
		                + tag +  ": Exception " + e.toString());
		          }
		        }
			}
			checkNextServer();
	}

	public void loginToServer() {
		Types.Record server=pendingServers.get(0);
		System.out.println("Checking server " + server.get("server"));
		loginTask=new LoginTask();
		loginTask.listener=this;
		loginTask.login(server);
	}

	@Override
	public void onLoginComplete(boolean result, LoginTask task) {
		System.out.println("Login status  " + result);
		if (result) {
			requestSystemStatus();
		}
		else {
			// A failed login skips the status request but advances the queue just as onResponse
			// does.
			pendingServers.remove(0);
			progressBar.setProgress(progressBar.getProgress()+1);
			checkNextServer();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// pos indexes availableServers directly because the adapter draws its rows from that list.
		Types.Record map = availableServers.get(pos);
		AccountInfo account=new AccountInfo(map);
		AppState.getInstance().mainActivity.getSharedPreferences(
				"Wexfgearq", Context.MODE_PRIVATE).edit().putString("MEDIA_SYNC_TARGET",account.serialize()).commit();
		// Dismissing runs onDismiss, which refreshes the listener, and then sync starts with the
		// newly stored target.
		dismiss();
		AppState.getInstance().mainActivity.startMediaSync();
	}
	@Override
	public void onOk(DialogFragment dialog) {
		
	}
	@Override
	public void onCancel(DialogFragment dialog) {

	}
	@Override
	public void onChange(DialogFragment dialog) {
		
	}
	@Override
	public void onDefault(DialogFragment dialog) {
		
	}
}
