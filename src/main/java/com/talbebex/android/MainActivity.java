/*
 * Hosts the account list and gates it behind an optional lock pattern stored in SecurePreferences.
 * On each resume checkLock either opens LockPatternActivity with request code 0 or adds the
 * accounts fragments, and the unlock result comes back through onActivityResult. Saved accounts
 * live in the same SecurePreferences under prefixed keys, and loadAccounts lists them after a
 * fixed "This Device" entry. Selecting an entry either runs locally or logs in through LoginTask
 * before opening ServerActivity. The AppState singleton carries the shared flags: active,
 * lockPending, layoutMode and mediaSyncManager. onPause and checkLock use the first two to decide
 * whether the next resume asks for the pattern.
 */
package com.talbebex.android;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.util.Map;

/**
 * Receives callbacks from login, account validation, the accounts list, the add-account dialog,
 * generic alert dialogs and the media sync toggle buttons.
 */
public class MainActivity extends Activity
        implements
        LoginTask.LoginListener,
        AccountValidator.AccountCallback,
        AccountsFragment.AccountSelectedListener,
        AddAccountDialog.AccountAddedListener,
        AlertDialogFragment.GenericDialogListener,
        View.OnClickListener {

    /**
     * Registered only after a successful remote login and replaced on each later one, so at most
     * one is registered at a time; onDestroy unregisters it.
     */
    private NetworkChangeReceiver connectivityReceiver;

    /**
     * Set in onAccountSelected and read again in onLoginComplete for the server URL and the
     * network receiver.
     */
    Types.Record selectedAccount;

    /**
     * Holds the validator for the most recently added account until it reports back.
     */
    AccountValidator accountValidator;

    /**
     * Shown while a login runs and dismissed in onLoginComplete.
     */
    private ProgressDialog progressDialog;

    private LoginTask loginTask;

    /**
     * Captured in onCreateOptionsMenu so onKeyUp can trigger menu items.
     */
    Menu menu;

    /**
     * Guards showFragments so the fragments are added once per activity instance.
     */
    boolean fragmentsShown;
    /**
     * Set when the app settings screen is opened after a denied permission, so onResume asks for
     * the permission again.
     */
    private boolean returnedFromSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_view);

        // Crash reporting is started only for builds other than debug.
        if (!BuildConfig.BUILD_TYPE.equals("debug")) {
            Fabric.with(this, new Crashlytics());
        }

        getActionBar().setDisplayShowTitleEnabled(false);

        System.out.println("Starting...");
        // As the default handler, this cookie manager serves the java.net HTTP connections, so
        // logins and later requests share one cookie store.
        CookieHandler cookieManager                     = SharedCookies.getInstance().cookieManager;
        CookieHandler.setDefault(cookieManager);

        // Set initial app state
        AppState.getInstance().active                   = true;
        this.fragmentsShown                             = false;

        AppInit.setup(this);

        // Asked at creation; onRequestPermissionsResult handles a refusal.
        requestStoragePermission();
    }

    /**
     * When active is false the pause that came before was caused by this activity's own
     * navigation, so the pattern is skipped. Otherwise a set lock opens the compare screen with
     * request code 0, and the accounts appear only after it returns RESULT_OK.
     */
    private void checkLock() {
        if (AppState.getInstance().active) {
            SharedPreferences preferences = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
            boolean isLocked = preferences.getBoolean("IS_LOCKED", false);
            if (isLocked) {
                // Marks the coming pause as self-caused, so onPause clears active and the resume
                // after the pattern screen does not ask again.
                AppState.getInstance().lockPending = true;
                // An empty string is passed when no pattern is stored.
                String lockPattern = preferences.getString("LOCK_PATTERN", "");

                Intent intent = new Intent(this, LockPatternActivity.class);
                intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.ComparePattern);
                intent.putExtra(LockPatternActivity._Pattern, lockPattern);
                startActivityForResult(intent, 0);
            } else {
                showFragments();
            }
        } else {
            showFragments();
        }
    }

    private void showFragments() {
        // onResume and the unlock result both call this, so without the guard the accounts
        // fragment would be added once per resume. replace drops the fragments that a recreated
        // activity gets back, so each container holds one.
        if (this.fragmentsShown) {
            return;
        }
        // Only the phone layout has fragment_container. Its absence selects the two-pane tablet
        // layout. layoutMode recorded here is what onAccountValidated and deleteSelectedAccount use to
        // find the accounts fragment later.
        if (findViewById(R.id.fragment_container) != null) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppState.getInstance().layoutMode = Types.DeviceLayout.PHONE_LAYOUT;
            AccountsFragment accountsFragment = new AccountsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, accountsFragment);
            transaction.commit();
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            AppState.getInstance().layoutMode = Types.DeviceLayout.TABLET_LAYOUT;
            AccountsFragment accountsFragment = new AccountsFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.account_fragment_container, accountsFragment);
            transaction.replace(R.id.blank_fragment_container, new BlankFragment());
            transaction.commit();
        }
        fragmentsShown = true;
    }

    /**
     * Request code 2: a matching pattern clears the lock in onActivityResult.
     */
    public void verifyPatternForDisable() {
        SecurePreferences sharedPreferences = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
        String lockPattern = sharedPreferences.getString("LOCK_PATTERN", "");
        Intent intent = new Intent(this, LockPatternActivity.class);
        intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.ComparePattern);
        intent.putExtra(LockPatternActivity._Pattern, lockPattern);
        startActivityForResult(intent, 2);
    }

    /**
     * Request code 3: a matching pattern leads on to createPattern for the new one.
     */
    public void verifyPatternForChange() {
        SecurePreferences sharedPreferences = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
        String lockPattern = sharedPreferences.getString("LOCK_PATTERN", "");

        Intent intent = new Intent(this, LockPatternActivity.class);
        intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.ComparePattern);
        intent.putExtra(LockPatternActivity._Pattern, lockPattern);
        startActivityForResult(intent, 3);
    }

    public void showAlert() {
        ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
        errorDialogFragment.show(getFragmentManager(), "alertfrag");
    }

    /**
     * Request code 1: the drawn pattern is stored and the lock switched on in onActivityResult.
     */
    public void createPattern() {
        Intent intent = new Intent(this, LockPatternActivity.class);
        intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.CreatePattern);

        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    String lockPattern = data.getStringExtra(LockPatternActivity._Pattern);
                    SecurePreferences sharedPreferences = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
                    // IS_LOCKED and LOCK_PATTERN are written in two separate commits.
                    sharedPreferences.edit().putBoolean("IS_LOCKED", true).commit();
                    sharedPreferences.edit().putString("LOCK_PATTERN", lockPattern).commit();
                }
                break;
            case 0:
                if (resultCode == RESULT_OK) {
                    showFragments();
                } else {
                    // Without the right pattern the accounts stay hidden and it is asked again.
                    AppState.getInstance().active = true;
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    // Set before the create screen opens so the pause it causes does not lock the
                    // app on return.
                    AppState.getInstance().lockPending = true;
                    createPattern();
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    SecurePreferences sharedPreferences = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
                    sharedPreferences.edit().putBoolean("IS_LOCKED", false).commit();
                    // Clearing the pattern as well as the flag leaves loadAccounts and checkLock
                    // with no stale pattern.
                    sharedPreferences.edit().putString("LOCK_PATTERN", "").commit();

                    AlertDialogFragment alertDialog = new AlertDialogFragment(Types.DialogMode.OK_MODE, null);
                    alertDialog.message = getString(R.string.lock_disabled);
                    alertDialog.header = getString(R.string.alert);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.add(alertDialog, "alertfrag");
                    // onActivityResult runs before onResume, when instance state may already be
                    // saved; a plain commit would then throw IllegalStateException.
                    transaction.commitAllowingStateLoss();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        System.out.println("MainActivity::onResume");
        super.onResume();

        // Turns off persistent HTTP connections for the platform HTTP stack in this process.
        System.setProperty("http.keepAlive", "false");

        // Other code reaches this activity through AppState; onClick reads preferences through
        // this reference.
        AppState.getInstance().mainActivity = this;

        // Runs on every resume, including the one after the pattern screen; the guard in
        // showFragments keeps that from adding fragments twice.
        checkLock();

        // The flag is cleared first, so returning from settings without granting only re-requests
        // once per visit to settings.
        if (returnedFromSettings) {
            returnedFromSettings = false;
            requestStoragePermission();
        }

        // Called on every resume; startMediaSync itself skips the run when a sync is in progress.
        startMediaSync();
    }

    @Override
    public void onPause() {
        // A pause caused by the lock screen, a login or pattern creation sets active to false, so
        // the next resume shows the accounts directly. Any other pause, such as leaving the app,
        // sets active to true so the pattern is asked again.
        if (AppState.getInstance().lockPending) {
            AppState.getInstance().active = false;
            AppState.getInstance().lockPending = false;
        } else {
            AppState.getInstance().active = true;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
        }
    }

    @Override
    public void onAccountSelected(int position) {

        // Clears the AppState session values before a new device or account is chosen.
        AppState.getInstance().reset();

        // First list item is always the current device
        if (position == 0) {
            AppState.getInstance().localMode = true;
            // Launch the new activity
            Intent intent = new Intent(getApplicationContext(), ServerActivity.class);
            intent.putExtras(new Bundle());
            startActivity(intent);
        } else {
            AppState.getInstance().localMode = false;
            Types.RecordList accountList = this.loadAccounts();
            // The position indexes a freshly built loadAccounts list, so it must follow the same
            // order as the list the fragment shows.
            this.selectedAccount = accountList.get(position);

            // Show a spinner
            this.progressDialog = ProgressDialog.show(
                    this,
                    "",
                    getString(R.string.connectingto) + " " + selectedAccount.get("server"),
                    true,
                    false);

            // Log into this account
            this.loginTask = new LoginTask();
            this.loginTask.listener = this;
            // The result arrives in onLoginComplete through the listener set just above.
            this.loginTask.login(selectedAccount);
        }
    }

    @Override
    public void onLoginComplete(boolean success, LoginTask task) {

        // Kill the progress dialog
        this.progressDialog.dismiss();

        // lockPending keeps the pause into ServerActivity from locking the app on return. The
        // local path in onAccountSelected does not set it.
        if (success) {
            System.out.println("Login succeeded");
            AppState.getInstance().lockPending = true;

            // Create a network change filter and set up a network receiver
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Drops the receiver from an earlier login before creating one for the newly selected
            // account.
            if (this.connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }

            AppState.getInstance().remoteUrl = selectedAccount.get("server");
            AppState.getInstance().activeDevice = this.selectedAccount;
            AppState.getInstance().localLoggedIn = false;

            connectivityReceiver = new NetworkChangeReceiver(selectedAccount);
            registerReceiver(connectivityReceiver, filter);

            // Launch the new activity
            Intent intent = new Intent(getApplicationContext(), ServerActivity.class);
            intent.putExtras(new Bundle());
            startActivity(intent);
        } else {
            System.out.println("Login failed.");

            // Pop up an alert dialog
            AlertDialogFragment alertDialog = new AlertDialogFragment(Types.DialogMode.OK_MODE, null);
            alertDialog.message = this.getString(R.string.inv_account_msg);
            alertDialog.header = this.getString(R.string.error);
            // A non-empty error from the task replaces the default invalid-account text.
            if (!task.errorMessage.isEmpty()) {
                alertDialog.message = task.errorMessage;
            }

            FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.add(alertDialog, "alertfrag");
            // Allows state loss because the login result can arrive after the activity has saved
            // its state.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Stored for onKeyUp.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the three handled here fall through to the default handling.
        if (item.getItemId() == R.id.add_account_menu) {
            this.showAddAccountDialog(null);
            return true;
        } else {
            if (item.getItemId() == R.id.global_settings_menu) {
                showGlobalSettings();
                return true;
            } else {
                if (item.getItemId() == R.id.mediasync_settings_menu) {
                    showMediaSyncSettings();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Public entry to the same empty add-account dialog as the menu item.
     */
    public void addAccount() {
        this.showAddAccountDialog(null);
    }



    private void showGlobalSettings() {
        SettingsDialog globalSettingsFragment = new SettingsDialog();
        globalSettingsFragment.show(getFragmentManager(), "GlobalSettingsFragment");
    }

    private void showMediaSyncSettings() {
        SyncSettingsDialog mediaSyncSettingsFragment = new SyncSettingsDialog();
        mediaSyncSettingsFragment.show(getFragmentManager(), "SyncSettingsDialog");
    }

    /**
     * With null the dialog starts empty; onAccountRejected passes the rejected account's map back
     * in instead.
     */
    public void showAddAccountDialog(Types.Record record) {
        AddAccountDialog addAccountDialog = new AddAccountDialog(record);
        addAccountDialog.show(getFragmentManager(), "AddAccountDialogFragment");
    }

    /**
     * Reads the toggle state and logs it; nothing is stored here.
     */
    public void onMediaSyncToggleClicked(View view) {
        ToggleButton source = (ToggleButton)view;
        boolean on = source.isChecked();
        System.out.println("Toggle");
    }

    /**
     * The validator reports to onAccountValidated or onAccountRejected, and the account is only
     * saved in the first case.
     */
    @Override
    public void onAccountAdded(AccountInfo accountInfo) {

        // Validate the new account; it is saved once found valid
        this.accountValidator = new AccountValidator(accountInfo, this);
        this.accountValidator.startLogin();
    }

    /**
     * Index 0 is always the local device with an empty server, which is why onAccountSelected
     * treats position 0 as local mode.
     */
    public Types.RecordList loadAccounts() {

        Types.RecordList rv     = new Types.RecordList();
        Types.Record thisDevice = new Types.Record();
        thisDevice.put("account", "This Device");
        thisDevice.put("server", "");
        rv.add(thisDevice);

        SecurePreferences sharedPref    = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
        Map<String, String> keys        = sharedPref.getAll();

        if (keys.isEmpty() == false) {
            for (Map.Entry<String, String> entry : keys.entrySet()) {
                // The key test filters out the IS_LOCKED and LOCK_PATTERN entries in the same
                // store. For example, those two plus two account entries give a list of three, the
                // local device first.
                if (entry.getKey().contains("TALBEBEX_ACCOUNT_KEY_PREFIX_")) {
                    String contents     = entry.getValue();
                    AccountInfo account = new AccountInfo(contents);
                    rv.add(account.toMap());
                }
            }
        }
        return rv;
    }

    @Override
    public void onAccountValidated(AccountInfo accountInfo, AccountValidator accountValidator) {
        this.saveAccount(accountInfo);
        if (AppState.getInstance().layoutMode == Types.DeviceLayout.TABLET_LAYOUT) {
            AccountsFragment fragment = (AccountsFragment) getFragmentManager().findFragmentById(R.id.account_fragment_container);
            fragment.reloadAccounts();
        } else {
            AccountsFragment fragment = (AccountsFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
            fragment.reloadAccounts();
        }
    }

    @Override
    public void onAccountRejected(AccountInfo accountInfo, AccountValidator accountValidator) {
        System.out.println("Invalid Account");
        if (accountValidator.errorMessage != null) {
            AlertDialogFragment alertDialog = new AlertDialogFragment(Types.DialogMode.OK_MODE, this);
            alertDialog.message = accountValidator.errorMessage;
            alertDialog.header = "Error";
            alertDialog.show(getFragmentManager(), "alertfrag");
        } else {
            Toast.makeText(getApplicationContext(), "Invalid Account", Toast.LENGTH_SHORT).show();
            this.showAddAccountDialog(accountInfo.toMap());
        }
    }

    /**
     * Always returns true.
     */
    public boolean saveAccount(AccountInfo accountInfo) {
        SharedPreferences sharedPref = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));

        // The key is the prefix plus account and server run together. For example, account "user1"
        // on server "host:8080" gives "TALBEBEX_ACCOUNT_KEY_PREFIX_user1host:8080". Saving the same
        // pair again replaces the entry rather than adding a second one.
        String prefKey = "TALBEBEX_ACCOUNT_KEY_PREFIX_" + accountInfo.getAccount() + accountInfo.getServer();
        // The remove before the put drops any earlier entry for the same account and server before
        // the new data is written.
        if (sharedPref.contains(prefKey)) {
            sharedPref.edit().remove(prefKey).commit();
        }
        String serializedData = accountInfo.serialize();
        sharedPref.edit().putString(prefKey, serializedData).commit();
        return true;
    }

    /**
     * The argument must be account and server concatenated, the same form saveAccount builds.
     * Returns false and logs when no such entry exists.
     */
    public boolean removeAccount(String accountAndServer) {

        String key = "TALBEBEX_ACCOUNT_KEY_PREFIX_" + accountAndServer;
        SharedPreferences sharedPref = new SecurePreferences(this, getSharedPreferences("WEfewetg", MODE_PRIVATE));
        if (sharedPref.contains(key)) {
            sharedPref.edit().remove(key).commit();
            return true;
        } else {
            System.out.println("Could not find entry " + key);
            return false;
        }
    }

    /**
     * The fragment's selectedIndex points into the loadAccounts list. Index 0 gives the key "This
     * Device" plus an empty server, which is never stored, so removeAccount only logs it.
     */
    public void deleteSelectedAccount() {
        AccountsFragment afrag;
        if (AppState.getInstance().layoutMode == Types.DeviceLayout.TABLET_LAYOUT) {
            afrag = (AccountsFragment) getFragmentManager().findFragmentById(R.id.account_fragment_container);
        } else {
            afrag = (AccountsFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
        }
        Types.RecordList accountList = this.loadAccounts();
        Types.Record account = accountList.get(afrag.selectedIndex);
        // Same key form as saveAccount, without the prefix that removeAccount adds.
        String key = account.get("account") + account.get("server");
        System.out.println("Deleting " + key);

        this.removeAccount(key);
        // Reloads the list so the deleted entry disappears.
        afrag.reloadAccounts();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens global settings by triggering that menu item, which goes
        // through onOptionsItemSelected.
        if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_MENU)) {
            this.menu.performIdentifierAction(R.id.global_settings_menu, 0);
            System.out.println(" button pressed");
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void stopMediaSync() {
        if (AppState.getInstance().mediaSyncManager != null) {
            AppState.getInstance().mediaSyncManager.startSync();
        }
    }

    /**
     * The manager is created lazily and shared through AppState. runSync is called only when no
     * sync is running, so repeated resumes do not start a second run.
     */
    public void startMediaSync() {
        if (AppState.getInstance().mediaSyncManager == null) {
            AppState.getInstance().mediaSyncManager = new MediaSyncManager();
        }

        if (AppState.getInstance().mediaSyncManager.isSyncing() == false) {
            AppState.getInstance().mediaSyncManager.runSync();
        }
    }

    /**
     * Dispatches on the view's tag, so only views tagged with one of the two media sync tags do
     * anything. Both settings go into a plain SharedPreferences file as the strings "1" and "0",
     * not into the secure store.
     */
    @Override
    public void onClick(View source) {

        ToggleButton toggleButton = (ToggleButton)source;
        String passedTag = (String)source.getTag();
        System.out.println("View Tag = " + source.getTag());

        // The choice is saved before sync is started or stopped, so it holds even if that step
        // fails.
        if (passedTag.equalsIgnoreCase("MEDIA_SYNC_ENABLE_TAG")) {
            // We just started or stopped some sync, figure out which one
            String syncSelection = "0";
            if (toggleButton.isChecked()) {
                syncSelection = "1";
            }

            System.out.println("Setting Sync Enable to " + syncSelection);

            SharedPreferences sharedPref = AppState.getInstance().mainActivity.getSharedPreferences("Wexfgearq", MODE_PRIVATE);
            sharedPref.edit().putString("MEDIA_SYNC_ENABLED", syncSelection).commit();



            if (toggleButton.isChecked()) {
                System.out.println("Kicking off sync");
                startMediaSync();
            } else {
                System.out.println("Stop sync");
                stopMediaSync();
            }
        }

        // Only the setting is saved here; no sync is started or stopped.
        if (passedTag.equalsIgnoreCase("MEDIA_SYNC_WIFI_ONLY_TAG")) {

            SharedPreferences sharedPref    = AppState.getInstance().mainActivity.getSharedPreferences("Wexfgearq", MODE_PRIVATE);
            String syncWifiOnlySelection    = "0";
            if (toggleButton.isChecked()) {
                syncWifiOnlySelection = "1";
            }

            System.out.println("Setting Sync in Wifi to " + syncWifiOnlySelection);
            sharedPref.edit().putString("MEDIA_SYNC_WIFI_ONLY", syncWifiOnlySelection).commit();
        }
    }

    /**
     * Empty, so button presses in dialogs that report to this activity trigger nothing here; the
     * next three handlers are empty as well.
     */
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 matches requestStoragePermission. A refusal, or an empty result from a cancelled
        // request, sends the user to the app settings screen.
        if (requestCode == 2) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                openAppSettings();
            }
        }
    }

    /**
     * Requests only when the permission is missing; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        }
    }

    /**
     * The flag is set before leaving so onResume asks for the permission again on return.
     */
    private void openAppSettings() {
        returnedFromSettings = true;
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

}
