/*
 * Shows the settings list in a dialog and acts on taps: it opens the app lock screen, offers to
 * change the downloads folder, or opens web pages for the policy, terms and help rows. The
 * downloads row opens an AlertDialogFragment with this dialog as listener; its change button
 * starts DirectoryChooserActivity for a result, and onActivityResult stores the chosen folder in
 * shared preferences.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SettingsDialog extends DialogFragment implements AdapterView.OnItemClickListener, AlertDialogFragment.GenericDialogListener {
    ListView listView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.global_settings, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SettingsDialog.this.getDialog().cancel();
            }
        });
        // Set the settings list click listener


        this.listView = (ListView) view.findViewById(R.id.settings_list_view);
        // The list is kept in a field because its adapter is attached in onActivityCreated, which
        // runs after onCreateDialog has built the view.
        this.listView.setOnItemClickListener(this);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        SettingsAdapter adapter = new SettingsAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


        // Needs a MainActivity as host; positions 2 and 3 fall through every branch and do
        // nothing.
        if (position == 0) {
            ((MainActivity) getActivity()).showAlert();
            getDialog().cancel();
        }
        if (position == 1) {
            // This dialog stays open beneath the alert, which shows the current downloads folder;
            // only its change button leads on, through onChange.
            AlertDialogFragment dialog = new AlertDialogFragment(Types.DialogMode.OK_CHANGE_MODE, this);
            dialog.message = AppUtils.getDownloadsFolder(getActivity());
            dialog.header = "Downloads Folder";
            dialog.show(getActivity().getFragmentManager(), "alertfrag");
        }

        else if (position == 4) {
            // Each link row opens its page with ACTION_VIEW, leaving the choice of app to the
            // system.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.vendor.example/privacy/"));
            startActivity(intent);
        }

        else if (position == 5) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.vendor.example/tos/"));
            startActivity(intent);
        }
        else if (position == 6) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.vendor.example/support/display/docs/Android"));
            startActivity(intent);
        }

    }



    @Override
    public void onChange(DialogFragment dialog) {
        Intent intent = new Intent(AppState.getInstance().mainActivity, DirectoryChooserActivity.class);
        // Request code 4 ties this call to the check in onActivityResult; the intent's context is
        // AppState's mainActivity, so that must be set.
        startActivityForResult(intent, 4);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any other request or result code leaves the stored folder unchanged; commit writes the
        // preference before returning.
        if (requestCode == 4 && resultCode == Activity.RESULT_FIRST_USER ){
            String selectedDirPath = data.getStringExtra("selected_dir");
            SharedPreferences prefs = AppState.getInstance().mainActivity.getSharedPreferences("Wexfgearq", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("GLOBAL_DOWNLOADS_FOLDER", selectedDirPath).commit();

        }
    }


    @Override
    public void  onOk(DialogFragment dialog) {
    }

    @Override
    public void  onCancel(DialogFragment dialog) {

    }

    @Override
    public void onDefault(DialogFragment dialog) {
        //nothing to do
    }


}
