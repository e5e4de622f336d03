/*
 * Lists the items at the current position of the server activity's browse stack and turns taps
 * into selection changes or navigation. reloadList derives the list command and depth from that
 * stack and either starts an ItemLoader, whose result comes back through onComplete, or rebuilds
 * the adapter from the last loader's files. Each adapter is a FileItemAdapter, or a
 * ListItemAdapter in queueMode, and reads the list command and scrolling flag back from this
 * fragment as its BrowseHost. Selections are kept in AppState's selectedFiles, in step with the
 * row checkboxes. Taps that are not selection toggles go to the attached activity's
 * ItemSelectionListener.
 */
package com.talbebex.android;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.talbebex.android.Types.Action;
import com.talbebex.android.Types.BrowseMode;
import com.talbebex.android.Types.DialogMode;
import com.talbebex.android.Types.Mode;
import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;

/**
 * Shows server entries, or a media queue through ListItemAdapter in queueMode. It is also the
 * BrowseHost that adapters query for the current path and scroll state.
 */
public class FileListFragment extends ListFragment implements AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener, BrowseHost, ItemLoader.FileListCallback {
	
	/**
	 * The attached activity must implement this; onAttach throws if it does not.
	 */
	public interface ItemSelectionListener {
        public void onItemSelected(Record item, int index);
	}
    public boolean queueMode = false;
    /**
     * The first onActivityCreated fetches from the server. Later ones rebuild from the existing
     * loader's files without a request.
     */
    private boolean initialLoadDone;
    /**
     * The latest loader. Its files back the adapter and getFileList, and reloadList(false) reads
     * it without a null check.
     */
    private ItemLoader loader;
    private ItemSelectionListener listener;
    /**
     * Read by the adapters and by onListItemClick to decide the row style and click behaviour.
     * Upload mode always uses "entry".
     */
    public String listCommand;
    /**
     * True while the list is in any scroll state other than idle. The adapters use it to hold back
     * thumbnail loads.
     */
    public boolean scrolling = false;
    private String titleText;

    private BaseItemAdapter adapter;
	
	public FileListFragment() {
		queueMode = false;
	}
	
