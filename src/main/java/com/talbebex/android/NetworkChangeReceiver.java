/*
 * Checks, on each connectivity change, whether the server can be reached on the local network. On
 * Wi-Fi it sends a GET to the account's server URL. Because redirects are not followed, a 302
 * reply's Location, with "/ui/core/index.html" removed, becomes the local URL, and a LoginTask
 * logs in there. AppState.localLoggedIn is set true only when that login succeeds, and set false
 * for mobile data, no network, a reply other than 302 or an empty local URL.
 */
package com.talbebex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver implements LoginTask.LoginListener, HttpRequestTask.ResponseListener {
    private HttpRequestTask connector;
    private Types.Record account;
    private LoginTask localLoginTask;
    String localUrl;

    public NetworkChangeReceiver(Types.Record account) {
        this.account = account;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                requestServerInfo();
            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                System.out.println("Phone network Connected");
                AppState.getInstance().localLoggedIn = false;
            } else {
                System.out.println("No network available");
                AppState.getInstance().localLoggedIn = false;
            }
        } else {
            AppState.getInstance().localLoggedIn = false;
        }
    }

    public void requestServerInfo() {
        // Each call starts a new task, and the reply arrives in onResponse on the UI thread.
        connector = new HttpRequestTask(account.get("server"), Types.HttpMethod.GET, this);
        connector.execute();
    }

    @Override
    public void onResponse(boolean status, HttpRequestTask requestor) {
        try {
            localUrl = "";
            System.out.println("Network receiver: RC=" + requestor.responseCode);
            if (requestor.responseCode == 302) {
                localUrl = requestor.redirectLocation.replace("/ui/core/index.html", "");
                System.out.println("Local URL=" + localUrl);

                if (localUrl.length() > 0) {
                    AppState.getInstance().localUrl = localUrl;
                    localLoginTask = new LoginTask();
                    localLoginTask.listener = this;
                    localLoginTask.loginLocal(account);
                } else {
                    System.out.println("Not in local LAN");
                    AppState.getInstance().localLoggedIn = false;
                }
            } else {
                AppState.getInstance().localLoggedIn = false;
            }
        } catch (Exception e) {
            System.out.println("Exception " + e.toString());
        }
    }

    @Override
    public void onLoginComplete(boolean status, LoginTask loginTask) {
        // A failed login changes nothing, so localLoggedIn keeps its previous value.
        if (status == true) {
            System.out.println("Local Login succeeded");
            AppState.getInstance().localUrl = localUrl;
            AppState.getInstance().localLoggedIn = true;
        }
    }
}
