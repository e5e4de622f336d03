/*
 * Shows a modal message with a header and a set of buttons chosen by a dialog mode, and reports
 * button presses to a GenericDialogListener. Callers create the fragment with a mode and listener,
 * assign header and message, then call show. onCreateDialog reads those fields when it builds the
 * dialog, so they must be set before it is shown. Mode, header and message are written to the
 * saved state and read back at the top of onCreateDialog, so a recreated dialog shows the same
 * text and buttons while its listener is null and presses go unreported.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class AlertDialogFragment extends DialogFragment {
    /**
     * message and header are package-visible and are assigned directly by callers after
     * construction, not passed to a constructor.
     */
    String message;
    String header;
    /**
     * Selects the buttons in onCreateDialog; any value other than the three multi-button modes,
     * including null, gives a single OK button.
     */
    Types.DialogMode mode;
    GenericDialogListener listener;


    /**
     * Used by the system to recreate a shown dialog: mode, header and message come back from the
     * saved state, the listener stays null.
     */
    public AlertDialogFragment()
    {
        super();
    }

    /**
     * Defaults to OK and Cancel buttons.
     */
    public AlertDialogFragment(GenericDialogListener listener)
    {
        super();
        this.mode = Types.DialogMode.OK_CANCEL_MODE;
        this.listener = listener;
    }

    public AlertDialogFragment(Types.DialogMode mode, GenericDialogListener listener)
    {
        super();
        this.mode = mode;
        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A non-null bundle means the system is recreating the fragment through the default
        // constructor, which left these fields null, so they are taken from what
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            this.mode = (Types.DialogMode) savedInstanceState.getSerializable("mode");
            this.header = savedInstanceState.getString("header");
            this.message = savedInstanceState.getString("message");
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.generic_dialog, null);

        // A null header falls back to the generic alert title resource.
        if (this.header != null)
            ((TextView) view.findViewById(R.id.alert_header)).setText(this.header);
        else
            ((TextView) view.findViewById(R.id.alert_header)).setText(R.string.alert);

        ((TextView) view.findViewById(R.id.alert_message)).setText(this.message);


        // In every mode the positive button reports onOk; the modes differ only in the other
        // buttons.
        if (this.mode == Types.DialogMode.OK_CANCEL_MODE) {
            builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null )
                        listener.onOk(AlertDialogFragment.this);
                }
            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The dialog is cancelled first and the listener hears onCancel
                            // afterwards; each listener null check lets presses on a recreated
                            // dialog pass silently.
                            AlertDialogFragment.this.getDialog().cancel();
                            if (listener != null )
                                listener.onCancel(AlertDialogFragment.this);

                        }
                    });
        }
        else if (this.mode == Types.DialogMode.OK_CHANGE_MODE) {
            builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null )
                                listener.onOk(AlertDialogFragment.this);
                        }
                    })
                    .setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Closing this dialog before onChange lets the listener open another
                            // screen, as SettingsDialog.onChange does, without this alert staying
                            // on top.
                            AlertDialogFragment.this.getDialog().cancel();
                            if (listener != null )
                                listener.onChange(AlertDialogFragment.this);

                        }
                    });
        }

        else if (this.mode == Types.DialogMode.OK_CHANGE_DEFAULT_MODE) {
            builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null )
                                listener.onOk(AlertDialogFragment.this);
                        }
                    })
                    .setNeutralButton(R.string.def, new DialogInterface.OnClickListener() {
                        // Unlike the negative button, the neutral button does not cancel the
                        // dialog itself before notifying.
                        public void onClick(DialogInterface dialog, int id) {
                            if (listener != null )
                                listener.onDefault(AlertDialogFragment.this);
                        }
                    })
                    .setNegativeButton(R.string.change, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            AlertDialogFragment.this.getDialog().cancel();
                            if (listener != null )
                                listener.onChange(AlertDialogFragment.this);

                        }
                    });
        }

        else {
            // Reached for OK_MODE and for a null mode, e.g. a fragment from the default
            // constructor with no saved state.
            builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (listener != null )
                        listener.onOk(AlertDialogFragment.this);
                }
            });

        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Enum constants are Serializable, so the mode is read back with a cast in onCreateDialog;
        // these keys must match the ones read there.
        outState.putSerializable("mode", this.mode);
        outState.putString("header", this.header);
        outState.putString("message", this.message);
    }

    @Override
    public void onStart() {
        super.onStart();
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * Every implementer supplies all four callbacks, even for buttons its mode never shows; each
     * receives this fragment as the argument.
     */
    public static interface GenericDialogListener {
        public void  onOk(DialogFragment dialog);
        public void  onCancel(DialogFragment dialog);
        public void  onChange(DialogFragment dialog);
        public void  onDefault(DialogFragment dialog);

    }
}
