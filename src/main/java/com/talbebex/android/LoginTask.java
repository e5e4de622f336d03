/*
 * Drives a chain of asynchronous HTTP calls that logs an account in to a server and then reads its
 * system status, reporting the outcome once through LoginListener.onLoginComplete. login and
 * loginLocal post credentials and return at once; each reply arrives in onResponse, which picks
 * the next step by the request's tag: a secret-answer check when the server asks for one, then the
 * status request, then, if the status carries rmclevel, an RmcCommandProcessor session whose
 * result returns through onCommandsProcessed. The params record set by the entry methods is read
 * again by later steps, and request is replaced at each step, so one instance runs one chain at a
 * time.
 */
package com.talbebex.android;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.util.UUID;

//This manages the web calls needed to log in to the server and fetch its system status

public class LoginTask implements HttpRequestTask.ResponseListener, RmcCommandProcessor.CommandCallback
{

    /**
     * Request of the current step; each step replaces it and sets its tag, which onResponse uses
     * to route the reply.
     */
    HttpRequestTask request;
    /**
     * Account record from the last login, loginLocal or logout call; the secret-answer, status and
     * RMC steps read server, password and remoteans from it.
     */
    Types.Record params;
    /**
     * Created only when the status reply carries rmclevel; its outcome comes back through
     * onCommandsProcessed.
     */
    RmcCommandProcessor rmcSession = null;
    /**
     * Text for the listener when a step fails: an empty string when the failure is an exception,
     * otherwise the server's message or a resource string.
     */
    String errorMessage;
    /**
     * The status step is only requested when a listener is set, so a chain without one stops after
     * a successful login reply.
     */
    LoginListener listener;

    /**
     * Logs in against the LAN address in AppState instead of the account's server field. The
     * outcome always arrives through the listener; the returned true says nothing about success.
     */
    public boolean loginLocal(Types.Record accountInfo)
    {
        System.out.println("Logging in...");

        params = accountInfo;

        try
        {

            // Without a LAN address the login fails at once, synchronously, with an empty error
            // message.
            if(  AppState.getInstance().localUrl == null)
            {   errorMessage = "";
                if(listener != null)
                    listener.onLoginComplete(false,this);
                return true;
            }

            String loginUrl = AppState.getInstance().localUrl + "/core/loginprofile";
            boolean isAdmin = true;

            // An isadmin value of "0", in any letter case, selects the guest endpoint and its
            // fields; any other value logs in as a profile.
            if (accountInfo.get("isadmin").equalsIgnoreCase("0"))
            {
                loginUrl = AppState.getInstance().localUrl + "/core/loginguest";
                isAdmin = false;
            }

            request = new HttpRequestTask(loginUrl, Types.HttpMethod.POST, this);
            // This tag makes a successful reply also set AppState.localLoggedIn.
            request.tag = "LOCAL_LOGIN_COMMAND_TAG";


            if (isAdmin)
            {

                request.addPostParam("profile", Uri.encode(accountInfo.get("account")) );
                // Profiles send the SHA-1 hex digest of the password, while guests send the
                // URI-encoded password itself.
                request.addPostParam("password", AppUtils.sha1Hex(accountInfo.get("password")));
            }
            else
            {
                request.addPostParam("userid", Uri.encode(accountInfo.get("account")));
                request.addPostParam("password", Uri.encode(accountInfo.get("password")));
            }
            request.addPostParam("safemode", "0");
            request.addPostParam("autologin", "0");
            // execute only starts the request; the reply is handled later in onResponse.
            request.execute();
        }
        catch (Exception e)
        {
            // Any exception while building the request is reported as a failed login with an empty
            // message.
            System.out.println("Exception " + e.toString());
            errorMessage = "";
            if(listener != null)
                listener.onLoginComplete(false,this);
        }

        return true;
    }



