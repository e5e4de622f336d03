package com.talbebex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Lets the user pick one of items, shown by their "name", in a spinner. OK hands the dialog to
 * listener, which reads the choice from spinner (a position in items) and tells the dialogs apart
 * by getTag().
 */
public class BitrateDialog extends DialogFragment {
	OptionsListener listener;
	Types.RecordList items;
	int selected;
	String title;
	String okLabel;
	String cancelLabel;
	Spinner spinner;

	public BitrateDialog(OptionsListener listener, Types.RecordList items, int selected,
			String title, String okLabel, String cancelLabel) {
		super();
		this.listener = listener;
		this.items = items;
		this.selected = selected;
		this.title = title;
		this.okLabel = okLabel;
		this.cancelLabel = cancelLabel;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return buildDialog().create();
	}

	/**
	 * The title, the spinner and the OK and cancel buttons; subclasses add to it.
	 */
	AlertDialog.Builder buildDialog() {
		ArrayList<String> names = new ArrayList<String>();
		for (Types.Record item : items)
			names.add(item.get("name"));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner = new Spinner(getActivity());
		spinner.setAdapter(adapter);
		if (selected >= 0 && selected < names.size())
			spinner.setSelection(selected);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setView(spinner)
				.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// An empty list has nothing selected, so there is no choice to report.
						if (listener != null && spinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION)
							listener.onChoiceSelected(BitrateDialog.this);
					}
				})
				.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BitrateDialog.this.getDialog().cancel();
					}
				});
		return builder;
	}

	public static interface OptionsListener {
		public void onChoiceSelected(BitrateDialog dialog);
	}
}