	public FileListFragment(boolean queueMode){
		this.queueMode = queueMode;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onDestroy() {
        // Detaching the callback keeps a response that arrives after destruction from calling
        // onComplete on this fragment.
        if (loader != null) {
            loader.callback = null;
        }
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
	public void onStart(){
		super.onStart();
		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setFastScrollEnabled(true);
		listView.setOnScrollListener(this);
		listView.setOnItemLongClickListener(this);
	}

    public void reloadList(boolean refreshFromServer) {
        if ( AppState.getInstance().listMode != Mode.UPLOAD ) {
            // The stack holds one entry at the root, so the root is depth 0.
            int depth = AppState.getInstance().serverActivity.getCurrentStack().size() - 1;
            BrowseMode browseMode = AppState.getInstance().serverActivity.currentView;

            listCommand =  AppUtils.getListCommandName(browseMode, depth);

            if ( refreshFromServer ) {
                String projectPath = AppState.getInstance().serverActivity.getCurrentStack().peek();
                loader = new ItemLoader(browseMode, depth);
                loader.callback = FileListFragment.this;
                // When a search is active, a queue-mode fetch sends the URI-encoded search text in
                // place of the current path.
                if ( queueMode && AppState.getInstance().searchActive) {
                    projectPath = Uri.encode(AppState.getInstance().searchFilter);
                }
                loader.listFiles(projectPath);
            }
            else {
                // Rebuilds only from data already loaded; if the loader has no files, the current
                // adapter stays as it is.
                if (loader.files != null) {
                    if ( queueMode ) {
                        adapter = new ListItemAdapter(getActivity(), buildItemList(), FileListFragment.this);
                    }
                    else {
                        adapter = new FileItemAdapter(getActivity(), loader.files, FileListFragment.this);
                    }
                    setListAdapter(adapter);
                }
            }
        } else { // upload mode
            // Upload mode always fetches anew and forces the "entry" command, whatever the browse
            // mode.
            int depth = AppState.getInstance().serverActivity.getCurrentStack().size() - 1;
            String projectPath = AppState.getInstance().serverActivity.getCurrentStack().peek();
            listCommand =  "entry";
            BrowseMode browseMode = AppState.getInstance().serverActivity.currentView;
            System.out.println("RightViewFragment : Loading file list for path: " + projectPath);

            loader = new ItemLoader( browseMode, depth );
            loader.callback = FileListFragment.this;
            loader.listFiles(projectPath);
        }
    }

    private RecordList buildItemList() {

        BrowseMode browseMode = AppState.getInstance().serverActivity.currentView;
        int depth = AppState.getInstance().serverActivity.getCurrentStack().size() - 1;

        // Working on a clone keeps the inserted row out of loader.files, which getFileList still
        // returns unchanged.
        RecordList itemList = (RecordList) loader.files.clone();

        // prepend recently added item for Playlist level one.
        if (browseMode == BrowseMode.MUSIC_PLAYLIST && depth == 0) {
            Record recentlyAddedRecord = new Record();
            recentlyAddedRecord.put("name", AppState.getInstance().serverActivity.getString(R.string.recently_added));
            recentlyAddedRecord.put("type", "AUTO_PLAYLIST_TYPE_RECENTLY_ADDED");
            itemList.add(0, recentlyAddedRecord);
        }
        return itemList;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (ItemSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onRightViewRowSelected ");
        }
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        Record targetItem;
        // The record is taken from the adapter's current list, so after filtering the position
        // maps into the filtered records.
        if ( queueMode)
        {
            ListItemAdapter adapter = (ListItemAdapter) l.getAdapter();
            targetItem = adapter.items.get(position);
        }
        else
        {
            FileItemAdapter adapter = (FileItemAdapter) l.getAdapter();
            targetItem = adapter.itemList.get(position);
        }

        // Entries list
        if(listCommand == "entry") 
        {
        	// If item is file
        	if(!targetItem.get("type").equalsIgnoreCase("dir")) 
        	{			 
        		// If in edit or upload mode, toggle file selection and return
        		if((AppState.getInstance().listMode == Mode.EDIT || AppState.getInstance().listMode == Mode.UPLOAD)
        				&& AppState.getInstance().serverActivity.currentView == BrowseMode.FILES)
        		{
        			// A file in EDIT or UPLOAD mode within the FILES view is toggled. The checkbox
        			// state decides add or remove, matching what getView draws from selectedFiles.
        			CheckBox cb = (CheckBox)v.findViewById(R.id.item_checkbox);
        			if(!cb.isChecked())
        			{
        				cb.setChecked(true);
        				AppState.getInstance().selectedFiles.add(targetItem);
        			}
        			else
        			{	  
        				cb.setChecked(false);
        				AppState.getInstance().selectedFiles.remove(targetItem);
        			}
        			return;
        		}				 
        		
        		 // If add to playlist is pending for a song, toggle its selection
        		if(AppState.getInstance().loadMode == Action.ADD_PLAYLIST && "SONG".equalsIgnoreCase(targetItem.get("type")))
        		{
        			// While an add-to-playlist action is pending, a song row toggles its selection
        			// in the same way instead of being opened.
        			CheckBox cb = (CheckBox)v.findViewById(R.id.item_checkbox);
        			if(!cb.isChecked())
        			{
        				cb.setChecked(true);
        				AppState.getInstance().selectedFiles.add(targetItem);
        			}
        			else
        			{	  
        				cb.setChecked(false);
        				AppState.getInstance().selectedFiles.remove(targetItem);
        			}
        			return;
        		}
        	} 
        	else if(AppState.getInstance().listMode == Mode.EDIT) 
        	{
        		// A folder is selected only in EDIT mode; outside it the tap falls through to the
        		// listener, which opens the folder.
        		CheckBox cb = (CheckBox)v.findViewById(R.id.item_checkbox);
        		if(!cb.isChecked())
        		{
        			cb.setChecked(true);
        			AppState.getInstance().selectedFiles.add(targetItem);
        		}
        		else
        		{	  
        			cb.setChecked(false);
        			AppState.getInstance().selectedFiles.remove(targetItem);
        		}
        		return;
        	}
        }
	
		// Reached for non-entry lists and for every tap not consumed as a selection toggle above.
		listener.onItemSelected(targetItem, position);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
		super.onActivityCreated(savedInstanceState);

		// A restored fragment does no load here.
		if (savedInstanceState != null) {
            return;
		}
		
		if(initialLoadDone) reloadList(false);
		else 
        {
			reloadList(true);
			initialLoadDone = true;
		}
    }

	@Override
	public void onComplete(boolean success, ItemLoader loader) {
		// A successful load with null files changes nothing: no adapter is set and the activity
		// view is not refreshed.
		if (success && loader.files == null) return;
		
		if (success) {
            if (queueMode) {
                if (loader.files.size() == 0) {
                    // The toast text is the no-match message followed directly by the search term.
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_match_msg) +  AppState.getInstance().searchFilter, Toast.LENGTH_SHORT).show();
                }
                adapter = new ListItemAdapter(getActivity(), buildItemList(), FileListFragment.this);
			}
			else {
				adapter = new FileItemAdapter(getActivity(), loader.files, FileListFragment.this);
			}
			setListAdapter(adapter);
		}
		else {
			AlertDialogFragment message  = new AlertDialogFragment(DialogMode.OK_MODE, null);
			message.message = getResources().getString(R.string.failed_contacting_server);
			message.header = getResources().getString(R.string.error);

			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(message, "alertfrag");
			// commitAllowingStateLoss lets the error dialog be added even after the activity has
			// saved its state.
			ft.commitAllowingStateLoss();

            // An empty adapter replaces the old one, so the entries from the previous location are
            // no longer shown after a failure.
            RecordList emptyItemList = new RecordList();
            if(queueMode)adapter = new ListItemAdapter(getActivity(), emptyItemList, FileListFragment.this);
            else adapter = new FileItemAdapter(getActivity(), emptyItemList, FileListFragment.this);
			setListAdapter(adapter);
		}
        // Runs after both the success and the failure path.
        AppState.getInstance().serverActivity.refreshView();
	}

