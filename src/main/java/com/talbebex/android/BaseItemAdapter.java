package com.talbebex.android;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.talbebex.android.Types.Record;

import java.util.List;

/**
 * Adapter for entries that can load thumbnails of the visible rows.
 */
public abstract class BaseItemAdapter extends ArrayAdapter<Record> {
  public BaseItemAdapter(Context context, int resource, List<Record> objects) {
    super(context, resource, objects);
  }

    /**
     * Loads thumbnails for the rows currently visible in the host's list view.
     */
    abstract void loadVisibleThumbnails();
}
