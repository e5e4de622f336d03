package com.talbebex.android;

import android.view.View;

/**
 * A destination for uploads that exposes its path, file list, status text and view.
 */
public interface BrowseHost {
	Types.RecordList getFileList();

	void setStatus(String status);

	void refresh();

	void setTitle(String title);

	String getPath();

	View getItemListView();

	boolean isScrolling();

	String getName();
}
