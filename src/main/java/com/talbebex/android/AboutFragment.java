/*
 * Builds the about screen from values held by the AppState singleton each time the fragment's view
 * is created, so reopening it shows the current state. As a BrowseHost it keeps only a title:
 * setTitle stores it and getName returns it, while the list, command, refresh and filter methods
 * return null, false or do nothing.
 */
package com.talbebex.android;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the active account, server version, whether a server update exists, the active URL, the
 * app version, and whether the connection is LAN or WAN. As an BrowseHost it only keeps a title.
 */
public class AboutFragment extends Fragment implements BrowseHost {

    /**
     * Stays null until setTitle is called; getName returns it unchanged.
     */
    private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is not attached to the container here (false), because the fragment framework
        // adds the returned view itself.
        View rootView = inflater.inflate(R.layout.about, container, false);

        // This Device has no account.
        if (AppState.getInstance().activeDevice != null)
            ((TextView) rootView.findViewById(R.id.account)).setText(AppState.getInstance().activeDevice
                    .get("account"));
        ((TextView) rootView.findViewById(R.id.serverversion)).setText(AppState.getInstance().appVersion);
        // needsUpdate is a string: null shows unknown, "0" in any case shows no, and any other
        // value shows yes.
        if (AppState.getInstance().needsUpdate != null) {
            if (AppState.getInstance().needsUpdate.equalsIgnoreCase("0")) {
                ((TextView) rootView.findViewById(R.id.serverupdateavailable))
                        .setText(R.string.no);
            } else {
                ((TextView) rootView.findViewById(R.id.serverupdateavailable))
                        .setText(R.string.yes);
            }
        } else {
            ((TextView) rootView.findViewById(R.id.serverupdateavailable))
                    .setText(R.string.unknown);
        }

        ((TextView) rootView.findViewById(R.id.url)).setText(AppState.getInstance().getActiveUrl());
        // Reads the version name of this app's own package. If the lookup fails, the field keeps
        // its layout text and the trace is printed.
        try {
            ((TextView) rootView.findViewById(R.id.appversion)).setText(getActivity()
                    .getPackageManager().getPackageInfo(getActivity().getPackageName(), 0)
                    .versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView) rootView.findViewById(R.id.connectedvia))
                .setText(AppState.getInstance().localLoggedIn ?
                        R.string.lan : R.string.wan);
        return rootView;
    }

    @Override
    public String getName() {
        return this.title;
    }

    /**
     * This screen has no item list, so callers get null here and from getListCommand and
     * getFileList.
     */
    @Override
    public View getItemListView() {
        return null;
    }

    @Override
    public String getListCommand() {
        return null;
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setFilter(String message) {

    }

    @Override
    public Types.RecordList getFileList() {
        return null;
    }

    @Override
    public boolean isScrolling() {
        return false;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;

    }

}
