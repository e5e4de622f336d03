/*
 * Runs copy, move and delete over the selection in the shared AppState, either on the device file
 * system or through the active server's explorer endpoints. startTransfer is the re-entry point
 * for copy and move after every file, and deleteNext for delete. Because of this, the list size
 * always equals the files still to do. A remote copy is followed by status polling until the
 * server reports it done, and only then does the next file start. Copy and move do nothing while
 * destinationPath is null.
 */
package com.talbebex.android;

import android.app.ProgressDialog;
import android.net.Uri;

import com.talbebex.android.Types.HttpMethod;
import com.talbebex.android.Types.Record;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Works through AppState.getInstance().selectedFiles one item at a time, removing each as it starts.
 * Local paths are handled on the file system directly; remote paths go through HTTP POSTs whose
 * callbacks start the next item. The progress dialog stays up until the list is empty.
 */
public class FileOperation {

	/**
	 * Chooses whether startTransfer runs copyNext or moveNext.
	 */
	boolean isCopy = true;
	/**
	 * Kept between items so one dialog spans the whole batch; nulled at the end so the next batch
	 * creates a new one.
	 */
	ProgressDialog progressDialog;
	boolean running = true;
	
	public void startDelete() {
		// The count is taken before any item is removed, so it covers the whole selection.
		String status_msg = AppState.getInstance().serverActivity.getString(R.string.delete_status, AppState.getInstance().selectedFiles.size());
		progressDialog = ProgressDialog.show(AppState.getInstance().serverActivity, "", 
                status_msg, true, false);
		deleteNext();
	}

	/**
	 * Called once to begin and again after every item, so the message is refreshed with the
	 * current list size. With three files it shows 3, then 2, then 1, then 0 just before
	 * finishing.
	 */
	public void startTransfer() {
		String status_msg;
		if(isCopy)
			status_msg = AppState.getInstance().serverActivity.getString(R.string.copy_status, AppState.getInstance().selectedFiles.size());
		else 
			status_msg = AppState.getInstance().serverActivity.getString(R.string.move_status, AppState.getInstance().selectedFiles.size());
			
		// Reuses the dialog from the previous item instead of opening a new one per file.
		if(progressDialog == null)
			progressDialog = ProgressDialog.show(AppState.getInstance().serverActivity, "", 
	                status_msg, true, false);
		progressDialog.setMessage(status_msg);

		if(isCopy)
			copyNext();
		else
			moveNext();
	}

	public void moveNext() {
		// Returns without touching the dialog or the list when no destination is set.
		if(AppState.getInstance().destinationPath == null)
			return;

		if(AppState.getInstance().selectedFiles.size() > 0) {

			// Removed before the work starts, so a failed item is not retried.
			Record item = AppState.getInstance().selectedFiles.remove(0);
	
			String serviceURL = AppState.getInstance().getActiveUrl() 
										+ "/app/explorer/renameormove";
	        HttpRequestTask job = new HttpRequestTask(serviceURL, 
	        		HttpMethod.POST, new TransferListener());
	    	String name = item.get("name");
	    	// Local moves rename on the file system and go straight to the next item without any
	    	// request.
	    	if(AppState.getInstance().localMode) {
				File from = new File(item.get("dirpath") + "/" + name);
				File to = new File(AppState.getInstance().destinationPath + "/" + name);
				from.renameTo(to);
	    		startTransfer();
	    	} else {
	    		// Both values are full, URI-encoded paths; the reply arrives in TransferListener.
	    		job.addPostParam("toname", Uri.encode(AppState.getInstance().destinationPath + "/" + name));
	    		job.addPostParam("fromname", Uri.encode(item.get("dirpath") + "/" + name));
	    		job.execute();
	    	}
		} else {
			// Empty list: closes the progress dialog and returns the server activity to normal
			// mode.
			progressDialog.dismiss();
			progressDialog = null;
	        AppState.getInstance().serverActivity.resetToNormalMode();
		}
	}
	
	/**
	 * Shared by copy and move requests; isCopy decides what follows a reply.
	 */
	class TransferListener implements HttpRequestTask.ResponseListener {

		
		@Override
		public void onResponse(boolean success, HttpRequestTask job) {
			// A failed request skips straight to the next item, the same as a move that succeeded.
			if(success) {
	            try {
	            	if(isCopy)
	            		pollCopyStatus();
	            	else
	            		startTransfer();
	            }
	            catch(Exception e) {
	                System.out.println("FileList::onNetworkCallComplete Unknown response. Exception " + e.toString());
	            }
	        }
	        else {
	        	startTransfer();
	        }
			
		}

		
	}
	
