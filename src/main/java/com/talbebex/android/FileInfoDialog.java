package com.talbebex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Shows one file or folder record: its name as the title, then its path, type, size and
 * modification date, each line only when the record has a value for it.
 */
public class FileInfoDialog extends DialogFragment {
	Types.Record entry;

	public FileInfoDialog(Types.Record entry) {
		super();
		this.entry = entry;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		boolean isDir = "dir".equalsIgnoreCase(entry.get("type"));
		String type;
		if (isDir)
			type = getString(R.string.fileinfo_folder);
		else if (entry.get("ext") != null && !entry.get("ext").isEmpty())
			type = entry.get("ext").toUpperCase();
		else
			type = getString(R.string.fileinfo_file);

		StringBuilder details = new StringBuilder();
		addLine(details, R.string.fileinfo_path, entry.get("path"));
		addLine(details, R.string.fileinfo_type, type);
		// A folder's size is not its contents' size, so it is left out.
		if (!isDir)
			addLine(details, R.string.fileinfo_size, entry.get("size"));
		addLine(details, R.string.fileinfo_modified, entry.get("modified"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(entry.get("name"))
				.setMessage(details.toString())
				.setPositiveButton(R.string.ok, null);
		return builder.create();
	}

	private void addLine(StringBuilder details, int labelId, String value) {
		if (value == null || value.isEmpty())
			return;
		if (details.length() > 0)
			details.append('\n');
		details.append(getString(labelId)).append(": ").append(value);
	}
}
