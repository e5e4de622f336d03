/*
 * Fetches one folder listing into files, plus meta for server lists, then reports through
 * FileListCallback with a success flag and the loader itself. listFiles either starts
 * ListDirectoryTask on device storage or sends an HttpRequestTask whose reply comes back to
 * onResponse for parsing. When the reply shows a failed login, onResponse starts relogin once;
 * onLoginComplete then repeats listFiles with the saved requestedPath, or shows an error dialog if
 * that login failed. callback must be set before listFiles, as results arrive only through it.
 */
package com.talbebex.android;

import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayInputStream;
import java.io.File;

public class ItemLoader  implements LoginTask.LoginListener, HttpRequestTask.ResponseListener {

    /**
     * Replaced by the parsed list after a server reply; ListDirectoryTask appends its entries to
     * it.
     */
    Types.RecordList files;
    Types.Record meta;
    private HttpRequestTask request;
    FileListCallback callback;
    private LoginTask reloginTask;
    private String requestedPath;
    private Types.BrowseMode sourceType;
    private int index;
    /**
     * Set only in the constructor and in onResponse, so a loader re-logs in at most once over its
     * lifetime.
     */
    private boolean retried;

    public interface FileListCallback {
        public void onComplete(boolean success, ItemLoader loader);
    }



    public ItemLoader(Types.BrowseMode type, int index)
    {
        super();
        this.sourceType = type;
        this.retried = false;
        this.files = new Types.RecordList();
        this.index = index;
    }

    // Offline and upload modes list the local folder,
    // otherwise the list is requested from the server.
    public boolean listFiles(String path)
    {

        // Together with the next check this means: list the device folder when localMode is on or
        // listMode is UPLOAD.
        if (AppState.getInstance().localMode &&
                AppState.getInstance().listMode != Types.Mode.UPLOAD)
        {
            this.listLocal(path);
            return true;
        }


        if (AppState.getInstance().listMode == Types.Mode.UPLOAD) {
            this.listLocal(path);
            return true;
        }

        String serverUrl = AppState.getInstance().getActiveUrl();

        requestedPath = path;

        try {
            // This reserved path asks the indexer for 100 songs ordered by mdate, newest first,
            // instead of a folder.
            if (path.equalsIgnoreCase("AUTO_PLAYLIST_TYPE_RECENTLY_ADDED")) {
                String url = serverUrl + "/app/indexer/getindexeddata?group=audio&type=song&orderby=mdate&sort=desc&start=1&count=100";
                System.out.println(serverUrl);
                this.request = new HttpRequestTask(url,
                        Types.HttpMethod.GET, this);
            }
            else if (AppUtils.isGroupedLevel(this.sourceType, this.index) == true) {
                String url = serverUrl + AppUtils.getFileListUrl(this.sourceType, this.index);
                this.request = new HttpRequestTask(url,
                        Types.HttpMethod.POST, this);
                this.request.addPostParam("path", Uri.encode(path));
            }
            else {
                String url = serverUrl + AppUtils.getFileListUrl(this.sourceType, this.index) + path;

                this.request = new HttpRequestTask(url,
                        Types.HttpMethod.GET, this);
            }

            // A true return only means the request was started; the listing arrives later in
            // onResponse.
            this.request.execute();
        }
        catch (Exception exp)
        {
            // Any exception while building or starting the request, including one from a null
            // path, returns false without calling callback.
            System.out.println("getFileList Exception " + exp.toString());
            return false;
        }

        return true;
    }

    // search local folder for files
    final private void listLocal(String path)
    {
        new ListDirectoryTask().execute(path);
    }

