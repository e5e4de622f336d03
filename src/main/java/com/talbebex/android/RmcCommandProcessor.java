/*
 * Fetches the pending remote commands for one server, acknowledges them, then carries them out one
 * by one. sendCommandsRequest posts the client id, and onResponse parses the reply into AppState's
 * rmcCommands and calls ackCommands. ackCommands posts the joined command ids, and its response
 * leads to processCommands. Commands that show a dialog pause the chain until onOk, while
 * flag-setting commands continue at once. When the list runs out it is set to null and
 * CommandCallback receives the blocked flag, which some commands set along the way.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;

import com.talbebex.android.Types.DialogMode;
import com.talbebex.android.Types.Record;

import java.io.ByteArrayInputStream;

public class RmcCommandProcessor implements HttpRequestTask.ResponseListener, AlertDialogFragment.GenericDialogListener
{
	Record serverInfo;
	HttpRequestTask requestTask;
	CommandCallback callback;
	/**
	 * Never cleared once set, so the callback reports true if any command during this instance's
	 * run set it.
	 */
	boolean blocked = false;
	
	RmcCommandProcessor(Record server, CommandCallback callback)
	{
		serverInfo = server;	
		this.callback = callback;
	}
	
	void sendCommandsRequest()
	{
		 String requestUrl = serverInfo.get("server") + "/core/getrmccommands";
		 requestTask = new HttpRequestTask(requestUrl, Types.HttpMethod.POST, this);
		 requestTask.addPostParam("remote_client_id", AppState.getInstance().remoteClientId);
		 // Both requests report to the same onResponse, and the tag is what tells them apart.
		 requestTask.tag = "GET_RMC_COMMANDS_TAG";
		 requestTask.execute();
	}
	
	void ackCommands()
	{
		System.out.println("Acking RMC Commands: Count=" + AppState.getInstance().rmcCommands.size());
		// With nothing to acknowledge, no request is sent and processCommands ends the run at
		// once.
		if(AppState.getInstance().rmcCommands.size() <= 0) processCommands();
		else
		{
			String requestUrl = serverInfo.get("server") + "/core/ackrmccommands";
			requestTask = new HttpRequestTask(requestUrl, Types.HttpMethod.POST, this);
			
			// The ids are joined with "#" and no trailing separator: rids "7", "8", "9" give
			// "7#8#9".
			String rids = "";
			for(int i=0;i<AppState.getInstance().rmcCommands.size(); i++)
			{
				rids += AppState.getInstance().rmcCommands.get(i).get("rid");
				if(i != AppState.getInstance().rmcCommands.size() - 1) rids += "#";
			}
			System.out.println("Command Rids = " + rids);
		    requestTask.addPostParam("command_rids", rids);
	
		    requestTask.tag = "ACK_RMC_COMMANDS_TAG";
		    requestTask.execute();
		}
		 
	}
	
	/**
	 * Removes and handles the head of rmcCommands on each call. Commands that show a dialog stop
	 * here and resume from onOk; the rest recurse straight to the next one. When the
	 * list is empty it is set to null and the callback gets the blocked flag.
	 */
	void processCommands()
	{
		System.out.println("Processing RMC Commands: Count=" + AppState.getInstance().rmcCommands.size());
		Activity a = AppState.getInstance().serverActivity;
		// Dialogs attach to serverActivity while it is open, otherwise to mainActivity.
		if(a == null || a.isFinishing()) a = AppState.getInstance().mainActivity;
	    
	    if(AppState.getInstance().rmcCommands.size() > 0)
	    {
	    	AlertDialogFragment message  = new AlertDialogFragment(DialogMode.OK_MODE, null);
	    	message.listener = this;
			Record command = AppState.getInstance().rmcCommands.get(0);
			// The head is removed before it is handled, so each recursive call or onOk resumes
			// with the next command.
			AppState.getInstance().rmcCommands.remove(0);
			String id = command.get("remote_command_id");
			
			if(id.equalsIgnoreCase("10000"))
			{
				System.out.println("RMC MESSAGE: " + command.get("message"));
				message.header = a.getString(R.string.admin_message);
				message.message = command.get("message");
				message.show(a.getFragmentManager(), "RMC_PROCESS_COMMAND_DIALOG_TAG");	
			}
			else if(id.equalsIgnoreCase("10001"))
			{
				System.out.println("RMC REMOTE WIPE RECEIVED");
				message.header = a.getString(R.string.admin_message);
				message.message = a.getString(R.string.rmc_remote_wipe);
				message.show(a.getFragmentManager(), "RMC_PROCESS_COMMAND_DIALOG_TAG");	
				// Downloads are cleared through mainActivity even when the dialog is shown on
				// serverActivity.
				blocked = true;
				
				//Wipe any downloaded Media
                AppUtils.clearDownloads(AppState.getInstance().mainActivity);
			}
			else if(id.equalsIgnoreCase("10002"))
			{
				System.out.println("ADMIN BLOCKED LOGIN");
				message.header = a.getString(R.string.admin_message);
				message.message = a.getString(R.string.rmc_block);
				message.show(a.getFragmentManager(), "RMC_PROCESS_COMMAND_DIALOG_TAG");
				blocked = true;
			}
			else if(id.equalsIgnoreCase("10004"))
			{
				System.out.println("ADMIN BLOCKED MOBILE LOGINS");
				message.header = a.getString(R.string.admin_message);
				message.message = a.getString(R.string.rmc_mobile_block);
				message.show(a.getFragmentManager(), "RMC_PROCESS_COMMAND_DIALOG_TAG");
				blocked = true;
			}
			else if(id.equalsIgnoreCase("10010"))
			{
				System.out.println("ADMIN REQUIRES PASSCODE");
				String prefsName = "WEfewetg";
		        // IS_LOCKED is read through SecurePreferences. When it is already set, no dialog
		        // is shown and the chain continues without setting blocked.
		        SharedPreferences sh = a.getSharedPreferences(prefsName, Context.MODE_PRIVATE );
		        SecurePreferences prefs = new SecurePreferences(a, sh);
		        boolean isLocked = prefs.getBoolean("IS_LOCKED", false);
		        
		        if(isLocked == false)
		        {
		        	message.header = a.getString(R.string.admin_message);
		        	message.message = a.getString(R.string.rmc_require_passcode);
		        	message.show(a.getFragmentManager(), "RMC_PROCESS_COMMAND_DIALOG_TAG");
		        	blocked = true;
		        }
		        else processCommands();
			}
			else if(id.equalsIgnoreCase("10005"))
			{
				System.out.println("ADMIN HIDE FAV OPTION");
				// These commands only set a flag in AppState and move straight on, so no user
				// action is needed between them.
				AppState.getInstance().favoriteHidden = true;
				processCommands();
			}
			else if(id.equalsIgnoreCase("10006"))
			{
				System.out.println("ADMIN HIDE PRINT OPTION");
				processCommands();
			}
			else if(id.equalsIgnoreCase("10007"))
			{
				System.out.println("ADMIN HIDE DOWNLOAD OPTION");
				AppState.getInstance().downloadHidden = true;
				processCommands();
			}
			else if(id.equalsIgnoreCase("10008"))
			{
				System.out.println("ADMIN HIDE OPEN WITH");
				AppState.getInstance().hideOpenWith = true;
				processCommands();
			}
			else if(id.equalsIgnoreCase("10009"))
			{
				System.out.println("ADMIN HIDE SHARE");
				AppState.getInstance().shareHidden = true;
				processCommands();
			}
			else if(id.equalsIgnoreCase("10011"))
			{
				System.out.println("ADMIN DISABLE EDIT");
				AppState.getInstance().editingHidden = true;
				processCommands();
			}
			else
			{
				// Unrecognised ids are logged and skipped.
				System.out.println("Unknown ID:" + id);
				try{
					processCommands();
				}
				catch(Throwable t) {throw t;}
			}
	    }
	    else
	    {
	    	// At the end the list is null, not empty, so later readers of rmcCommands must check
	    	// for null.
	    	AppState.getInstance().rmcCommands = null;
	    	if(callback != null) callback.onCommandsProcessed(blocked);
	    }
	}

	@Override
	public void onOk(DialogFragment dialog) {
		// Only dialogs shown under the processing tag resume the chain; every dialog that
		// processCommands shows uses that tag.
		if(dialog.getTag().equalsIgnoreCase("RMC_PROCESS_COMMAND_DIALOG_TAG")) processCommands();
	}

	@Override
    public void onResponse(boolean success, HttpRequestTask task) 
    {
	  // If reading the commands or the acknowledgement throws, the run ends here and the callback
	  // gets the blocked flag.
	  if(task.tag.equalsIgnoreCase("GET_RMC_COMMANDS_TAG"))
	  {
 		  XmlResponseParser parser = new XmlResponseParser();
		  try 
		  {
			// The body is parsed into a list of Records, one for each "rmc_command" element.
			parser.parse(new ByteArrayInputStream(task.responseBuffer.toByteArray()), "rmc_command");
			AppState.getInstance().rmcCommands = parser.result;
			System.out.println("Received RMC Commands: Count=" + AppState.getInstance().rmcCommands.size());
		    
			ackCommands();
		  }
		  catch(Exception e) 
		  {
			 System.out.println("Unknown Response. Exception " + e.toString()); 
			 if(callback != null) callback.onCommandsProcessed(blocked);
		  }
	  }
	  
	  // The two tags differ, so at most one of these blocks runs for a given response.
	  if(task.tag.equalsIgnoreCase("ACK_RMC_COMMANDS_TAG"))
	  {
		  try 
		  {
			  // A refused acknowledgement is only logged, and the commands are still processed.
			  if(!AppUtils.isSuccessResponse(task)) System.out.println("RMC Command Ack Failed!");
			  processCommands();
		  }
		  catch(Exception e) 
		  {
			 System.out.println("Unknown Response. Exception " + e.toString()); 
			 if(callback != null) callback.onCommandsProcessed(blocked);
		  }
	  }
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
	
	public interface CommandCallback 
	{
		public void onCommandsProcessed(boolean blocked);
	}
	
}
