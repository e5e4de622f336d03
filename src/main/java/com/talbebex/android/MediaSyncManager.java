/*
 * Uploads the phone's camera and screenshot files to a media sync server one file at a time,
 * retrying on a repeating timer. runSync scans local folders, logs in through LoginTask, reads the
 * server's store path from its status, checks the store folder and a per-device subfolder
 * (creating the subfolder if needed), then asks for each file whether it is on the server and
 * uploads it in an UploadTask if not. Each step is an HTTP request whose reply returns to
 * onResponse and is routed by tag, which fixes the call order. Progress, the running flag and
 * status texts live in the shared AppState.
 */
package com.talbebex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

//handles media sync related tasks


public class MediaSyncManager implements LoginTask.LoginListener,HttpRequestTask.ResponseListener{


    /**
     * Number of local files found when the last run finished with every upload succeeding; 0 makes
     * the next run check every file, while a same nonzero count makes runSync stop before logging
     * in.
     */
    int lastSyncedCount;
    /**
     * File count at the start of the current run; a failed upload sets it to 0, so the end of the
     * run stores 0 into lastSyncedCount.
     */
    int localFileCount;
    /**
     * Only one timer is kept; it is cancelled and replaced, not reused, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    Timer syncTimer;

    LoginTask loginHandler;

    /**
     * Queue of absolute paths still to process; the head is checked on the server and removed when
     * that check replies.
     */
    Vector<String> localFiles;
    /**
     * storePath joined with the Android-brand-model folder name by pathSeparator; set in
     * checkDeviceFolder and used for the file checks and as the upload target.
     */
    String deviceFolderPath;
    String storePath;
    /**
     * OS string from the server status, used only to choose the path separator.
     */
    String serverOs;
    String pathSeparator;
    HttpRequestTask request;


    /**
     * One-shot flag: the next checkSyncAllowed call consumes it and reports not allowed.
     */
    boolean stopRequested;

    /**
     * Absolute path of DCIM/Camera on external storage, resolved once when the class loads;
     * cameraFolderHash is its value from hashFolderName.
     */
    public static final String cameraFolder = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";
    public static final String cameraFolderHash = hashFolderName(cameraFolder);

    /**
     * Clears AppState.mediaSyncRunning, which is shared application state rather than a field of
     * this object.
     */
    public MediaSyncManager()
    {
        syncTimer = new Timer();

        AppState.getInstance().mediaSyncRunning = false;

        lastSyncedCount = 0;
    }

    /**
     * Resets the skip count so the next run checks every file. Because stopRequested is set first,
     * checkSyncAllowed consumes it and fails, and that failure path starts the timer, so startSync
     * never uploads directly; the first run comes from the timer about 10 seconds later.
     */
    public void startSync()
    {
        stopRequested = true;
        lastSyncedCount = 0;
        checkSyncAllowed();
    }