    @Override
    public void onResponse(boolean success, HttpRequestTask response) {
        boolean retVal = false;
        if (success) {
            XmlResponseParser xmlParser = new XmlResponseParser();

            try {
                // Both spellings of the authentication error, and a filelistfail reply below, go
                // the same way: on the first failure a re-login starts and the method returns
                // without a callback; on a later one failure is reported.
                if (this.request.responseBuffer.toString().contains("<type>AuthenticationFailed</type>") ||
                        this.request.responseBuffer.toString().contains("<type>Authentication Failed</type>")) {
                    if (!this.retried) {
                        System.out.println("FileList::onNetworkCallComplete Auth failure detected. Relogging");
                        this.retried = true;
                        this.relogin();
                        return;
                    } else {
                        System.out.println("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
                        if (this.callback != null)
                            this.callback.onComplete(false, this);
                    }
                } else if ( this.request.responseBuffer.toString().contains("filelistfail") ) {
                    if (!this.retried) {
                        System.out.println("FileList::onNetworkCallComplete Auth failure detected. Relogging");
                        this.retried = true;
                        this.relogin();
                        return;
                    } else {
                        System.out.println("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
                        if (this.callback != null)
                            this.callback.onComplete(false, this);
                    }
                } else {
                    // The list command name for this type and level tells the parser what to read;
                    // a parse exception is caught below and reported as failure.
                    xmlParser.parse(new ByteArrayInputStream(this.request.responseBuffer.toByteArray()),
                            AppUtils.getListCommandName(this.sourceType, this.index));

                    // files and meta are replaced only after a successful parse.
                    this.files = xmlParser.result;
                    this.meta = xmlParser.meta;
                    retVal = true;
                }
            } catch (Exception exp) {
                System.out.println("FileList::onNetworkCallComplete Unknown response. Exception " + exp.toString());
            }
        } else {
            System.out.println("FileList::onNetworkCallComplete Server connection failed");
        }

        if (this.callback != null) {
            this.callback.onComplete(retVal, this);
        }
    }

    /**
     * The LoginTask is held in a field while it runs; it logs in to the active device again and
     * reports to onLoginComplete.
     */
    private void relogin()
    {
        reloginTask = new LoginTask();
        reloginTask.listener = this;
        reloginTask.login(AppState.getInstance().activeDevice);
    }

    @Override
    public void onLoginComplete(boolean success, LoginTask task)
    {
        if (success)
        {
            // Clearing localLoggedIn makes getActiveUrl return remoteUrl for the repeated request.
            if (AppState.getInstance().localLoggedIn) {
                AppState.getInstance().localLoggedIn = false;
                new LoginTask().logout(AppState.getInstance().activeDevice);
            }

            this.listFiles(this.requestedPath);
        }
        else
        {
            System.out.println("Relogin Failed");

            // On failure callback is not called; instead an OK-only alert without listener is
            // shown, which needs serverActivity set and callback to be a Fragment whose fragment
            // manager shows it.
            AlertDialogFragment dialog = new AlertDialogFragment(Types.DialogMode.OK_MODE, null );
            dialog.message = AppState.getInstance().serverActivity.getString(R.string.login_failure);
            dialog.header = AppState.getInstance().serverActivity.getString(R.string.error);


            if (!task.errorMessage.isEmpty())
                dialog.message = task.errorMessage;


            dialog.show(((Fragment) this.callback).getFragmentManager(), "alertfrag");
        }
    }


    /*
    Method to list files on SD card for uploading/downloading selection
     */
    private class ListDirectoryTask extends AsyncTask<String, Integer, Void> {


        protected Void doInBackground(String... path){

            // An empty path means the downloads folder, created on first use and filled with the
            // default download folders when it has no entries.
            String dirpath = path[0];
            if (dirpath.isEmpty())
            {
                dirpath = AppUtils.getDownloadsFolder(AppState.getInstance().serverActivity);
                //first time create folder
                File dir = new File(dirpath);
                if(!dir.exists())
                {
                    dir.mkdirs();
                }
                if (new File(dirpath).list().length == 0) {
                    AppUtils.createDownloadFolders(AppState.getInstance().serverActivity);
                }
            }

            String[] entries = new File(dirpath).list();

            // File.list returns null when the path is not a readable directory; no entries are
            // added and onPostExecute still reports success.
            if (entries == null)
                return null;

            for(int i=0; i<entries.length; i++){
                Types.Record entry = new Types.Record();
                String name = entries[i];
                entry.put("name", name);
                entry.put("path", dirpath + File.separator + name); //full path of record on SD card

                entry.put("dirpath", dirpath); //folder containing the record

                File f = new File(entry.get("path"));

                if (f.isDirectory()) {
                    entry.put("type", "dir"); // (dir/file)
                }
                else {
                    entry.put("type", "file");
                }

                //add file size
                long length = f.length();
                // fullsize keeps the raw byte count as a number string, while size holds the
                // display form from formatFileSize.
                String fullsize = Long.toString(length);

                entry.put("size", AppUtils.formatFileSize(length));
                entry.put("fullsize", fullsize);

                // Takes the text after the last dot: song.mp3 gives mp3, while a name with no dot
                // gives lastIndexOf -1, so the whole name, e.g. README, is stored.
                entry.put("ext", name.substring(name.lastIndexOf(".")+1));

                files.add(entry);
            }


            return null;

        }



        /**
         * Runs on the main thread after doInBackground has finished filling files.
         */
        protected void onPostExecute(Void result) {

            onListed(result);

        }


        /**
         * Always reports true; an empty or unreadable folder is not treated as a failure.
         */
        protected void onListed(Void result) {
            if (callback != null) {
                callback.onComplete(true, ItemLoader.this);
            }
        }


    }


}