	@Override
	public void refresh() 
	{
		Toast.makeText(AppState.getInstance().serverActivity, R.string.refreshing, Toast.LENGTH_SHORT).show();
		reloadList(true);
	}

	@Override
	public RecordList getFileList() 
	{
		return loader.files;
	}

	@Override
	public String getListCommand() {
		return listCommand;
	}

	@Override
	public void setFilter(String searchTerm) {
		if(adapter != null ) {
		  // If no load has finished yet the adapter is null and the search term is ignored.
		  adapter.getFilter().filter(searchTerm.toLowerCase());
		}
	}

	@Override
	public View getItemListView() 
	{
		return getListView();
	}

	@Override
	public boolean isScrolling() { return scrolling; }

	@Override
	public String getName() {
		return titleText;
	}

	@Override
	public void setTitle(String title) {
		 titleText = title;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
		{
			// The flag is cleared before loading, because ThumbnailCallback drops results while
			// scrolling is true.
			scrolling = false;
			adapter.loadVisibleThumbnails();
		}
		else scrolling = true; 
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) 
	{
		Record item = (Record) adapterView.getItemAtPosition(index);
		
		if(queueMode) 
		{
			 // Deeper than the root, a long press queues the single item. At the root it shows the
			 // field that names the category for the current browse mode.
			 if(AppState.getInstance().serverActivity.getCurrentStack().size() > 1) 
			 {
		   	   RecordList records = new RecordList();
		   	   records.add(item);
		   	   AppState.getInstance().serverActivity.enqueueSongs(records);
		       Toast.makeText(getActivity(), R.string.queued, Toast.LENGTH_LONG).show();
		       }
			 else
			 {
				 BrowseMode mode = AppState.getInstance().serverActivity.currentView;
				 String name = item.get("name");
			     if(mode == BrowseMode.MUSIC_ALBUM) name = item.get("album");
			     else if(mode == BrowseMode.MUSIC_ARTIST) name = item.get("artist");
			     else if(mode == BrowseMode.MUSIC_GENRE) name = item.get("genre");
			     Toast.makeText(getActivity(), name, Toast.LENGTH_LONG).show();
			 }
		}
		else
		{
			Toast.makeText(getActivity(), item.get("path"), Toast.LENGTH_LONG).show();
		}
		
		// Returning true consumes the long press, so onListItemClick does not also fire.
		return true;
	}
}
