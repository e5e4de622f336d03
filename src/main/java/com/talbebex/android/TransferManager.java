/*
 * Runs a queue of file uploads and downloads against the active server, one at a time, on a single
 * background AsyncTask. Callers add TransferItems with enqueue; the task repeatedly picks the
 * first item whose progress is still 0, transfers it over HttpURLConnection, and marks it 100 when
 * done, whatever the outcome. Progress travels from the worker thread to the item through
 * publishProgress, where the list adapter reads it, and each finished transfer posts a system
 * notification. The list and currentIndex are changed under this object's monitor, and the
 * volatile cancelRequested is how a running copy loop is told to stop.
 */
package com.talbebex.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.talbebex.android.Types.Record;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class TransferManager {



    /**
     * Queue of all transfers, finished ones included until removeCompleted prunes them;
     * TransferListAdapter reads it by position.
     */
    ArrayList<TransferItem> items = new ArrayList<TransferItem>();
    /**
     * True while runQueue is looping over pending items.
     */
    public boolean transferring;
    /**
     * Holds the index in items of the item being transferred, or -1 when there is none.
     * nextPendingItem sets it, removeItem keeps it on the running item, and removeItem and
     * cancelAll compare against it to decide whether to raise cancelRequested.
     */
    public int currentIndex = -1;

    public enum TransferType
    {
        UPLOAD,
        DOWNLOAD
    }

    /**
     * A transfer's progress doubles as its state: 0 means not yet started, so nextPendingItem will
     * pick it, and 100 means finished, including failed or cancelled transfers.
     */
    public final class TransferItem
    {
        /**
         * Server-side attributes; the code reads "name", "path", "fullsize" and "ext" from it.
         */
        public Record params = null;
        public TransferType type = TransferType.DOWNLOAD;
        /**
         * Source file for uploads, destination file for downloads.
         */
        public String localPath = null;
        public int progress = 0;
    }

    private TransferTask transferTask;
    /**
     * Volatile because it is raised on the UI thread and polled by the worker's copy loop between
     * 256-byte chunks; runQueue clears it before each item.
     */
    public volatile boolean cancelRequested = false;
    /**
     * True from the moment the task finds a pending item until onPostExecute runs.
     */
    boolean processingQueue = false;

    /**
     * Set only by finalize, so the worker stops before starting its next item.
     */
    boolean destroyed = false;

    /**
     * When this manager is garbage-collected while its task still runs, the task is interrupted
     * and the flag makes runQueue stop at its next item.
     */
    @Override
    protected void finalize() throws Throwable {
        if(transferTask!=null && !transferTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            destroyed = true;
            transferTask.cancel(true);
        }
        super.finalize();
    }

    /**
     * Starts a worker only when none exists or the last one finished; an item added while one runs
     * is found by that worker's runQueue loop.
     */
    public synchronized void enqueue(TransferItem item)
    {
        items.add(item);

        if(transferTask==null || transferTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            transferTask = new TransferTask();
            transferTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Keeps every item whose progress is not 100, so pending and running items survive. The old
     * list is replaced rather than edited in place, and currentIndex follows the running item.
     */
    public synchronized void removeCompleted()
    {
        ArrayList<TransferItem> newItems = new ArrayList<TransferItem>();
        for(int i=0;i<items.size();i++)
        {

            if(items.get(i).progress!=100) {
                newItems.add(items.get(i));
            }
        }
        // The running item is looked up again by identity in the pruned list; if runQueue had
        // already marked it 100 and not yet picked the next one, it was dropped and currentIndex
        // becomes -1.
        if(currentIndex >= 0)
            currentIndex = newItems.indexOf(items.get(currentIndex));
        items = newItems;
    }

    /**
     * Empties the whole queue, raising cancelRequested when a running index lies inside the list
     * so the current copy loop stops; the worker then finds no pending item and ends.
     */
    public synchronized void cancelAll()
    {
            System.out.println("Cancelling all pending transfers");
            for(int i=0;i<items.size();i++)
            {
                if(currentIndex == i)
                {
                    cancelRequested = true;
                }
            }
            items.clear();
    }

    /**
     * Removing a pending item only drops it. Removing the running one also asks its copy loop to
     * stop and leaves no running index. Removing one before the running one moves currentIndex
     * with it. An index outside the list makes ArrayList.remove throw IndexOutOfBoundsException.
     */
    public synchronized void removeItem(int i)
    {
        if(currentIndex == i)
        {
            cancelRequested = true;
            currentIndex = -1;
        }
        else if(i < currentIndex)
        {
            currentIndex--;
        }
        items.remove(i);
    }


    /**
     * The single worker: doInBackground drains the queue on a pool thread, while onProgressUpdate
     * and onPostExecute run on the UI thread.
     */
    private class TransferTask extends AsyncTask<Void, Object, Void>
    {
        TransferItem currentItem;
        HttpURLConnection connection;

        @Override
        protected Void doInBackground(Void... calls) {
            // This call also sets currentIndex; the queue is processed only when a pending item
            // exists.
            if(nextPendingItem() != null) {
                if(destroyed) return null;
                processingQueue = true;
                runQueue();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The toast appears after every run, including one that found nothing pending.
            processingQueue = false;
            if(AppState.getInstance().serverActivity != null)
                Toast.makeText(AppState.getInstance().serverActivity, R.string.transfers_processed, Toast.LENGTH_SHORT).show();
        }


        /**
         * Each update carries its item, as currentItem may have moved on by the time it runs, and a
         * value. Values 0 to 100 are stored in the item's progress, where the list adapter reads
         * them, unless runQueue has marked it done. -1 shows a failure toast instead. Uploads name
         * the local path in it, downloads the remote "name".
         */
        @Override
        protected void onProgressUpdate(Object... progress)
        {
            TransferItem item = (TransferItem) progress[0];
            // -1 signals a failed transfer
            if((Integer) progress[1] ==-1)
            {
                if(item!=null)
                {
                    String displayText = item.params.get("name") + " - "+AppState.getInstance().mainActivity.getString(R.string.download_failed);

                    if(item.type == TransferType.UPLOAD) {
                        displayText = item.localPath +  " - "+AppState.getInstance().mainActivity.getString(R.string.upload_failed);
                    }


                    Toast.makeText(AppState.getInstance().serverActivity, displayText , Toast.LENGTH_LONG ).show();
                }

            }

            else if(item.progress!=100) {
                // Without this check a late 0 update, queued before runQueue set 100, would turn
                // the item back to pending and nextPendingItem would run it again.
                item.progress = (Integer) progress[1];
            }
        }

        /**
         * Loops until no item with progress 0 remains, so items enqueued meanwhile are handled by
         * the same worker.
         */
        private void runQueue()
        {
            transferring = true;
            while(nextPendingItem()!= null)
            {

                if(destroyed) break;
                // A cancel raised for the previous item must not stop the next one.
                cancelRequested = false;
                currentItem = nextPendingItem();
                if(currentItem!=null)
                {
                    if(currentItem.type == TransferType.DOWNLOAD) {
                        downloadFile(currentItem);
                    }
                    else {
                        uploadFile(currentItem);
                    }

                    // Marked done even after a failure or cancel, so the item is never retried; an
                    // item already removed from the list only has its own object updated.
                    currentItem.progress = 100;
                    currentItem = null;
                }
            }
            transferring = false;
        }

        // Returns the first item that has not been started and remembers its index
        private TransferItem nextPendingItem()
        {
            // Uses the same monitor as enqueue, removeItem, removeCompleted and cancelAll, so the
            // stored index matches the list it was found in.
            synchronized(TransferManager.this)
            {
                for(int i=0;i<items.size();i++)
                {
                    if(items.get(i).progress == 0)
                    {
                        currentIndex = i;
                        return items.get(i);
                    }

                }
                currentIndex = -1;
                return null;
            }
        }


        /**
         * Sends the local file as a multipart/form-data POST to the upload endpoint, with the
         * destination path URL-encoded into the query, and reports the outcome through progress
         * updates and a notification.
         */
        private void uploadFile(TransferItem item)
        {

            File file = new File(item.localPath);
            String dstPath = item.params.get("path");


            String urlSuffix = "/upload?appname=explorer&path="+Uri.encode(dstPath)+"&expandzip=0&complete=1";
            String url = AppState.getInstance().getActiveUrl() + urlSuffix;
            System.out.println("XferManager : "+item.localPath + "  ---> "+dstPath);
            System.out.println("XferManager : "+url);

            StringBuffer header = new StringBuffer();
            StringBuffer footer = new StringBuffer();
            byte[] buf = new byte[256];
            HttpURLConnection urlConnection = null;
            try {
                String contentHeader = "Content-Disposition: form-data; name=\"androidupload\"; filename=\""+file.getName()+"\"";
                // The body is this header part, the raw file bytes, then the closing boundary from
                // the footer; the part carries no Content-Type of its own.
                header.append("--").append("TALBEBEX_ANDROID_BOUNDARY_12").append("\r\n").append(contentHeader).append("\r\n").append("\r\n");
                footer.append("\r\n").append("--").append("TALBEBEX_ANDROID_BOUNDARY_12").append("--").append("\r\n");
                FileInputStream in = new FileInputStream(file);
                URL urlObj = new URL(url);
                if(urlObj.getProtocol().toLowerCase().equals("https"))
                {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) urlObj.openConnection();
                    urlConnection = httpsConnection;
                    httpsConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                }
                else
                {
                    urlConnection = (HttpURLConnection) urlObj.openConnection();
                }
                // Waits up to 60 s to connect and 120 s for each read, both given in milliseconds.
                urlConnection.setConnectTimeout(1000*60);
                urlConnection.setReadTimeout(1000*120);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setUseCaches(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+"TALBEBEX_ANDROID_BOUNDARY_12");

                // Progress is measured against the length read here; an empty file sends no
                // chunks, so its percentage stays 0 and it is notified as not completed.
                long fileSize = file.length();
                int l = 0;

                DataOutputStream writeHandle = new DataOutputStream(urlConnection.getOutputStream());
                writeHandle.writeBytes(header.toString());
                long totalBytesRead = 0;
                int percentage_complete = 0;
                try {
                    while ((l = in.read(buf)) != -1) {
                        writeHandle.write(buf, 0, l);
                        totalBytesRead += l;

                        // On cancel the footer is still written and the request finishes, but the
                        // percentage stays below 100, so the notification says not completed.
                        if(cancelRequested)
                        {
                            System.out.println("XferManager:saveStream: Cancelling current transfer for item "+currentIndex);
                            break;
                        }

                        // Example: one 256-byte chunk of a 1000-byte file gives
                        // (int)(256/1000*100) = 25, and the last 232-byte chunk brings the total
                        // to 1000 and the value to 100.
                        percentage_complete = (int) (((float) totalBytesRead) / ((float) fileSize) * 100.0f);
                        publishProgress(item, percentage_complete);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Wraps a read or write error so the outer catch reports the item as failed
                    // with a -1 update.
                    throw new Exception(String.format("Bailing out!"));
                }

                writeHandle.writeBytes(footer.toString());
                in.close();
                writeHandle.flush();
                writeHandle.close();
                // "completed" means every byte was sent and the server answered 200.
                showNotification(item,percentage_complete >= 100 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK);
                int responseCode = urlConnection.getResponseCode();
                System.out.println("Upload response code = "+responseCode);
                // Only a 200 response is examined further. Any other code is reported as a failure.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    publishProgress(item, -1);
                }
                else {

                    // A 200 whose status message is "OK" or "Upload Succeeded", ignoring case,
                    // counts as success; any other non-empty message raises the failure toast, and
                    // an empty one is only logged.
                    String status = urlConnection.getResponseMessage();
                    if (status.isEmpty()) {
                        System.out.println("Error uploading "+item.params.get("name"));
                    }
                    else
                    {
                        System.out.println("Upload status message = " + status);
                        if(!(status.equalsIgnoreCase("OK") || status.equalsIgnoreCase("Upload Succeeded")))
                        {
                            publishProgress(item, -1);
                            System.out.println("UPLOAD FAILED");

                        }
                        else
                        {
                            System.out.println("UPLOAD SUCCESS");

                        }
                    }
                }

            } catch (Exception e) {

                System.out.println(" EXCEPTION Uploading File : " + e.toString());
                e.printStackTrace();
                // The failure is shown as a toast through onProgressUpdate; runQueue still marks
                // the item done afterwards.
                publishProgress(item, -1);

            } finally {
                if(urlConnection!=null)
                    urlConnection.disconnect();
            }
        }


        /**
         * Fetches the remote file by path and name from the download endpoint and hands the body
         * to saveStream; any error while building the URL or opening the stream publishes -1.
         */
        private void downloadFile(TransferItem item)
        {
            // A static setting: it turns off redirect following for every later HttpURLConnection
            // in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);

            String file = item.params.get("path");
            String path = item.localPath;
            System.out.println("XferManager : "+file + "  ---> "+path);

            try {

                // Both query values pass through Uri.encode, so spaces, slashes or ampersands in a
                // path or name stay inside their own parameter.
                String url = AppState.getInstance().getActiveUrl()+"/core/downloadfile?"+"filepath="+ Uri.encode(item.params.get("path"))+"&filename="+Uri.encode(item.params.get("name"));
                URL urlObj = new URL(url);
                if(urlObj.getProtocol().toLowerCase().equals("https"))
                {
                    HttpsURLConnection httpsConnection = (HttpsURLConnection) urlObj.openConnection();
                    httpsConnection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                    connection = httpsConnection;
                }
                else
                {
                    connection = (HttpURLConnection) urlObj.openConnection();
                }

                connection.setConnectTimeout(1000 * 60);
                connection.setReadTimeout(1000 * 120);
                // getInputStream throws for HTTP status codes of 400 and above, which lands in the
                // catch as a failed download.
                InputStream is = connection.getInputStream();
                saveStream(is, item);
                is.close();
            }
            catch( Exception e)
            {
                System.out.println("XferManager:downloadFile contacting HOST "+e.toString());
                publishProgress(item, -1);
            }
            finally
            {
                if(connection!=null)
                    connection.disconnect();
            }

        }

        /**
         * Copies the response to the local path in 256-byte chunks, reporting progress against the
         * item's "fullsize" value; a cancel stops the copy and leaves the partial file written so
         * far.
         */
        private void saveStream(InputStream is ,TransferItem item)
        {
            OutputStream os = null;
            try
            {
                os = new BufferedOutputStream(new FileOutputStream(item.localPath));

                byte buf[] =new byte[256];
                long totalBytesRead = 0;
                int percentage_complete = 0;
                do {
                  int numread = is.read(buf);
                  if(numread<0) break;
                  os.write(buf,0,numread);
                  totalBytesRead+=numread;
                  if(!cancelRequested)
                  {
                      // Example: with fullsize 1024, after two chunks 512 bytes are written and
                      // the item shows (int)(512/1024*100) = 50; a missing or non-numeric fullsize
                      // throws and reports failure.
                      percentage_complete = (int) (((float) totalBytesRead) / ((float) Long.parseLong(item.params.get("fullsize"))) * 100.0f);
                      publishProgress(item, percentage_complete);
                  }
                  else
                  {
                      System.out.println("XferManager:saveStream: Cancelling current transfer for item "+currentIndex);
                      break;
                  }
                }while (true);

                os.flush();
                os.close();
                // Completed only when the last published percentage reached 100, so a cancelled
                // copy is notified as not completed.
                showNotification(item,percentage_complete >= 100);
            } catch (Exception e) {
                System.out.println("XferManager:saveStream: Exception reading stream :"+e.toString());
                publishProgress(item, -1);
            }
            System.out.println("XferManager:saveStream: Response saved successfully");
        }


        /**
         * Posts a notification titled with the item name whose text reflects direction and
         * outcome; only a completed transfer gets a tap action that opens the local file.
         */
        public void showNotification(TransferItem item, boolean completed)
        {
            Notification.Builder builder = new Notification.Builder(AppState.getInstance().serverActivity);

            if(item.type == TransferType.DOWNLOAD) {
                builder.setSmallIcon(R.drawable.download);

                if(completed)
                {
                    builder.setContentText(AppState.getInstance().serverActivity.getString(R.string.download_completed));
                }
                else
                {
                    builder.setContentText(AppState.getInstance().serverActivity.getString(R.string.download_notcompleted));
                }

            }
            else
            {
                builder.setSmallIcon(R.drawable.upload);
                if(completed)
                {
                    builder.setContentText(AppState.getInstance().serverActivity.getString(R.string.upload_completed));
                }
                else
                {
                    builder.setContentText(AppState.getInstance().serverActivity.getString(R.string.upload_notcompleted));
                }
            }

            builder.setContentTitle(item.params.get("name"));



            if(completed) {
                String type = URLConnection.guessContentTypeFromName(item.params.get("name"));

                if(type==null)
                {
                    type = AppUtils.getEpubMimeType(item.params.get("ext"));
                    if(type==null)
                    {
                        type = "*/*";
                    }
                }

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                // The read-permission flag lets the viewing app open the content URI handed out by
                // the FileProvider.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // getUriForFile throws IllegalArgumentException when the path is not covered by
                // the provider under this authority; both callers run inside their try blocks, so
                // such a transfer is then reported as failed.
                Uri fileUri = FileProvider.getUriForFile(
                        AppState.getInstance().serverActivity,
                        AppState.getInstance().serverActivity.getPackageName() + ".FileProvider",
                        new File(item.localPath));

                intent.setDataAndType(fileUri, type);
                PendingIntent pIntent = PendingIntent.getActivity(AppState.getInstance().serverActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pIntent);
            }


            //TODO: This is deprecated
            Notification notification = builder.getNotification();
            NotificationManager notificationManager =
                    (NotificationManager) AppState.getInstance().serverActivity.getSystemService(Context.NOTIFICATION_SERVICE);


            // Every notification gets a new id
            AppState.getInstance().notificationId +=1;
            // A repeated id would replace the earlier notification instead of adding a new one.
            notificationManager.notify(AppState.getInstance().notificationId, notification);
        }

    }
}
