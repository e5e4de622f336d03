/*
 * Holds the app-wide state in one lazily created instance: connection URLs and credentials, the
 * active device, list and transfer flags, user preferences, media sync progress and lock flags.
 * Code across the app reads and writes its fields directly through getInstance. reset returns the
 * session-related fields to their logged-out values, while getActiveUrl and isAdminUser derive
 * answers from the current login and device.
 */
package com.talbebex.android;

import java.util.ArrayList;

public class AppState
{
    public final int version = 1;
    boolean localLoggedIn;
    public String localUrl;
    public String remoteUrl;
    public String username;
    public String password;
    boolean sessionValid;
    public boolean isLocalNetwork;
    String lastLocation;
    public Types.Mode listMode;
    Types.RecordList searchResults;
    public String remoteClientId;
    public Types.Record activeDevice;
    public boolean localMode;
    public MainActivity mainActivity;
    public ServerActivity serverActivity;
    public ArrayList<String> deviceNames;
    public boolean hasPatternLock;
    public Types.Action loadMode;
    public ArrayList<Types.Record> selectedFiles;
    public ArrayList<String> pendingPaths;
    Types.RecordList favorites;
    public int fileCount;
    boolean syncRunning;
    MediaSyncManager mediaSyncManager;
    public Types.DeviceLayout layoutMode;
    public boolean serverRunning;
    int retryCount;
    public int notificationId = 2;
    boolean lockDisabled = false;
    public boolean isTransferring;
    public String currentFolder;
    public String sessionId;
    public TransferManager transferManager = new TransferManager();

    public int selectedIndex;
    public String downloadFolder;
    public String shareUrl;
    public boolean showHidden;
    public boolean autoLogin;
    public boolean darkTheme;
    public boolean wifiOnly;
    public boolean notifications;

    public String lastError;

    public boolean indexingEnabled;
    public int indexingFunctionLevel;
    public String needsUpdate;
    public String appVersion;
    public boolean rmcEnabled;
    public Types.RecordList rmcCommands;
    public String destinationPath;
    public boolean favoriteHidden;
    public boolean downloadHidden;
    public boolean hideOpenWith;
    public boolean shareHidden;
    public boolean editingHidden;
    public boolean searchActive;
    public String searchFilter;
    public boolean songEditMode;
    public Types.RecordList photos;
    public ArrayList<String> pendingUploads;

    public boolean mediaSyncRunning;
    public String mediaSyncSavePath;
    public String mediaSyncStatusShort;
    public String mediaSyncStatusLong;
    public String mediaSyncCurrentFile;
    public int mediaSyncFilesTotal;
    public int mediaSyncProgress;

    public boolean active;
    public boolean lockPending;
    public boolean lockCheckNeeded;
    public boolean skipLockCheck;
    public boolean lockEnabled;
    public boolean skipLock;

    public boolean flatView;
    public boolean showAllSongs;


    private AppState() {
        super();

        // While the holder class is initialising, INSTANCE is still null, so the first
        // construction passes; any later construction, such as through reflection, throws.
        if (AppState.InstanceHolder.INSTANCE != null)
            throw new IllegalStateException("Already instantiated");

        //initialization
        this.layoutMode = Types.DeviceLayout.TABLET_LAYOUT;

        // reset leaves layoutMode, notificationId, transferManager, mainActivity, mediaSyncManager and lastError
        // alone, so they outlive a logout.
        reset();
    }

    /**
     * reset also leaves the media sync fields, the lock flags such as lockEnabled and lockPending,
     * the hidden-item flags, search state, photos, pendingUploads, flatView and showAllSongs
     * untouched, so these survive a logout too.
     */
    public void reset()
    {

        this.localLoggedIn = false;

        this.localUrl = "";
        this.remoteUrl = "";
        this.searchResults = null;
        this.activeDevice = null;
        this.serverActivity = null;
        this.listMode = Types.Mode.NORMAL;
        this.loadMode = Types.Action.NORMAL;
        this.localMode = false;

        // Selections and pending paths get fresh empty lists rather than null, so callers can add
        // to them right after a reset; deviceNames and favorites become null instead.
        this.selectedFiles = new ArrayList<Types.Record>();

        this.pendingPaths = new ArrayList<String>();

        this.deviceNames = null;
        this.isLocalNetwork = false;
        this.hasPatternLock = false;

        this.serverRunning = false;
        this.rmcEnabled = false;

        this.sessionValid = false;
        this.username = null;
        this.password = null;

        this.remoteClientId = null;
        this.favorites = null;

        this.lockDisabled = false;
        this.retryCount = 0;

        this.syncRunning = false;
        this.lastLocation = "";

        this.fileCount = 0;
        this.isTransferring = false;

        this.currentFolder = null;
        this.sessionId = null;
        this.selectedIndex = 0;
        this.downloadFolder = null;
        this.shareUrl = null;

        this.showHidden = false;
        this.autoLogin = false;
        this.darkTheme = false;
        this.wifiOnly = false;
        this.notifications = false;

        this.rmcEnabled = false;
    }

    /**
     * The JVM initialises this holder once, on the first getInstance call, which creates the
     * single AppState lazily even when several threads ask at once.
     */
    private static class InstanceHolder {
        private final static AppState INSTANCE = new AppState();
    }

    public static AppState getInstance()
    {
        return AppState.InstanceHolder.INSTANCE;
    }

    public String getActiveUrl() {
        // While localLoggedIn, requests go to localUrl; otherwise they go to remoteUrl.
        if (this.localLoggedIn)
            return this.localUrl;

        return this.remoteUrl;
    }

    /**
     * Returns true when no device is active or when the device's OS value matches the cloud value
     * in the code, ignoring case; otherwise isadmin decides, so "1" gives true and "0" gives
     * false.
     */
    public boolean isAdminUser() {
        if (this.activeDevice != null) {
            if (this.activeDevice.get("OS").equalsIgnoreCase("TALBEBEX_CLOUD"))
                return true;
            else
                return this.activeDevice.get("isadmin").equalsIgnoreCase("1");
        }

        return true;

    }


}
