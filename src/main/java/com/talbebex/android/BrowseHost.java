package com.talbebex.android;

import android.view.View;

/**
 * A destination for uploads that exposes its list command, file list, filter and view.
 */
public interface BrowseHost {
	Types.RecordList getFileList();

	void setFilter(String filter);

	void refresh();

	void setTitle(String title);

	String getListCommand();

	View getItemListView();

	boolean isScrolling();

	String getName();
}
