/*
 * Validates a server account through a chain of asynchronous steps, each started only after the
 * previous one answers: an authentication-info request, a login through LoginTask, a plugin
 * launch-list request, then a system-status request. All HTTP responses arrive in onResponse,
 * which tells the steps apart by the tag set on each HttpRequestTask, while the login result
 * arrives in onLoginComplete. Results gathered along the way (webshare level, explorer presence,
 * server compatibility, OS key) are kept in fields and combined in the last step. The outcome
 * reaches the AccountCallback as onAccountValidated or onAccountRejected; failures shown in an
 * alert report rejection only once its OK button is pressed.
 */
package com.talbebex.android;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;

import com.talbebex.android.Types.DialogMode;
import com.talbebex.android.Types.HttpMethod;
import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;
import com.talbebex.android.Types.WebshareLevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The callback given to the constructor is cast to Context for every progress dialog and string
 * lookup, so it must be a Context such as an Activity, or a ClassCastException follows.
 */
public class AccountValidator implements LoginTask.LoginListener,HttpRequestTask.ResponseListener,AlertDialogFragment.GenericDialogListener  {

    AccountInfo         serverConfig;
    AccountCallback     callback;
    /**
     * Each step shows a new indeterminate, non-cancelable progress dialog here, and onResponse
     * dismisses it before handling any response, which relies on only one request being
     * outstanding at a time.
     */
    private ProgressDialog progressDialog;
    HttpRequestTask     networkRequest;
    LoginTask           accountRequest;
    /**
     * True only when the plugin list holds an explorer entry and some webshare level; the final
     * status step requires it.
     */
    boolean             pluginsOk;
    /**
     * Starts at NO_WEBSHARE and is raised by the plugin list; WEBSHAREPRO wins over WEBSHARE
     * whatever order the entries arrive in.
     */
    WebshareLevel       webShareState;
    boolean             explorerFound;
    /**
     * Set from the status response: true only when its apilevel is 1 or more.
     */
    boolean             serverCompatible;
    /**
     * Holds the old-server message when the status response shows an incompatible server.
     */
    String              errorMessage;
    /**
     * Filled from the status response's OS value and copied into the account config only on
     * success.
     */
    String              osKey;
    String              profileName;

    public AccountValidator(AccountInfo config, AccountCallback listener)
    {
        this.serverConfig = config;
        this.callback = listener;
        pluginsOk = false;
        webShareState = WebshareLevel.NO_WEBSHARE;
        explorerFound = false;
        osKey="";
    }

    public interface AccountCallback
    {
        public void onAccountValidated(AccountInfo info,AccountValidator validator);
        public void onAccountRejected(AccountInfo info,AccountValidator validator);
    }


    /**
     * First step: asks for the server's authentication info before any login; the reply is handled
     * under GET_AUTH_INFO_TAG in onResponse.
     */
    public void startLogin()
    {
       progressDialog = ProgressDialog.show((Context)AccountValidator.this.callback, "", ((Context)AccountValidator.this.callback).getString(R.string.preparing_msg), true, false);
       String urlAuthInfo = serverConfig.getServer() + "/core/getauthenticationinfo";
       // The tag must match the string compared in onResponse, otherwise a successful reply falls
       // through every branch and no callback is made.
       networkRequest = new HttpRequestTask(urlAuthInfo, HttpMethod.GET,this);
       networkRequest.tag = "GET_AUTH_INFO_TAG";
       networkRequest.execute();

    }

    /**
     * Second step, run from onResponse after the admin flag has been set on the config; LoginTask
     * reports back through onLoginComplete because this object is its listener.
     */
    public void validateAccount()
    {
        accountRequest = new LoginTask();
        accountRequest.listener = this;
        accountRequest.login(this.serverConfig.toMap());

    }

    /**
     * On success the plugin check follows; on failure an alert is shown and rejection is reported
     * only when its OK is pressed, through onOk.
     */
    @Override
    public void onLoginComplete(boolean success, LoginTask loginTask) {
        if(success)
        {
            checkPluginList();
        }
        else
        {
            System.out.println("Failed login with account");

            AlertDialogFragment dialogFragment;
            dialogFragment = new AlertDialogFragment(DialogMode.OK_MODE,this);
            dialogFragment.message = ((Context)this.callback).getString(R.string.inv_account_msg);
            dialogFragment.header = ((Context)this.callback).getString(R.string.inv_account_hdr);
            // A non-empty error from LoginTask replaces the generic invalid-account text and uses
            // the login-failure header; an empty one keeps the generic pair.
            if(!loginTask.errorMessage.isEmpty())
            {
                dialogFragment.message = loginTask.errorMessage;
                dialogFragment.header = ((Context)this.callback).getString(R.string.login_failure);
            }


            dialogFragment.show(AppState.getInstance().mainActivity.getFragmentManager(),"alertfrag");
        }
    }

