package com.talbebex.android;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The sections menu behind the content. Its rows are numbered as
 * ServerActivity.onLeftRowSelected handles them: 0 files, 1 music, 2 photos, 3 videos, 4 player,
 * 5 recent, 6 favorites, 7 logout, 8 about, 9 upload status.
 */
public class LeftMenuFragment extends ListFragment {

	/**
	 * Implemented by the activity that holds this menu.
	 */
	public interface OnRowSelectedListener {
		public void onLeftRowSelected(int position);
	}

	private OnRowSelectedListener listener;
	// selectRow may come before the list exists; the row is then highlighted once it does.
	private int selectedRow = -1;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnRowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onLeftRowSelected");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.left_menu_rows)));
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		if (selectedRow >= 0)
			getListView().setItemChecked(selectedRow, true);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		selectedRow = position;
		listener.onLeftRowSelected(position);
	}

	/**
	 * Highlights the given row.
	 */
	public void selectRow(int row) {
		selectedRow = row;
		if (getView() != null)
			getListView().setItemChecked(row, true);
	}
}
