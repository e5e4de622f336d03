/*
 * Shows the list level at the top of the server activity's path stack as a grid and hands taps
 * back to the hosting activity. loadItems reads the stack depth, top path and browse mode, then
 * either starts an ItemLoader that reports to onComplete or rebuilds a GridAdapter from the
 * previous loader's files. onComplete installs the new adapter, or an empty one plus an error
 * dialog, and then asks the activity to refresh. A scroll listener flips the public scrolling
 * flag, which GridAdapter reads to skip thumbnail loads, and rebinds the cells when scrolling
 * stops.
 */
package com.talbebex.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Toast;

import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;

import java.util.Collections;

public class BrowseFragment extends BaseFragment implements BrowseHost,ItemLoader.FileListCallback {
    private GridAdapter adapter;
    private ItemOpenListener listener;
    /**
     * Written by the scroll listener and read by GridAdapter through a cast of its host to
     * BrowseFragment; while true, cells are bound without starting thumbnail loads.
     */
    public boolean scrolling=false;
    /**
     * Latest loader; its files list backs the adapter and the click lookups, and loadItems(false)
     * reuses it, so a load from the server must have happened before.
     */
    public ItemLoader loader;
    /**
     * Set on every loadItems call; GridAdapter compares it with "entry", "playlist" and
     * "favoritelist" to decide how to draw each cell.
     */
    String listCommand;
    private String titleText;
    /**
     * False until the first onActivityCreated that reaches the load; after that, a recreated view
     * reuses the loader's files instead of fetching again.
     */
    private boolean loaded;

    @Override
    public void onComplete(boolean success,ItemLoader loader) {

        if(success){

            // A successful load with no file list returns here, so neither a new adapter nor the
            // activity refresh happens.
            if(loader.files==null)return;

            // The reversal is in place, so loader.files itself is reversed and click positions
            // index the reversed order too.
            if(AppState.getInstance().serverActivity.currentView== Types.BrowseMode.PHOTOS) {
                Collections.reverse(loader.files);
            }
            adapter = new GridAdapter(AppState.getInstance().serverActivity, loader.files ,this);
            setAdapter(adapter);
        }
        else{
            // On failure the grid gets an empty list, so the previous adapter's cells are not left
            // on screen under the error dialog.
            AlertDialogFragment alert=  new AlertDialogFragment(Types.DialogMode.OK_MODE, null);
            alert.message=AppState.getInstance().serverActivity.getString(R.string.failed_contacting_server);
            alert.header =AppState.getInstance().serverActivity.getString(R.string.error);
            alert.show(super.getFragmentManager(), "alertfrag");

            RecordList files = new RecordList();
            adapter = new GridAdapter(AppState.getInstance().serverActivity, files, this);
            setAdapter(adapter);
        }

        AppState.getInstance().serverActivity.refreshView();
    }


    @Override
    public View getItemListView() {
        // This host reports no list view and never scrolling; GridAdapter reads the scrolling
        // field instead.
        return null;
    }

    @Override
    public boolean isScrolling() {
        return false;
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When the fragment is restored from saved state, neither the scroll listener nor a load
        // is set up here.
        if (savedInstanceState != null)
            return;

        AbsListView.OnScrollListener listener=new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Going idle rebinds the visible cells; getView then runs with scrolling false and
                // starts the thumbnail loads skipped during the fling.
                if(scrollState==SCROLL_STATE_IDLE){
                    scrolling=false;
                    if(adapter!=null)
                        adapter.notifyDataSetChanged();
                }
                else{
                    scrolling=true;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }

        };



        gridView.setOnScrollListener(listener);

        // A second pass here means the view was recreated, so the files from the earlier loader
        // are shown again without a network call.
        if(loaded){
            loadItems(false);
        }
        else {
            loadItems(true);
            loaded = true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void loadItems(boolean fromServer){

        // index is the depth in the path stack, 0 at the root; a stack of size 2 gives 1. Together
        // with the browse mode it selects the list command name kept in listCommand.
        int index= AppState.getInstance().serverActivity.getCurrentStack().size()-1;
        Types.BrowseMode loadmode= AppState.getInstance().serverActivity.currentView;
        String path= AppState.getInstance().serverActivity.getCurrentStack().peek();
        listCommand=AppUtils.getListCommandName(loadmode, index);

        if(fromServer){
            loader = new ItemLoader(loadmode, index);
            loader.callback = this;
            loader.listFiles(path);
        }
        else{
            // Needs a loader from an earlier server load; loader.files becomes the adapter's list.
            adapter = new GridAdapter(getActivity(), loader.files ,this);
            setAdapter(adapter);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement ItemOpenListener; otherwise attachment fails with a
            // ClassCastException that carries the activity's name.
            listener = (ItemOpenListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onRightViewRowSelected ");
        }
    }

    @Override
    public void onGridItemClick(GridView g, View v, int position, long id) {
        // The position indexes loader.files directly, which GridAdapter's filter rewrites through
        // ArrayAdapter, so it follows the rows on screen.
        Record item =loader.files.get(position);
        listener.onGridItemSelected(item, position);
    }

    @Override
    public boolean onGridItemLongClick(GridView g, View v, int position, long id) {
        Record item =loader.files.get(position);
        String path=item.get("path");
        // A long press only shows the record's path in a toast and reports the event handled.
        android.widget.Toast.makeText( getActivity(), path, android.widget.Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public void refresh(){
        android.widget.Toast.makeText( getActivity(), R.string.refreshing, android.widget.Toast.LENGTH_SHORT).show();
        // Always fetches from the server again, replacing the loader.
        loadItems(true);
    }

    @Override
    public RecordList getFileList(){
        return loader.files;
    }

    @Override
    public String getListCommand() {
        return listCommand;
    }

    @Override
    public void setFilter(String filter) {
        if(adapter!=null){
            // The text becomes the lowercased filter string for the grid.
            adapter.getFilter().filter(filter.toLowerCase());
        }
    }

    @Override
    public String getName() {
        return titleText;
    }

    @Override
    public void setTitle(String title) {
        titleText=title;
    }

    /**
     * Interface used to communicate back to main activity
     */
    public interface ItemOpenListener {
        public void onGridItemSelected(Types.Record item, int position);
    }
}
