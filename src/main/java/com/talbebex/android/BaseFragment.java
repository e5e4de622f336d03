package com.talbebex.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Grid counterpart of ListFragment. Its view is one GridView, whose taps and long presses go to
 * onGridItemClick and onGridItemLongClick. An adapter set while there is no view is kept and
 * applied when the view is created.
 */
public class BaseFragment extends Fragment {
    protected GridView gridView;
    private ListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = (GridView) inflater.inflate(R.layout.helper_b_grid, container, false);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onGridItemClick((GridView) parent, view, position, id);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return onGridItemLongClick((GridView) parent, view, position, id);
            }
        });
        if (adapter != null)
            gridView.setAdapter(adapter);
        return gridView;
    }

    @Override
    public void onDestroyView() {
        gridView = null;
        super.onDestroyView();
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (gridView != null)
            gridView.setAdapter(adapter);
    }

    /**
     * Called when a grid item is tapped.
     */
    public void onGridItemClick(GridView g, View v, int position, long id) {
    }

    /**
     * Called when a grid item is long pressed. Returns true when the press is consumed.
     */
    public boolean onGridItemLongClick(GridView g, View v, int position, long id) {
        return false;
    }
}