	public void copyNext() {
		if(AppState.getInstance().destinationPath == null)
			return;
		if(AppState.getInstance().selectedFiles.size() > 0) {

			Record item = AppState.getInstance().selectedFiles.remove(0);
	
			String serviceURL = AppState.getInstance().getActiveUrl() 
										+ "/app/explorer/copyfile";
			if(AppState.getInstance().localMode) {
				File from = new File(item.get("dirpath") + "/" + item.get("name"));
				File to = new File(AppState.getInstance().destinationPath + "/" + item.get("name"));
				try {
					// Copies in 1024-byte chunks until read stops returning data. An IOException
					// is printed and the batch still moves on.
					InputStream in = new FileInputStream(from);
					OutputStream out = new FileOutputStream(to);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				startTransfer();
			} else {
		        HttpRequestTask job = new HttpRequestTask(serviceURL, 
		        		HttpMethod.POST, new TransferListener());
		        // Unlike move, copy sends the destination directory and the source name and
		        // directory as separate parameters.
		        job.addPostParam("copyto", Uri.encode(AppState.getInstance().destinationPath));
		        job.addPostParam("name", Uri.encode(item.get("name")));
		        job.addPostParam("path", Uri.encode(item.get("dirpath")));
		        job.execute();
			}
		} else {
			progressDialog.dismiss();
			progressDialog = null;
	        AppState.getInstance().serverActivity.resetToNormalMode();
		}
	}
	
	/**
	 * Sends a GET with no parameters; CopyStatusListener decides whether to poll again or move on.
	 */
	private void pollCopyStatus() {
		String serviceURL = AppState.getInstance().getActiveUrl() 
									+ "/app/explorer/copyfilestatus";
        HttpRequestTask job = new HttpRequestTask(serviceURL, HttpMethod.GET, new CopyStatusListener());
        job.execute();
	}
	
	class CopyStatusListener implements HttpRequestTask.ResponseListener {

		
		@Override
		public void onResponse(boolean success, HttpRequestTask job) {
			if(success) {

        		XmlResponseParser xmlResponseHandler = new XmlResponseParser();
            	String commandStr = "command";
	            try {
	                xmlResponseHandler.parse(new ByteArrayInputStream(job.responseBuffer.toByteArray()), commandStr);
	                // Only the first parsed "command" element is checked, and another status
	                // request is sent at once with no delay between polls.
	                if(xmlResponseHandler.result.size() > 0) {
	                	// result "0" means the server finished copying; otherwise keep polling
	                	if(xmlResponseHandler.result.get(0).get("result").equalsIgnoreCase("0")) {
	                		startTransfer();
	                	} else {
	                		pollCopyStatus();
	                	}
	                }
	            }
	            catch(Exception e) {
	            	// A response that fails to parse is treated as finished and the batch moves
	            	// on.
	            	startTransfer();
	            }
	        }
	        else {
	        	startTransfer();
	        }
			
		}

		
	}
	
	
	/**
	 * Delete has no destination check and ends the same way as copy and move.
	 */
	public void deleteNext() {
		if(AppState.getInstance().selectedFiles.size() > 0) {

			Record item = AppState.getInstance().selectedFiles.remove(0);

			if(AppState.getInstance().localMode) {
				// Local deletes use the record's "path" field; remote ones send "name" and
				// "dirpath" instead.
				File file = new File(item.get("path"));
				file.delete();
				deleteNext();
				
			} else {
				String serviceURL = AppState.getInstance().getActiveUrl() 
						+ "/app/explorer/deletefile";
				HttpRequestTask job = new HttpRequestTask(serviceURL, HttpMethod.POST, new DeleteListener());
				job.addPostParam("name", Uri.encode(item.get("name")));
				job.addPostParam("path", Uri.encode(item.get("dirpath")));
				job.execute();

			}
		} else {
			progressDialog.dismiss();
			progressDialog = null;
	        AppState.getInstance().serverActivity.resetToNormalMode();
		}
	}
	
	class DeleteListener implements HttpRequestTask.ResponseListener {

		
		@Override
		public void onResponse(boolean success, HttpRequestTask job) {
			// Success and failure both continue with the next item, so one failed delete does not
			// stop the batch.
			if(success) {

        		XmlResponseParser xmlResponseHandler = new XmlResponseParser();
            	
	            try {
                    deleteNext();
	            }
	            catch(Exception e) {
	                System.out.println("FileList::onNetworkCallComplete Unknown response. Exception " + e.toString());
	            }
        		
	        }
	        else {
	        	deleteNext();
	        }
			
		}

		
	}
}