    /**
     * Third step: fetches the server's plugin launch list, handled under
     * GET_PLUGIN_LAUNCHLIST_TAG.
     */
    void checkPluginList()
    {
        progressDialog = ProgressDialog.show((Context)AccountValidator.this.callback, "", ((Context)AccountValidator.this.callback).getString(R.string.checking_config), true, false);
        String pluginLaunchListURL = serverConfig.getServer() + "/core/getpluginlaunchlist";
        networkRequest = new HttpRequestTask(pluginLaunchListURL, HttpMethod.GET,this);
        networkRequest.tag = "GET_PLUGIN_LAUNCHLIST_TAG";
        networkRequest.execute();

    }

    /**
     * Dismisses the current progress dialog first, then on success dispatches by tag to the
     * auth-info, plugin-list or system-status handling; a failed request of any step shows a
     * network-error alert instead.
     */
    @Override
    public void onResponse(boolean success, HttpRequestTask sender) {
        String tag = sender.tag;
        progressDialog.dismiss();
        if(success)
        {
            if(tag.equalsIgnoreCase("GET_AUTH_INFO_TAG"))
            {
                XmlResponseParser parser = new XmlResponseParser();
                try {
                    System.out.println(sender.responseBuffer.toString());

                    InputStream is = new ByteArrayInputStream(sender.responseBuffer.toByteArray());
                    parser.parse(is,"info");
                    // Only the first "info" record is read; an empty result or a missing profile
                    // value throws and ends in rejection through the catch below.
                    Record authRecord = parser.result.get(0);

                    String username = authRecord.get("profile");
                    // The account is marked admin ("1") when the server's profile equals the
                    // configured account name ignoring case, e.g. profile "Admin" with account
                    // "admin" gives "1"; any other name gives "0".
                    if(username.equalsIgnoreCase(serverConfig.getAccount()))
                    {
                       serverConfig.setIsAdmin("1");
                    }
                    else
                    {
                       serverConfig.setIsAdmin("0");
                    }

                    // A local value, separate from the osKey field that the status step fills
                    // later.
                    String osKey = authRecord.get("OS");
                    // A server reporting OS "TALBEBEX_CLOUD" is always treated as non-admin,
                    // overriding the profile match above.
                    if(osKey!=null && osKey.equalsIgnoreCase("TALBEBEX_CLOUD"))
                    {
                        System.out.println("Forcing guest login for filecloud server");
                        serverConfig.setIsAdmin("0");
                    }

                    validateAccount();

                }catch (Exception e)
                {
                    System.out.println("AccountValidator: onNetworkCallComplete: Tag= "+tag+": Exception "+e.toString());
                    this.callback.onAccountRejected(this.serverConfig,this);
                }

            }
            else if(tag.equalsIgnoreCase("GET_PLUGIN_LAUNCHLIST_TAG"))
            {

                   XmlResponseParser parser = new XmlResponseParser();
                    try {

                        InputStream is = new ByteArrayInputStream(sender.responseBuffer.toByteArray());
                        parser.parse(is,"plugin");
                        RecordList xmls = parser.result;
                        // Entry names are compared ignoring case; an entry without a name
                        // attribute throws and lands in the catch below.
                        for(int i=0;i<xmls.size();i++)
                        {
                            // Plain webshare only raises the level from NO_WEBSHARE, so it never
                            // lowers a WEBSHAREPRO found earlier; e.g. entries websharepro then
                            // webshare still leave WEBSHAREPRO.
                            if(xmls.get(i).get("name").equalsIgnoreCase("webshare") && webShareState == WebshareLevel.NO_WEBSHARE) {
                                webShareState = WebshareLevel.WEBSHARE;
                            }
                            if(xmls.get(i).get("name").equalsIgnoreCase("websharepro"))
                            {
                                webShareState = WebshareLevel.WEBSHAREPRO;
                            }

                            if(xmls.get(i).get("name").equalsIgnoreCase("explorer"))
                            {
                                explorerFound = true;
                            }
                        }

                        // Both explorer and a webshare level are required; e.g. explorer with no
                        // webshare entry gives false and the invalid-account alert instead of the
                        // status step.
                        if(explorerFound==false || webShareState == WebshareLevel.NO_WEBSHARE)
                            pluginsOk = false;
                        else
                            pluginsOk = true;

                        if(pluginsOk == true)
                        {
                            checkSystemStatus();
                        }
                        else
                        {
                            System.out.println("Failed login with account");

                            AlertDialogFragment dialogFragment;
                            dialogFragment = new AlertDialogFragment(DialogMode.OK_MODE,this);
                            dialogFragment.message = ((Context)this.callback).getString(R.string.inv_account_msg);
                            dialogFragment.header = ((Context)this.callback).getString(R.string.inv_account_hdr);
                            dialogFragment.show(AppState.getInstance().mainActivity.getFragmentManager(),"alertfrag");
                            System.out.println("Missing Plugins (Explorer, Webshare or WebsharePro)!");

                        }

                    } catch (Exception e) {
                        System.out.println("AccountValidator: onNetworkCallComplete: Tag= "+tag+": Exception "+e.toString());

                    }


            }
            if(tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG"))
            {
                XmlResponseParser parser = new XmlResponseParser();
                try {
                    InputStream is = new ByteArrayInputStream(sender.responseBuffer.toByteArray());
                    parser.parse(is,"status");
                    RecordList xmls = parser.result;

                    // A missing apilevel counts as an old server just like a value below 1; a
                    // non-numeric value throws and is rejected in the catch.
                    if(xmls.get(0).get("apilevel")!=null) {
                        if (Integer.parseInt(xmls.get(0).get("apilevel")) >= 1) {
                            serverCompatible = true;
                        } else {
                            serverCompatible = false;
                            this.errorMessage = ((Context) AccountValidator.this.callback).getString(R.string.old_server);
                        }
                    }
                    else
                    {
                        serverCompatible = false;
                        this.errorMessage = ((Context) AccountValidator.this.callback).getString(R.string.old_server);
                    }
                    // These read the first status record; indexingEnabled becomes true only for
                    // the text "true" in any case, and false when the value is missing.
                    this.osKey = xmls.get(0).get("OS");
                    this.profileName = xmls.get(0).get("displayname");
                    AppState.getInstance().indexingEnabled = Boolean.valueOf(xmls.get(0).get("indexingenabled"));
                    System.out.println("OS Key = "+osKey+" Current Logged in Profile = "+ profileName);
                    // Both flags must hold for validation; the OS key is written into the config
                    // only on this path.
                    if(serverCompatible && pluginsOk)
                    {

                        this.serverConfig.setOs(osKey);
                        this.callback.onAccountValidated(this.serverConfig,this);

                    }
                    else
                    {
                        System.out.println("Invalid account");
                        this.callback.onAccountRejected(this.serverConfig,this);

                    }
                } catch (Exception e) {
                    System.out.println("AccountValidator: onNetworkCallComplete: Tag= "+tag+": Exception "+e.toString());
                    this.callback.onAccountRejected(this.serverConfig,this);
                }
            }


        }
        else
        {
            // Any failed request ends here whatever its tag; the rejection itself is sent from
            // onOk when the user confirms.
            System.out.println("Failed Network call");
            AlertDialogFragment dialogFragment;
            dialogFragment = new AlertDialogFragment(DialogMode.OK_MODE,this);
            dialogFragment.message = ((Context)this.callback).getString(R.string.failed_network_msg);
            dialogFragment.header = ((Context)this.callback).getString(R.string.error);
            dialogFragment.show(AppState.getInstance().mainActivity.getFragmentManager(),"alertfrag");
        }

    }

    void checkSystemStatus()
    {
        progressDialog = ProgressDialog.show((Context)AccountValidator.this.callback, "", ((Context)AccountValidator.this.callback).getString(R.string.checking_config), true, false);
        String systemStatusUrl = serverConfig.getServer() + "/core/getsystemstatus";
        networkRequest = new HttpRequestTask(systemStatusUrl, HttpMethod.GET,this);
        networkRequest.tag = "GET_SYSTEM_STATUS_TAG";
        networkRequest.execute();

    }

    @Override
    public void onDefault(DialogFragment dialog) {

    }

    /**
     * Every alert this class shows uses OK mode, and confirming it is what reports rejection to
     * the callback.
     */
    @Override
    public void onOk(DialogFragment dialog) {
        this.callback.onAccountRejected(this.serverConfig,this);
    }

    @Override
    public void onCancel(DialogFragment dialog) {

    }

    @Override
    public void onChange(DialogFragment dialog) {

    }
}
