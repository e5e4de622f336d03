/*
 * Builds the dialog used to add or edit an account, with fields for server URL, account name,
 * password and a remote answer. When opened with an existing record it prefills name and server.
 * Click and focus listeners put a URL scheme into an empty server field and derive a default
 * account name from the server host. The sign-in button collects all four fields into a Record and
 * wraps it in AccountInfo. It hands that to the host activity, which must implement
 * AccountAddedListener; the same callback serves both add and edit.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talbebex.android.Types.Record;

import java.util.StringTokenizer;

public class AddAccountDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * The entered account details are passed to the host. */
    public interface AccountAddedListener {
        void onAccountAdded(AccountInfo info);
    }

    // Use this instance of the interface to deliver action events
    AccountAddedListener listener;
    /**
     * Null when adding a new account; the record to prefill when editing.
     */
    Record account;

    /**
     * No-argument form opens an empty form for a new account.
     */
    public AddAccountDialog() {


    }


    public AddAccountDialog(Record account) {
        this.account = account;

    }

    // Override the Fragment.onAttach() method to instantiate the listener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (AccountAddedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_add_account, null);

        final EditText serverInput = (EditText)view.findViewById(R.id.server_url);
        final EditText accountInput = (EditText)view.findViewById(R.id.account);
        EditText passwordInput = (EditText)view.findViewById(R.id.password);
        EditText remoteAnswerInput = (EditText)view.findViewById(R.id.remote_answer);

        AppUtils.applyRobotoFont(getActivity(), serverInput, true);
        AppUtils.applyRobotoFont(getActivity(), accountInput, true);
        AppUtils.applyRobotoFont(getActivity(), passwordInput, true);
        AppUtils.applyRobotoFont(getActivity(), remoteAnswerInput, true);

        //autofill in case of edit account
        if(account != null) {
            accountInput.setText(account.get("account"));
            serverInput.setText(account.get("server"));
        }

        serverInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(serverInput.getText().toString().length() == 0) {
                    serverInput.setText("http://");
                    serverInput.setSelection(serverInput.getText().length());
                }
            }
        });
        serverInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs on both gaining and losing focus, since hasFocus is not checked, so leaving
                // the field empty also fills in the scheme.
                if(((EditText)view).getText().toString().length() == 0) {
                    serverInput.setText("http://");
                    serverInput.setSelection(serverInput.getText().length());
                }
            }
        });
        // derive a default account name from the server host
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(accountInput.getText().toString().length() == 0) {
                    String serverURL = serverInput.getText().toString();
                    if(serverURL.length() > 0) {
                        if(serverURL.contains("http://")) {
                            String subStr = serverURL.substring("http://".length());
                            String hostName = extractHostName(subStr).toString();
                            // A "www" first label is skipped as a name. A two- or four-part host
                            // yields "" from extractHostName, which leaves the field empty.
                            if(!hostName.equalsIgnoreCase("www"))
                                accountInput.setText(hostName, TextView.BufferType.EDITABLE);
                        }
                        if(serverURL.contains("https://")) {
                            String subStr = serverURL.substring("https://".length());
                            String hostName = extractHostName(subStr).toString();
                            if(!hostName.equalsIgnoreCase("www"))
                                accountInput.setText(hostName, TextView.BufferType.EDITABLE);
                        }
                    }
                }
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // The same derivation runs when the password field gains or loses focus, so a name
                // is filled even if the user skips the account field.
                if(accountInput.getText().toString().length() == 0) {
                    String serverURL = serverInput.getText().toString();
                    if(serverURL.length() > 0) {
                        if(serverURL.contains("http://")) {
                            String subStr = serverURL.substring("http://".length());
                            String hostName = extractHostName(subStr).toString();
                            if(!hostName.equalsIgnoreCase("www"))
                                accountInput.setText(hostName, TextView.BufferType.EDITABLE);
                        }
                        if(serverURL.contains("https://")) {
                            String subStr = serverURL.substring("https://".length());
                            String hostName = extractHostName(subStr).toString();
                            if(!hostName.equalsIgnoreCase("www"))
                                accountInput.setText(hostName, TextView.BufferType.EDITABLE);
                        }
                    }
                }
            }
        });
        remoteAnswerInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Repeated for the remote answer field, covering a user who moves straight from
                // the server field to this one.
                if(accountInput.getText().toString().length() == 0) {
                    String serverURL = serverInput.getText().toString();
                    if(serverURL.length() > 0) {
                        if(serverURL.contains("http://")) {
                            String subStr = serverURL.substring("http://".length());
                            String hostName = extractHostName(subStr).toString();
                            if(!hostName.equalsIgnoreCase("www"))
                                accountInput.setText(hostName, TextView.BufferType.EDITABLE);
                        }
                        if(serverURL.contains("https://")) {
                            String subStr = serverURL.substring("https://".length());
                            String hostName = extractHostName(subStr).toString();
                            if(!hostName.equalsIgnoreCase("www"))
                                accountInput.setText(hostName, TextView.BufferType.EDITABLE);
                        }
                    }
                }
            }
        });

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        AlertDialog myDialog = (AlertDialog)dialog;
                        // Fields are looked up again on the dialog rather than taken from the
                        // locals above; both refer to the views of the one inflated layout.
                        EditText accountText = (EditText)myDialog.findViewById(R.id.account);
                        EditText serverText = (EditText)myDialog.findViewById(R.id.server_url);
                        EditText passwordText = (EditText)myDialog.findViewById(R.id.password);
                        EditText remoteAnswerText = (EditText)myDialog.findViewById(R.id.remote_answer);
                        // The keys "account" and "server" match those read from the record when
                        // prefilling an edit; "password" and "remoteans" are only produced here.
                        Record map = new Record();
                        map.put("account", accountText.getText().toString());
                        map.put("server", serverText.getText().toString());
                        map.put("password", passwordText.getText().toString());
                        map.put("remoteans", remoteAnswerText.getText().toString());
                        AccountInfo accountInfo = new AccountInfo(map);
                        // Edits and new accounts go through the same callback; nothing passed here
                        // tells the host which one it is.
                        listener.onAccountAdded(accountInfo);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog; the listener is not called.
                        AddAccountDialog.this.getDialog().cancel();
                    }
                })
                .setNeutralButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Opens an external help page in a browser.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/mobilestart"));
                        startActivity(browserIntent);
                    }
                });


        return builder.create();
    }

    // returns the first label of a three-part host name, otherwise empty
    protected CharSequence extractHostName(String s) {
        // Example: "a.b.c" gives three tokens and returns "a", while "b.c" or "a.b.c.d" return "".
        // StringTokenizer skips empty tokens, so "a..b.c" also counts as three.
        StringTokenizer token = new StringTokenizer(s, ".");
        if(token.countTokens() == 3)
            return token.nextToken();
        else
            return "";
    }
}