    /**
     * Logs in against the account's own server URL. It differs from loginLocal in its tag, so
     * success does not mark a local login, and in the extra client fields a guest sends; it also
     * always returns true.
     */
    public boolean login(Types.Record accountInfo)
    {

        params = accountInfo;

        try
        {
            String loginUrl = accountInfo.get("server") + "/core/loginprofile";
            boolean isAdmin = true;

            if (accountInfo.get("isadmin").equalsIgnoreCase("0"))
            {
                loginUrl = accountInfo.get("server") + "/core/loginguest";
                isAdmin = false;
            }

            request = new HttpRequestTask(loginUrl, Types.HttpMethod.POST, this);
            request.tag = "LOGIN_COMMAND_TAG";

            if (isAdmin)
            {
                request.addPostParam("profile", Uri.encode(accountInfo.get("account")) );
                request.addPostParam("password", AppUtils.sha1Hex(accountInfo.get("password")));
            }

            else
            {
                request.addPostParam("userid", Uri.encode(accountInfo.get("account")));
                request.addPostParam("password", Uri.encode(accountInfo.get("password")));

                // add extra login params for guest login
                String deviceId = Settings.Secure.getString(AppState.getInstance().mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                // The client id is a UUID whose most significant half is the ANDROID_ID string's
                // hashCode, sign-extended, and whose low half is zero, so the same device id
                // always yields the same string; it is kept in AppState as well as posted.
                UUID uuid = new UUID(deviceId.hashCode(), 0L);
                AppState.getInstance().remoteClientId = uuid.toString();

                request.addPostParam("remote_client_id", AppState.getInstance().remoteClientId);
                request.addPostParam("remote_client_api_level", "2");
                request.addPostParam("remote_client_disp_name", "Android-" + Build.BRAND + "-" + Build.MODEL);
                request.addPostParam("remote_client_os_type", "Android");


                // getPackageInfo throws NameNotFoundException when the package is not found, which
                // lands in the catch below and fails the login.
                PackageInfo pInfo = AppState.getInstance().mainActivity.getPackageManager().getPackageInfo(AppState.getInstance().mainActivity.getPackageName(), 0);


                request.addPostParam("remote_client_app_version", pInfo.versionName );
                request.addPostParam("remote_client_os_version", "" + Build.VERSION.RELEASE);


            }

            request.addPostParam("safemode", "0");
            request.addPostParam("autologin", "0");

            request.execute();
        }
        catch (Exception e)
        {
            System.out.println("Exception " + e.toString());
            errorMessage = "";
            if(listener != null)
                listener.onLoginComplete(false,this);
        }

        return true;
    }


    /**
     * Ends the account's session on the LAN address, once requests have gone back to the remote
     * one.
     */
    public void logout(Types.Record accountInfo)
    {
        params = accountInfo;
        // No branch of onResponse matches this tag, so a successful logout calls no listener,
        // while a failed request reaches the generic failure branch and reports
        // onLoginComplete(false).
        request = new HttpRequestTask(AppState.getInstance().localUrl + "/core/logout", Types.HttpMethod.GET, this);
        request.tag = "LOGOUT_COMMAND_TAG";
        request.execute();
    }

    /**
     * Routes every reply of the chain by its tag. The three tag blocks are separate ifs, but a
     * request carries one tag, so at most one runs; a transport failure, whatever the tag, ends
     * the chain with the failed-contact message.
     */
    @Override
    public void onResponse(boolean success, HttpRequestTask response)
    {
        if (success)
        {

            if (response.tag.equalsIgnoreCase("LOCAL_LOGIN_COMMAND_TAG") || response.tag.equalsIgnoreCase("LOGIN_COMMAND_TAG"))
            {
                XmlResponseParser parser = new XmlResponseParser();
                Types.Record entry;
                Types.RecordList records;

                try
                {
                    // The body is parsed as XML for command elements and only the first record is
                    // used; any exception while parsing or reading that record is reported as a
                    // failure with an empty message.
                    ByteArrayInputStream bis = new ByteArrayInputStream(response.responseBuffer.toByteArray());
                    parser.parse(bis, "command");
                    records = parser.result;
                    entry = parser.result.get(0);

                        // A result of "1" means logged in, "2" means the profile must also answer
                        // a secret question whose text is in message, and anything else is a
                        // refusal whose message goes to the listener.
                        if(entry.get("result").equalsIgnoreCase("1"))
                        {
                            if(response.tag.equalsIgnoreCase("LOCAL_LOGIN_COMMAND_TAG"))
                                AppState.getInstance().localLoggedIn = true;

                            if(listener != null)
                                requestSystemStatus();
                        }

                        else if (entry.get("result").equalsIgnoreCase("2"))
                                {
                                    // A remoteans that is non-blank after trimming is sent at once
                                    // as the answer, with the question text from the reply; a
                                    // whitespace-only answer counts as none.
                                    if (params.get("remoteans").trim().length() > 0)
                                    {
                                            authenticateSecretAnswer(entry.get("message"));

                                    } else
                                        {


                                            System.out.println("Remote answer for question required : " + entry.get("message"));
                                            errorMessage = "Remote answer for question [" + entry.get("message") + "] needed!";

                                            if(listener != null)
                                                listener.onLoginComplete(false, this);




                                    }
                                }
                                else
                                    {

                                        errorMessage = entry.get("message");

                                        if(listener != null)
                                            listener.onLoginComplete(false, this);


                                        }

                     }
                catch (Exception e)
                {
                    System.out.println("LoginHandler: Unknown Response for Tag: " + response.tag + " Exception " + e.toString());
                    errorMessage = "";
                    if(listener != null)
                        listener.onLoginComplete(false, this);
                }

            }

            // Reply to the secret answer: "1" continues to the status step like a direct login,
            // any other result fails with a fixed message.
            if (response.tag.equalsIgnoreCase("AUTH_PROFILE_TAG"))
            {
                XmlResponseParser parser = new XmlResponseParser();
                Types.Record entry;
                Types.RecordList records;

                try
                {
                    ByteArrayInputStream bis = new ByteArrayInputStream(response.responseBuffer.toByteArray());
                    parser.parse(bis, "command");
                    records = parser.result;
                    entry = parser.result.get(0);


                        if(entry.get("result").equalsIgnoreCase("1"))
                        {

                            if (listener != null)
                                requestSystemStatus();
                        }
                        else
                            {
                                errorMessage = "Incorrect remote answer supplied!";
                                if(listener != null)
                                        listener.onLoginComplete(false, this);
                            }
                }
                catch (Exception e)
                {

                    System.out.println("Unknown Response. Exception " + e.toString());
                    errorMessage = "";
                    if(listener != null)
                        listener.onLoginComplete(false, this);
                }

            }


            // The status reply is parsed for status elements; its first record fills the indexing,
            // update and version fields in AppState before deciding whether an RMC session is
            // needed.
            if (response.tag.equalsIgnoreCase("GET_SYSTEM_STATUS_TAG"))
            {

                XmlResponseParser parser = new XmlResponseParser();
                Types.RecordList records;

                try
                {
                    ByteArrayInputStream bis = new ByteArrayInputStream(response.responseBuffer.toByteArray());
                    parser.parse(bis, "status");
                    records = parser.result;
                    Types.Record entry;

                    entry = records.get(0);

                    if (entry.get("indexingenabled") != null)
                    {
                        // Indexing counts as enabled only for the exact string "1"; the function
                        // level is parsed only when present, and a non-numeric value throws into
                        // the catch and fails the login.
                        AppState.getInstance().indexingEnabled = records.get(0).get("indexingenabled").equals("1");
                        if (entry.get("indexingfunctionlevel") != null)
                            AppState.getInstance().indexingFunctionLevel = Integer.parseInt(records.get(0).get("indexingfunctionlevel"));


                    } else
                        AppState.getInstance().indexingEnabled = false;

                    // needsupdate defaults to "0" when the status lacks it.
                    if(entry.get("needsupdate") != null)
                        AppState.getInstance().needsUpdate = records.get(0).get("needsupdate");
                    else
                        AppState.getInstance().needsUpdate = "0";

                    AppState.getInstance().appVersion = records.get(0).get("appversion");

                    // The presence of rmclevel, whatever its value, turns RMC on; login success is
                    // then decided in onCommandsProcessed instead of here.
                    if(entry.get("rmclevel") != null)
                        {
                            AppState.getInstance().rmcEnabled = true;

                            rmcSession = new RmcCommandProcessor(params, this);

                            rmcSession.sendCommandsRequest();

                        }
                    else
                            {
                                AppState.getInstance().rmcEnabled = false;
                                listener.onLoginComplete(true, this);
                            }


                } catch (Exception e)
                {
                    System.out.println("Unknown Response. Exception " + e.toString());
                    errorMessage = "";
                    if(listener != null)
                        listener.onLoginComplete(false, this);

                }
            }


        } else
            {
            System.out.println("Server connection failed");
            errorMessage = AppState.getInstance().mainActivity.getString(R.string.failed_contacting_server);

            if(listener != null)
                listener.onLoginComplete(false, this);
            }

    }

    /**
     * Asks the server named in params for its status; the reply comes back under
     * GET_SYSTEM_STATUS_TAG.
     */
    void requestSystemStatus() {
        String commandUrl = params.get("server") + "/core/getsystemstatus";

        request = new HttpRequestTask(commandUrl, Types.HttpMethod.GET, this);
        request.tag = "GET_SYSTEM_STATUS_TAG";
        request.execute();
    }

    /**
     * Posts the hashed password together with the question text and the account's remoteans
     * answer, both URI-encoded; the reply is handled under AUTH_PROFILE_TAG.
     */
    public void authenticateSecretAnswer(String question)
    {
        try
        {
            String loginUrl = params.get("server") + "/core/authenticateprofile";
            request = new HttpRequestTask(loginUrl, Types.HttpMethod.POST, this);


                request.tag = "AUTH_PROFILE_TAG";
                request.addPostParam("password", AppUtils.sha1Hex(params.get("password")));
                request.addPostParam("secretqn", Uri.encode(question));
                request.addPostParam("secretans", Uri.encode(params.get("remoteans")));


                request.execute();
        } catch (Exception e)
        {
            System.out.println("Exception " + e.toString());
        }
    }

    /**
     * Last step when RMC is on: a blocked result fails the login with the rmc_block string,
     * otherwise it succeeds. When blocked and no listener is set, errorMessage is left as it was.
     */
    @Override
    public void onCommandsProcessed(boolean isBlocked)
    {
        if (!isBlocked)
        {

            if(listener != null)
                    listener.onLoginComplete(true, this);

        }
        else    {
                         if(listener != null)
                         {
                                errorMessage = AppState.getInstance().mainActivity.getString(R.string.rmc_block);
                                listener.onLoginComplete(false, this);
                         }

            }

    }

    /**
     * success is true only once the status step, and RMC when enabled, has passed; on false the
     * task's errorMessage holds any text to show.
     */
    public interface LoginListener
    {
        void onLoginComplete( boolean success, LoginTask loginTask );
    }

}