    /**
     * Cancels any current timer and schedules runSync on the new timer's own background thread,
     * first after 10 seconds, then every 120 seconds.
     */
    private void startSyncTimer()
    {
        if(syncTimer != null)
            stopSyncTimer();


        syncTimer = new Timer();

        syncTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                runSync();
            }
        }, (1000 * 10), (1000 * 120));//Check once in 2 minutes


    }

    private void stopSyncTimer()
    {
        if(syncTimer != null)
        {   syncTimer.cancel();
            syncTimer = null;
        }

    }

    /**
     * Checks in order a pending stop request, the media sync setting, a configured target and,
     * when Wi-Fi only is set, the Wi-Fi connection; the first failing setting check writes its
     * status texts, while a stop request leaves them as they were. Any failure also restarts the
     * timer and clears the running flag, file total, current file and progress, so callers can
     * simply stop.
     */
    private boolean checkSyncAllowed()
    {
        boolean allowed = true;

        if(stopRequested)
        {
            stopRequested = false;
            allowed = false;
            System.out.println("SYNC Stop REQUESTED");
        }

        if(allowed)
        {   allowed = AppUtils.isMediaSyncEnabled();

            if(!allowed)
            {   AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_short);
                AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_long);

            }

        }
        if(allowed)
        {   //server info not set
            allowed = (AppUtils.getMediaSyncTarget() != null);
            if(!allowed)
            {   AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_noserver_short);
                AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_noserver_long);

            }
        }

        boolean wifiOnly = AppUtils.isMediaSyncWifiOnly();

        if(allowed && wifiOnly)
        {   allowed = AppUtils.isOnWifi();

            if(!allowed)
                {   System.out.println("SYNC - Not in WIFI");
                    AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_network_short);
                    AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_network_long);

                    }

        }

        if(!allowed)
        {   //sync not allowed, however continue sync checks in the background

            startSyncTimer();
            AppState.getInstance().mediaSyncFilesTotal = 0;
            AppState.getInstance().mediaSyncRunning = false;
            AppState.getInstance().mediaSyncCurrentFile = "";
            AppState.getInstance().mediaSyncProgress = 0;


        }

        return(allowed);
    }

    public boolean isSyncing()
    {   return AppState.getInstance().mediaSyncRunning;
    }


    /**
     * Entry point of a run, called by the timer. The shared running flag keeps a later tick from
     * starting while a login or upload chain is still going; each return after the flag is set and
     * before startLogin clears it again.
     */
    public void runSync()
    {
        if (AppState.getInstance().mediaSyncRunning  )
        {
                System.out.println("Sync already in progress. Skip");
                return;
        }

        AppState.getInstance().mediaSyncRunning = true;

        if (!checkSyncAllowed())
        {
            AppState.getInstance().mediaSyncRunning = false;
            return;
        }

        collectLocalFiles();



        // Example: a run that ended with 40 files and no failed upload leaves lastSyncedCount at
        // 40; if the next scan still finds 40 files, the run ends here without logging in. A
        // different count, or a stored 0, goes on to ask the server about every file.
        if(lastSyncedCount != 0)
        {

            if(localFiles.size() == lastSyncedCount )
            {   // no new files
                AppState.getInstance().mediaSyncFilesTotal = 0;
                AppState.getInstance().mediaSyncRunning = false;
                AppState.getInstance().mediaSyncCurrentFile = "";
                AppState.getInstance().mediaSyncProgress = 0;
                startSyncTimer();
                return;
            }

        }

        localFileCount = localFiles.size();

        // An empty scan ends the run without restarting the timer; a timer scheduled earlier is
        // still running, so later ticks scan again.
        if(localFiles.size() == 0)
        {
            System.out.println("No local media found! Nothing to sync");
            AppState.getInstance().mediaSyncRunning = false;
            return;
        }

        // The constraints are checked again after the folder scan; a failure here also restarts
        // the timer through checkSyncAllowed.
        if (!checkSyncAllowed())
        {
            AppState.getInstance().mediaSyncRunning = false;
            return;
        }


        startLogin();

    }

    /**
     * Lowercases the path before hashing, so paths that differ only in letter case give the same
     * decimal string.
     */
    public static String hashFolderName(String folderPath)
    {
        return String.valueOf(folderPath.toLowerCase().hashCode());

    }

    /**
     * Builds a fresh list on every run, so files deleted since the last run drop out and the count
     * compared in runSync reflects the folders as they are now.
     */
    private void collectLocalFiles()
    {
        localFiles = new Vector<String>();

        SharedPreferences preferences = AppState.getInstance().mainActivity.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
        String cameraDirOverride = preferences.getString("MEDIA_SYNC_CAMERA_FOLDER", "");

        //if override preference exists then use that one instead
        if(cameraDirOverride != null && cameraDirOverride.length() > 0)
            scanFolder(new File(cameraDirOverride));
        else    {   //otherwise scan the default camera folder and the screenshots folder
                File primaryCamera = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File secondaryCamera;

                if(primaryCamera.exists())
                    scanFolder(primaryCamera);

                secondaryCamera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath() + "/Screenshots");

                if(secondaryCamera.exists())
                    scanFolder(secondaryCamera);

                }


    }

    /**
     * Collects files directly in dir and in its immediate subfolders, but no deeper: with dir set
     * to DCIM, DCIM/Camera/a.jpg is added while DCIM/Camera/x/b.jpg is not. Only a .thumbnails
     * folder directly under dir is skipped by name; deeper ones add nothing because only files are
     * taken there. A null listFiles result adds nothing.
     */
    private void scanFolder(File dir)
    {
        System.out.println("Loading from " + dir.getPath());


        int i;

        File  thumbDir;
        File[] files;

        boolean isValid;

        thumbDir = new File(dir, "/.thumbnails");
        files = dir.listFiles();

        if(dir.isDirectory() && files != null)
        {   for(i = 0; i < files.length; i++)
            {   //skip the thumbnails folder
                isValid = !files[i].getAbsolutePath().equals(thumbDir.getAbsolutePath());

                if(isValid)
                {   if(files[i].isDirectory())
                    {   int j;
                        File[] subFiles = files[i].listFiles();

                        if(subFiles != null)
                        {   for(j = 0; j < subFiles.length; j++)
                            {   if(subFiles[j].isFile())
                                localFiles.add(subFiles[j].getAbsolutePath());


                            }
                        }

                    }
                    else {
                        if(files[i].isFile())
                            localFiles.add(files[i].getAbsolutePath());

                    }
                }

            }

        }

    }


    /**
     * Logs in to the configured sync target with a fresh LoginTask each run; the result comes back
     * in onLoginComplete on this object.
     */
    void startLogin()
    {

        loginHandler = new LoginTask();
        loginHandler.listener = this;
        AccountInfo accountInfo = new AccountInfo(AppUtils.getMediaSyncTarget());
        loginHandler.login(accountInfo.toMap());
    }

    /**
     * On success the chain moves on to the status request that yields the store path; on failure
     * the run ends with the authentication status texts and a restarted timer.
     */
    @Override
    public void onLoginComplete(boolean executed, LoginTask loginHandler)
    {
        if(executed)
        {   System.out.println("Login succeeded");
            fetchSystemStatus();// get storepath
        }
        else    {   System.out.println("Login failed.");

                startSyncTimer();
                AppState.getInstance().mediaSyncFilesTotal = 0;
                AppState.getInstance().mediaSyncRunning = false;
                AppState.getInstance().mediaSyncCurrentFile = "";
                AppState.getInstance().mediaSyncProgress = 0;
                AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_auth_short);
                AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_auth_long);

                }


    }

    /**
     * Advances the upload chain. The timer is stopped while files remain so no tick interferes,
     * and the total shown is the number of files still queued, which drops by one per file; the
     * head file stays queued until its existence check replies.
     */
    void syncNextFile()
    {
        stopSyncTimer();

        AppState.getInstance().mediaSyncFilesTotal = localFiles.size();
        AppState.getInstance().mediaSyncCurrentFile = "--";

        if(!localFiles.isEmpty())
        {
            if(checkSyncAllowed())  // only allow file upload if constraints are satisfied. Othewise skip upload.
                    {   AppState.getInstance().mediaSyncStatusShort = null;
                        AppState.getInstance().mediaSyncStatusLong = null;
                        checkRemoteFile(localFiles.elementAt(0));
                    }
                else    {   AppState.getInstance().mediaSyncRunning = false;
                            lastSyncedCount = 0;    // files are left, so the next run checks them all
                            startSyncTimer();
                        }


        }
        else
            {
                AppState.getInstance().mediaSyncRunning = false;
                // With the queue empty, the count from the start of the run becomes the skip
                // count; after any failed upload localFileCount is 0, so the next run applies no
                // skip.
                lastSyncedCount = localFileCount;
                startSyncTimer();

            }


    }


    /**
     * Asks the sync target for its status, handled under GET_SYSTEM_STATUS_TAG in onResponse here;
     * the status reply LoginTask requested during login went to LoginTask.
     */
    void fetchSystemStatus()
    {

        AccountInfo accountInfo = new AccountInfo(AppUtils.getMediaSyncTarget());
        String commandUrl = accountInfo.getServer() + "/core/getsystemstatus";
        System.out.println(commandUrl);

        request = new HttpRequestTask(commandUrl, Types.HttpMethod.GET, this);
        request.tag = "GET_SYSTEM_STATUS_TAG";
        request.execute();



    }

    /**
     * Routes each reply of the sync chain by its tag; a request that failed at transport level
     * ends the run and restarts the timer whatever its tag.
     */
    @Override
    public void onResponse(boolean result, HttpRequestTask response)
    {
        if(result)
        {                     String tag = response.tag;

                              if (tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG"))
                              {

                                  XmlResponseParser parser = new XmlResponseParser();
                                  Types.Record entry;


                                  try
                                  {
                                      ByteArrayInputStream bis = new ByteArrayInputStream(response.responseBuffer.toByteArray());
                                      parser.parse(bis, "status");

                                      entry = parser.result.get(0);

                                      serverOs = entry.get("OS");

                                      String mediaSyncEnabled = entry.get("mediasync");

                                      if (mediaSyncEnabled != null)
                                      {

                                          // A mediasync value above 0 with a non-empty store path
                                          // goes on to the store folder check and returns early; a
                                          // non-numeric value throws into the catch.
                                          if (Integer.parseInt(mediaSyncEnabled) > 0)// mediasync is enabled
                                          {   //ensure that store path is specified and is valid
                                              String mediaStorePath = entry.get("mediasyncstorepath");

                                              if (mediaStorePath.length() > 0)
                                              {

                                                  System.out.println(mediaStorePath);
                                                  storePath = mediaStorePath;
                                                  AppState.getInstance().mediaSyncSavePath = mediaStorePath;
                                                  checkMediaSyncFolder();
                                                  return;
                                              }

                                          } else    {


                                                startSyncTimer();
                                                AppState.getInstance().mediaSyncFilesTotal = 0;
                                                AppState.getInstance().mediaSyncRunning = false;
                                                AppState.getInstance().mediaSyncCurrentFile = "";
                                                AppState.getInstance().mediaSyncProgress = 0;

                                                AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_short);
                                                AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_long);

                                             }
                                      }
                                      else    {


                                                startSyncTimer();
                                                AppState.getInstance().mediaSyncFilesTotal = 0;
                                                AppState.getInstance().mediaSyncRunning = false;
                                                AppState.getInstance().mediaSyncCurrentFile = "";
                                                AppState.getInstance().mediaSyncProgress = 0;

                                                AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_short);
                                                AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_disabled_server_long);

                                            }

                                  } catch (Exception e) {
                                      System.out.println(": onNetworkCallComplete: Tag= " + tag + ": Exception " + e.toString());
                                  }

                                  // Reached when the chain does not go on, for example with an
                                  // empty store path or after an exception: it only clears the
                                  // running flag so a later tick can start a run, leaving the
                                  // status texts as they were.
                                  AppState.getInstance().mediaSyncRunning = false;

                              }
                              else if (tag.equalsIgnoreCase("DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG"))
                {
                    // Only a successful reply whose message is "1", in any case, counts as
                    // existing; any other message ends the run with the missing-folder status.
                    if(AppUtils.isSuccessResponse(response))
                    {
                        String message =  AppUtils.getResponseMessage(response);

                        if(message.equalsIgnoreCase( "1"))//folder exists
                        {   System.out.println("Media sync base folder EXISTS");

                            checkDeviceFolder();
                        }
                        else//folder does not exist
                        {
                            System.out.println("Media sync base folder does NOT EXIST");

                            startSyncTimer();
                            AppState.getInstance().mediaSyncFilesTotal = 0;
                            AppState.getInstance().mediaSyncRunning = false;
                            AppState.getInstance().mediaSyncCurrentFile = "";
                            AppState.getInstance().mediaSyncProgress = 0;
                            //report that the folder does not exist
                            AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_missing_remote_folder_short);
                            AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_missing_remote_folder_long);
                        }

                    }
                    else    {   AppState.getInstance().mediaSyncRunning = false;
                                startSyncTimer();
                            }
                }
                else if(tag.equalsIgnoreCase("DOES_MEDIASYNC_DEVICE_FOLDER_EXIST_TAG"))
                {

                    // A missing device folder is created before the file loop starts; an existing
                    // one starts the loop directly.
                    if(AppUtils.isSuccessResponse(response))
                    {
                        String message =  AppUtils.getResponseMessage(response);

                        if(message.equalsIgnoreCase( "1"))//folder exists
                            syncNextFile();
                        else//folder does not exist
                            createDeviceFolder();

                    }
                    else    {
                            startSyncTimer();
                            AppState.getInstance().mediaSyncFilesTotal = 0;
                            AppState.getInstance().mediaSyncRunning = false;
                            AppState.getInstance().mediaSyncCurrentFile = "";
                            AppState.getInstance().mediaSyncProgress = 0;
                            //report that the folder could not be created
                            AppState.getInstance().mediaSyncStatusShort = AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_short);
                            AppState.getInstance().mediaSyncStatusLong = AppState.getInstance().mainActivity.getString(R.string.mediasync_remote_folder_create_fail_long);
                            }
                }
                else if(tag.equalsIgnoreCase("DOES_FILE_EXIST_TAG"))
                {   if(AppUtils.isSuccessResponse(response) && localFiles.size() > 0 )
                    {
                        // The head file is removed as soon as its check replies, whether or not it
                        // then uploads, so each file gets one attempt per run; a failed reply ends
                        // the run and leaves the rest queued.
                        String localFile = localFiles.remove(0);

                        String message =  AppUtils.getResponseMessage(response);

                        if(message.equalsIgnoreCase( "1"))//file exists
                            syncNextFile();
                        else//file does not exist
                            new UploadTask().execute(localFile);
                        
                    }
                    else    {   AppState.getInstance().mediaSyncRunning = false;
                                startSyncTimer();
                            }


                }
                else if(tag.equalsIgnoreCase("CREATE_MEDIASYNC_STORE_FOLDER_TAG"))
                {   if(AppUtils.isSuccessResponse(response))
                        checkDeviceFolder();//we've created the folder successfully.


                }
                else if(tag.equalsIgnoreCase("CREATE_DEVICE_STORE_FOLDER_TAG"))
                {   if(AppUtils.isSuccessResponse(response))
                        syncNextFile();//we've created the device folder successfully.
                    else    {   AppState.getInstance().mediaSyncRunning = false;
                                // A failed folder creation ends the run without changing the
                                // status texts.
                                startSyncTimer();
                            }

                }

        }
        else    {   // the request failed: end this run, the timer tries again
                    AppState.getInstance().mediaSyncRunning = false;
                    startSyncTimer();
                }

    }

    /**
     * Asks whether storePath exists through the file-exists command; the answer returns under
     * DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG.
     */
    void checkMediaSyncFolder()
    {   AccountInfo accountInfo = new AccountInfo(AppUtils.getMediaSyncTarget());
        String commandUrl = accountInfo.getServer() + "/app/explorer/fileexists";
        System.out.println(commandUrl);
        request = new HttpRequestTask(commandUrl, Types.HttpMethod.POST, this);
        request.addPostParam("file", storePath);
        request.tag = "DOES_MEDIASYNC_STORE_FOLDER_EXIST_TAG";
        request.execute();

    }


    void checkDeviceFolder()
    {   AccountInfo accountInfo = new AccountInfo(AppUtils.getMediaSyncTarget());
        String commandUrl = accountInfo.getServer() + "/app/explorer/fileexists";
        String folderName = "Android-" + Build.BRAND + "-" + Build.MODEL;
        pathSeparator = "/";

        // serverOs comes from the status reply, so this runs after it. Example: storePath
        // /srv/media on a server not reporting TALBEBEX_WIN32 gives
        // /srv/media/Android-<brand>-<model>; with TALBEBEX_WIN32 a backslash joins them instead.
        if(serverOs.equalsIgnoreCase("TALBEBEX_WIN32"))
            pathSeparator = "\\";


        deviceFolderPath = storePath  + pathSeparator + folderName;

        System.out.println("Store Path check =  " + deviceFolderPath);

        request = new HttpRequestTask(commandUrl, Types.HttpMethod.POST, this);
        request.addPostParam("file", deviceFolderPath);
        request.tag = "DOES_MEDIASYNC_DEVICE_FOLDER_EXIST_TAG";

        request.execute();


    }

    void checkRemoteFile(String localFile)
    {   AccountInfo accountInfo = new AccountInfo(AppUtils.getMediaSyncTarget());
        String commandUrl = accountInfo.getServer() + "/app/explorer/fileexists";
        String remoteFile = buildRemotePath(localFile);

        request = new HttpRequestTask(commandUrl, Types.HttpMethod.POST, this);
        request.addPostParam("file", remoteFile);
        request.tag = "DOES_FILE_EXIST_TAG";
        request.execute();

    }

    /**
     * Only the file name is kept, so DCIM/Camera/a.jpg and Pictures/Screenshots/a.jpg map to one
     * remote path, and once one is uploaded the other is reported as existing and skipped.
     */
    String buildRemotePath(String localFilePath)
    {   File localFile = new File(localFilePath);

        return(deviceFolderPath + pathSeparator + localFile.getName());

    }

    /**
     * Creates the device folder by posting the parent path and the folder name separately, both
     * URI-encoded; the name matches the one checkDeviceFolder builds.
     */
    void createDeviceFolder()
    {   AccountInfo accountInfo = new AccountInfo(AppUtils.getMediaSyncTarget());
        String commandUrl = accountInfo.getServer() + "/app/explorer/createfolder";
        System.out.println(commandUrl);
        request = new HttpRequestTask(commandUrl, Types.HttpMethod.POST, this);
        request.addPostParam("path", Uri.encode(storePath));
        String folderName = "Android-" + Build.BRAND + "-" + Build.MODEL;

        request.addPostParam("name", Uri.encode(folderName));
        request.tag = "CREATE_DEVICE_STORE_FOLDER_TAG";
        request.execute();

    }

    /**
     * Uploads one file off the main thread; onPostExecute then runs on the main thread and
     * continues the chain with syncNextFile, so uploads never overlap.
     */
    private class UploadTask extends AsyncTask<String, Void, Void>
    {
        String path;
        boolean uploaded;

        /**
         * Shows the file name as current and stores the current time as MEDIA_SYNC_LAST_UPLOAD in
         * yyyy/MM/dd HH:mm:ss format before the upload starts, so the value records an attempt
         * even when it fails.
         */
        Void prepareUpload(String... params){
            this.path = params[0];
            File file = new File(path);
            AppState.getInstance().mediaSyncCurrentFile = file.getName();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();

            String dateString = formatter.format(date);

           AppState.getInstance().mainActivity.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE).edit().putString("MEDIA_SYNC_LAST_UPLOAD", dateString).commit();

            uploadFile(this.path);

            return null;
        }

        /**
         * uploaded stays false unless uploadFile saw the expected reply.
         */
        void onUploadComplete(Void empty)
        {
                if(uploaded)
                    System.out.println("File " + this.path + " uploaded succesfully");
                else    // not every file is on the server, so the next run checks them all
                    localFileCount = 0;
                syncNextFile();
        }

        @Override

        protected void onPostExecute(Void empty)
        {
            onUploadComplete(empty);
        }

        @Override
        protected Void doInBackground(String... params)
        {
            return prepareUpload(params);
        }

        private void uploadFile(String filePath)
        {
            File sourceFile = new File(filePath);
            AccountInfo accountInfo = new AccountInfo(AppUtils.getMediaSyncTarget());

            // The target folder travels URI-encoded in the query string, with expandzip and
            // complete sent as fixed values.
            String uploadUrl = accountInfo.getServer() + "/upload?appname=explorer&path=" + Uri.encode(deviceFolderPath) + "&expandzip=0&complete=1";
            System.out.println(filePath + "  ---> " + deviceFolderPath);

            HttpURLConnection conn = null;

            int serverResponseCode = 0;

            StringBuffer requestHeader = new StringBuffer();
            StringBuffer multipartTrailer = new StringBuffer();

            byte[] byteData = new byte[256];

            String boundary = "TALBEBEX_ANDROID_BOUNDARY_12";
            int totalBytes = 0;

            try
            {


                // The body is one multipart part: the boundary line, Content-Disposition with the
                // local file name, an empty line, the raw bytes, then the closing boundary
                // followed by two dashes.
                String contentDisposition = "Content-Disposition: form-data; name=\"androidupload\"; filename=\"" + sourceFile.getName() + "\"";
                requestHeader.append("--").append(boundary).append("\r\n").append(contentDisposition).append("\r\n").append("\r\n");
                multipartTrailer.append("\r\n").append("--").append(boundary).append("--").append("\r\n");

                FileInputStream fileStream = new FileInputStream(sourceFile);

                URL url = new URL(uploadUrl);

                if(url.getProtocol().toLowerCase().equals("https"))
                {   conn = (HttpsURLConnection)url.openConnection();

                }
                else
                {conn = (HttpURLConnection)url.openConnection();

                }

                conn.setConnectTimeout(60000);
                conn.setReadTimeout(120000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // A chunk length of 0 asks HttpURLConnection for its default chunk size, so the
                // body streams without being buffered whole or needing a Content-Length.
                conn.setChunkedStreamingMode(0);

                long sourceSize = sourceFile.length();

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(requestHeader.toString());

                int count;

                //write the file
                try
                {


                    // Reads 256 bytes at a time and checks the sync constraints after each chunk,
                    // so turning sync off or leaving Wi-Fi stops the upload mid-file. Progress
                    // example: 512 of 2048 bytes gives (int)(0.25 * 100) = 25. An empty file reads
                    // -1 at once, so the division never runs with a zero size.
                    while( (count = fileStream.read(byteData)) != -1 )
                    {
                        dos.write(byteData, 0, count);

                        totalBytes += count;
                        if(!checkSyncAllowed()  )
                            throw new IOException("Sync stopped");  // the request is not completed

                        float uploadProgress = (float)totalBytes /sourceSize;

                        AppState.getInstance().mediaSyncProgress = (int)(uploadProgress * 100);


                    }
                }
                catch (IOException e){
                    e.printStackTrace();
                    // The stopped or failed write becomes a general Exception so it skips the
                    // trailer and response handling and reaches the outer catch, leaving uploaded
                    // false.
                    throw new Exception(String.format("Bailing out!"));
                }

                dos.writeBytes(multipartTrailer.toString());





                fileStream.close();

                dos.flush();
                dos.close();

                // getResponseCode completes the request and waits for the reply, bounded by the
                // 120-second read timeout.
                serverResponseCode = conn.getResponseCode();

                System.out.println("Upload response code = " + serverResponseCode);

                // Success needs HTTP 200 and a reason phrase of OK or Upload Succeeded, in any
                // case; anything else is only logged.
                if(serverResponseCode == HttpURLConnection.HTTP_OK)
                    {
                        String message = conn.getResponseMessage();

                        if(message.isEmpty())
                            System.out.println("Error uploading " + filePath );
                        else    {   System.out.println("Upload status message = " + message);

                                if(message.equalsIgnoreCase("OK") || message.equalsIgnoreCase("Upload Succeeded"))
                                {   uploaded = true;
                                    System.out.println("UPLOAD SUCCESS");
                                }
                                else
                                    System.out.println("UPLOAD FAILED");
                                }
                    }


            }
            catch (Exception e)
            {

                System.out.println( " EXCEPTION Uploading File : " + e.toString());

                e.printStackTrace();


            }
            finally
                  {
                      // The connection is released on every path, including the stop path.
                      if(conn != null)
                          conn.disconnect(); // Disconnect
                  }




        }
    }

}
