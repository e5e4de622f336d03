/*
 * Shows a header, a hinted text field with optional starting text, and two buttons with
 * caller-supplied labels. Pressing the positive button with text stores it in input and calls
 * listener.onTextEntered; empty text only shows a toast. The labels and texts go into the saved
 * state, and after recreation onCreateDialog reads them back and takes the activity as listener
 * when it implements TextInputListener.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Asks for one line of text. On accept, the entry is written to input, where listener
 * reads it.
 */
public class TextInputDialog extends DialogFragment {
    String positiveLabel;
    String negativeLabel;
    String headerText;
    String hint;
    String initialText;
    String input;
    /**
     * Set in onCreateDialog; the positive button reads the typed text from it when pressed.
     */
    EditText inputField;
    TextInputListener listener;

    /**
     * Used by the system to recreate a shown dialog: onCreateDialog takes the texts back from the
     * saved state and the listener from the activity.
     */
    public TextInputDialog() {
        super();
    }

    /**
     * initialText must not be null, because onCreateDialog calls isEmpty on it; pass an empty
     * string for a blank field.
     */
    public TextInputDialog(TextInputListener listener, String headerText,
                           String hint, String initialText,
                           String positiveLabel, String negativeLabel) {
        super();

        this.listener = listener;
        this.headerText = headerText;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.hint = hint;
        this.initialText = initialText;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            headerText = savedInstanceState.getString("headerText");
            hint = savedInstanceState.getString("hint");
            initialText = savedInstanceState.getString("initialText");
            positiveLabel = savedInstanceState.getString("positiveLabel");
            negativeLabel = savedInstanceState.getString("negativeLabel");
            // Only an activity that implements TextInputListener becomes the listener here, since
            // the listener given to the constructor is not saved.
            if (getActivity() instanceof TextInputListener)
                listener = (TextInputListener) getActivity();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.dialog_generic_text_input, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        builder.setView(layout)
                // Add action buttons
                .setPositiveButton(positiveLabel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Empty input shows a toast through serverActivity and calls no listener;
                        // the press closes the dialog either way, as AlertDialog buttons do.
                        if(inputField.getText().toString().isEmpty()){
                            Toast.makeText(AppState.getInstance().serverActivity, "Invalid input", Toast.LENGTH_SHORT).show();
                        }else{
                            input = inputField.getText().toString();
                            listener.onTextEntered(TextInputDialog.this);
                        }
                    }
                })
                .setNegativeButton(negativeLabel, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling does not notify the listener, so callers learn of an entry
                        // only through onTextEntered.
                        TextInputDialog.this.getDialog().cancel();
                    }
                });

        ((TextView)layout.findViewById(R.id.generic_alert_text_header)).setText(headerText);

        inputField = (EditText)layout.findViewById(R.id.generic_alert_text);

        inputField.setHint(hint);

        // Starting text is shown with the cursor at its end, e.g. notes.txt of length 9 puts the
        // cursor at 9.
        if (!initialText.isEmpty()) {
            inputField.setText(initialText);
            inputField.setSelection(initialText.length());
        }

        return builder.create();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreateDialog; the typed input and the listener are not
        // saved here.
        outState.putString("headerText", headerText);
        outState.putString("hint", hint);
        outState.putString("initialText", initialText);
        outState.putString("positiveLabel", positiveLabel);
        outState.putString("negativeLabel", negativeLabel);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public static interface TextInputListener {
        public void onTextEntered(TextInputDialog dialog);
    }

}
