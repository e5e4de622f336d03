/*
 * Runs the main browsing screen for a chosen device or the local storage. A sliding left menu
 * picks a section (files, music, videos, photos, recent, favorites, player, about) and the right
 * container gets a list or grid fragment for it. Each section keeps a stack of strings, either a
 * folder path or a query fragment, and its fragment loads the top one. Item clicks push onto the
 * stack, back pops it, and the stacks are saved in the instance bundle. Menu items and dialogs
 * start HttpRequestTask calls labelled with a tag, and onResponse routes each result by that tag.
 * Lock checks, the remote-command poll and transfers depend on AppState flags set in onPause and
 * read in onResume.
 */
package com.talbebex.android;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.talbebex.android.Types.Action;
import com.talbebex.android.Types.BrowseMode;
import com.talbebex.android.Types.DeviceLayout;
import com.talbebex.android.Types.DialogMode;
import com.talbebex.android.Types.HttpMethod;
import com.talbebex.android.Types.Mode;
import com.talbebex.android.Types.Record;
import com.talbebex.android.Types.RecordList;
import com.talbebex.android.Types.WebshareLevel;
import com.talbebex.android.TransferManager.TransferItem;
import com.talbebex.android.TransferManager.TransferType;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URLConnection;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The listener interfaces let fragments, dialogs, the account validator, the remote-command
 * processor and HTTP tasks report back here. Dialog callbacks tell their sources apart by the
 * fragment tag given when the dialog was shown.
 */
public class ServerActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity
implements SearchView.OnQueryTextListener,TabHost.OnTabChangeListener, HttpRequestTask.ResponseListener, BrowseFragment.ItemOpenListener,
FileListFragment.ItemSelectionListener,RmcCommandProcessor.CommandCallback,
AccountValidator.AccountCallback,AlertDialogFragment.GenericDialogListener,BitrateDialog.OptionsListener,
TextInputDialog.TextInputListener, ConfirmDialog.ConfirmListener, LeftMenuFragment.OnRowSelectedListener{

	/**
	 * Chooses between FileListFragment (list) and BrowseFragment (grid) for files, recent and
	 * favorites. Edit and upload modes switch a grid back to list before they start.
	 */
	private enum ViewMode
	{
		LIST_VIEW,
		GRID_VIEW
	}
	
	/**
	 * Set by onCreateOptionsMenu for files, recent, favorites and the player. refreshViewModeIcon,
	 * updateSongsMenu and onKeyUp use it later to change items without rebuilding the menu.
	 */
	private Menu menu;
	/**
	 * Fragments are cached per section and mode. getCurrentFragment returns the cached one and
	 * creates it if needed, while getFragmentForView replaces the field with a new instance so the
	 * container reloads from the stack's new top.
	 */
	private BrowseHost filesListFragment;
	private BrowseHost filesGridFragment;
	/**
	 * The files stack starts as [""], where "" is the root. handleItemClick pushes each opened
	 * folder's path, so the size is the depth plus one and size 1 means the root.
	 */
	private Stack<String> fileStack;

	private BrowseHost recentListFragment;
	private BrowseHost recentGridFragment;
	private Stack<String> recentStack;

	private BrowseHost favoritesListFragment;
	private BrowseHost favoritesGridFragment;
	private Stack<String> favoritesStack;

	private BrowseHost playlistListFragment;
	private BrowseHost albumListFragment;	
	private BrowseHost songsListFragment;
	private BrowseHost artistListFragment;
	private BrowseHost genreListFragment;

	private BrowseHost playlistGridFragment;
	private BrowseHost albumGridFragment;	
	private BrowseHost songsGridFragment;
	private BrowseHost artistGridFragment;
	private BrowseHost genreGridFragment;
	
	private BrowseHost videosRecentFragment;
	private BrowseHost videosByNameFragment;
	private BrowseHost videosByDateFragment;
	
	private BrowseHost aboutFragment;

	/**
	 * Music stacks start empty. selectMusicTab pushes the root marker ("", "album", "splitsongs",
	 * "artist" or "genre") on the first visit, and handleItemClick pushes query fragments such as
	 * "album&filtervalue=..." above it.
	 */
	private Stack<String> playlistPathStack;
	private Stack<String> albumPathStack;
	private Stack<String> songsPathStack;
	private Stack<String> artistPathStack;
	private Stack<String> genrePathStack;
	
	/**
	 * Video stacks also start empty. selectVideoTab gives them "recent", "bydate" or "byname", or
	 * "" in local mode.
	 */
	private Stack<String> videosRecentPathStack;
	private Stack<String> videosByNamePathStack;
	private Stack<String> videosByDatePathStack;
	
	/**
	 * Photos start at "", and a chosen month pushes its yearmonthtaken value.
	 */
	private BrowseHost photosFragment;
	private Stack<String> photosPathStack;

	private Stack<String> unusedPathStack;
	//Upload
	private Stack<String> uploadPathStack;
	
	/**
	 * Shown by openFile and downloadFile while a file is fetched. onResponse dismisses it whether
	 * the download succeeded or failed.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The record an action works on across an asynchronous step. The open, download, rename and
	 * favorite calls set it, and onResponse, onTextEntered and onChoiceSelected read it when the
	 * server or the dialog answers.
	 */
	private Record selectedItem;
		
	private ViewMode viewMode;
	/**
	 * Set in showMainView; every fragment replace targets this container.
	 */
	private int rightFragmentContainerId;

	/**
	 * Holds only the most recent request, and a new call overwrites it. Responses are therefore
	 * told apart by task.tag, not by this field.
	 */
	private HttpRequestTask networkCall;
	

	
	/**
	 * A single player instance per activity. It is created in onCreate, swapped into the right
	 * container for left-menu row 4 and stopped in onDestroy, so playback goes on while other
	 * sections are shown.
	 */
	public MusicPlayerFragment playerFragment;

	//Left column Fragment
	LeftMenuFragment leftFragment;

	//Tab Views
	View musicTabsContainer;
	View videoTabsContainer;

	/**
	 * Decides which stack, fragment and menu apply. onSaveInstanceState saves it as its ordinal.
	 */
	public BrowseMode currentView;
	/**
	 * Remembered tab views. Selecting the music or video row again reopens the tab last chosen
	 * through selectMusicTab or selectVideoTab.
	 */
	public BrowseMode lastMusicView;
	public BrowseMode lastVideoView;

	/**
	 * Guards the one-time layout work in showMainView, which itself runs on every resume.
	 */
	boolean initialized;
	/**
	 * The label shown for the files root. onCreate builds it from local mode or from the active
	 * device's server name.
	 */
	String rootName;

	/**
	 * Taken from AppState when the activity is constructed and cleared in onDestroy.
	 */
	public TransferManager transferService = AppState.getInstance().transferManager;
	/**
	 * Carries copy, move and delete. The copy or move item sets isCopy, and it is read when paste
	 * calls startTransfer.
	 */
	FileOperation fileOperation = new FileOperation();
	/**
	 * Tab views are indexed the way selectMusicTab and selectVideoTab number their cases. Music: 0
	 * playlists, 1 albums, 2 songs, 3 artists, 4 genres. Video: 0 recent, 1 by date, 2 by name.
	 */
	View[] musicTabs = new View[5];
	View[] videoTabs = new View[3];
	/**
	 * showMainView sets this from whether the layout has tab_fragment_container. While it is true,
	 * useTabletMusicList returns false and music views use lists.
	 */
	boolean phoneMode = true;
	boolean needsInit = true;
	/**
	 * startRmcTimer replaces it and stopRmcTimer cancels it, because a cancelled java.util.Timer
	 * cannot schedule tasks again.
	 */
	Timer pollTimer = new Timer();
	/**
	 * Exists only between startRmcTimer and stopRmcTimer.
	 */
	RmcCommandProcessor rmcClient = null;
	
	/**
	 * Taken from the menu_search action view in onCreateOptionsMenu. handleItemClick clears its
	 * query when it opens a level.
	 */
	private SearchView searchView;

	/**
	 * Set when a file click starts the contextual action bar. Navigation finishes it so it does
	 * not act on a list that has been replaced.
	 */
	private ActionMode actionMode;
	
	/**
	 * shareLocation waits here for account validation. shareUrl holds the link from the share
	 * response until the user picks send or copy.
	 */
	private String shareLocation;
	private String shareUrl;
	//Index into the play queue for song split actions
	private int playIndex;
	
	/**
	 * Restores or seeds the navigation state, then builds the sliding menu, the action bar and the
	 * tabs. The lock check and the first fragment come later, from onResume through
	 * checkLockAndShow.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState.getInstance().serverActivity = this;
		setContentView(R.layout.server_view);

		// The requested orientation follows the stored layout mode. showMainView sets it again
		// from the layout actually inflated.
		if(AppState.getInstance().layoutMode == DeviceLayout.TABLET_LAYOUT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Installing the shared cookie manager as the default CookieHandler makes java.net
		// connections send and store the session cookies of the logged-in device.
		CookieHandler.setDefault(SharedCookies.getInstance().cookieManager);
		setBehindContentView(R.layout.sliding_menu_frame);
		if(savedInstanceState != null)
		{
			// Enums are stored by ordinal, so the constants must keep their order between saving
			// and restoring. Otherwise the restored numbers point to other constants.
			currentView = BrowseMode.values()[savedInstanceState.getInt("CURRENT_VIEW")];
			viewMode = ViewMode.values()[savedInstanceState.getInt("CURRENT_VIEW_MODE")];
			AppState.getInstance().layoutMode = DeviceLayout.values()[savedInstanceState.getInt("CURRENT_LAYOUT")];

			fileStack  = new Stack<String>();			
			restoreStack(fileStack,savedInstanceState.getString("SAVED_FILE_STACK"));
			
			recentStack = new Stack<String>();
			restoreStack(recentStack, savedInstanceState.getString("SAVED_RECENT_STACK"));
			
			favoritesStack = new Stack<String>();
			restoreStack(favoritesStack, savedInstanceState.getString("SAVED_FAV_STACK"));

			// The upload stack is not saved; it restarts as [""].
			uploadPathStack  = new Stack<String>();		
			uploadPathStack.push("");

			playlistPathStack = new Stack<String>();
			restoreStack(playlistPathStack, savedInstanceState.getString("SAVED_MUSIC_INDEX_PLAYLIST_PATH_STACK"));

			albumPathStack = new Stack<String>();
			restoreStack(albumPathStack, savedInstanceState.getString("SAVED_MUSIC_INDEX_ALBUM_PATH_STACK"));

			songsPathStack = new Stack<String>();
			restoreStack(songsPathStack, savedInstanceState.getString("SAVED_MUSIC_INDEX_SONGS_PATH_STACK"));

			artistPathStack = new Stack<String>();
			restoreStack(artistPathStack, savedInstanceState.getString("SAVED_MUSIC_INDEX_ARTIST_PATH_STACK"));

			genrePathStack = new Stack<String>();
			restoreStack(genrePathStack, savedInstanceState.getString("SAVED_MUSIC_INDEX_GENRE_PATH_STACK"));

			videosRecentPathStack = new Stack<String>();
			restoreStack(videosRecentPathStack, savedInstanceState.getString("SAVED_VIDEO_INDEX_RECENT_PATH_STACK"));

			videosByNamePathStack = new Stack<String>();
			restoreStack(videosByNamePathStack, savedInstanceState.getString("SAVED_VIDEO_INDEX_BYNAME_PATH_STACK"));

			videosByDatePathStack = new Stack<String>();
			restoreStack(videosByDatePathStack, savedInstanceState.getString("SAVED_VIDEO_INDEX_BYPATH_PATH_STACK"));
			
			photosPathStack = new Stack<String>();
			restoreStack(photosPathStack, savedInstanceState.getString("SAVED_PHOTOS_INDEX_PATH_STACK"));

			// The account is rebuilt from its serialized form. This means activeDevice, and with
			// it rootName and the request URLs, exist after the process is recreated.
			if(savedInstanceState.getString("SAVED_ACCOUNT") != null)
			{
				AccountInfo info = new AccountInfo(savedInstanceState.getString("SAVED_ACCOUNT"));
				AppState.getInstance().activeDevice = info.toMap();
			}
		}
		else
		{
			initEmptyStacks();
			currentView = BrowseMode.FILES;
			viewMode = ViewMode.LIST_VIEW;
		}

		// The offset and fade shape the sliding menu. Full-screen touch lets a swipe anywhere on
		// the content open the menu.
		final SlidingMenu sm = getSlidingMenu();
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		
		AppUtils.createDownloadFolders(getApplicationContext());

		//Customize Action bar
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);	
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		playerFragment = new MusicPlayerFragment();

	
		// Root label: the local-device text in local mode, or the home label with the server in
		// parentheses. For example, server "nas" gives "<home> (nas) " with a trailing space. With
		// neither there is nothing to browse and finish() is called; the rest of onCreate still
		// runs with rootName null.
		if(AppState.getInstance().localMode)
		{
			rootName = getResources().getString(R.string.local_device);
		}
		else if(AppState.getInstance().activeDevice != null)
			rootName = getResources().getString(R.string.home) + " (" + AppState.getInstance().activeDevice.get("server") + ") " ;		
		else
		{
			finish();
		}
		
		TextView view = (TextView) (findViewById(R.id.folder_name));
		if(view != null)
			view.setText(rootName);
		
		musicTabsContainer = findViewById(R.id.musictabs);
	
		musicTabs[0] = findViewById(R.id.tab1);
		musicTabs[1] = findViewById(R.id.tab2);
		musicTabs[2] = findViewById(R.id.tab3);
		musicTabs[3] = findViewById(R.id.tab4);
		musicTabs[4] = findViewById(R.id.tab5);
				
		// Each listener keeps its index i, which selectMusicTab and selectVideoTab map to a
		// section.
		for(int i = 0; i < musicTabs.length; i++)
		{
			musicTabs[i].setOnClickListener(new MusicTabClickListener(i));
		}


		videoTabsContainer = findViewById(R.id.videotabs);
		videoTabs[0] = findViewById(R.id.vtab1);
		videoTabs[1] = findViewById(R.id.vtab2);
		videoTabs[2] = findViewById(R.id.vtab3);

		for(int i = 0; i < videoTabs.length; i++)
		{
			videoTabs[i].setOnClickListener(new VideoTabClickListener(i));			
		}

		// Clearing lockCheckNeeded lets the first onResume after creation show the main view
		// without asking for the pattern.
		AppState.getInstance().lockCheckNeeded = false;
		needsInit = true;
		
		// needsUpdate is a flag reported by the server. Any value other than null or "0"
		// (case-insensitive) shows the update toast.
		if(AppState.getInstance().needsUpdate != null && 
				!AppState.getInstance().needsUpdate.equalsIgnoreCase("0"))
		{
			Toast.makeText(this, getString(R.string.serverupdateavailable_msg), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called on the timer's thread. Posting to the UI thread makes the command request and its
	 * callbacks run on the main thread.
	 */
	public void onRmcTick()
	{
		runOnUiThread(rmcTickRunnable);
	}
	private Runnable rmcTickRunnable = new Runnable() {
		@Override
		public void run() {
			rmcClient.sendCommandsRequest();
		}
	};
	
	/**
	 * Called from onResume. When the stored lock flag is on, the pattern screen starts with the
	 * saved pattern, and skipLockCheck is set so the pause caused by launching it does not re-arm
	 * the check. The main view is not built on this resume: onPause then clears lockCheckNeeded,
	 * and after a correct pattern the next onResume takes the showMainView path.
	 */
	private void checkLockAndShow()
	{
		if(AppState.getInstance().lockCheckNeeded)
		{
			SharedPreferences mSharedPreferences = new SecurePreferences(this,this.getSharedPreferences(
					"WEfewetg", 
					Context.MODE_PRIVATE));
			boolean isLockEnabled = mSharedPreferences.getBoolean(
					"IS_LOCKED", false);
			if(isLockEnabled)
			{
				AppState.getInstance().skipLockCheck = true;
				String lockPatternString = mSharedPreferences.getString("LOCK_PATTERN", "");
				Intent intent = new Intent(this, LockPatternActivity.class);
				intent.putExtra(LockPatternActivity._Mode, LockPatternActivity.LPMode.ComparePattern);
				intent.putExtra(LockPatternActivity._Pattern, lockPatternString);
				// Request code 0 is the one onActivityResult accepts: without the right pattern the
				// check runs again on the following resume.
				startActivityForResult(intent, 0);
			}
			else
				showMainView();
		}
		else
			showMainView();
	}
	
	/**
	 * Starts the poll on every resume, pairing with stopRmcTimer in onPause, and then does the
	 * layout work once. That work decides phone or tablet mode, sets the left menu width, loads
	 * the left menu and the fragment for currentView, and opens the menu through initOnce.
	 */
	private void showMainView()
	{
		startRmcTimer();
		
		// Later resumes stop here after restarting the timer; the fragments added below are kept
		// by the fragment manager.
		if(initialized)
			return;
		
		if(findViewById(R.id.tab_fragment_container) != null)
		{
			System.out.println("ServerActivity::showMainView - Phone View Mode");
			phoneMode = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			phoneMode = false;
		}
		System.out.println("ServerActivity::showMainView - Tablet View Mode");

		rightFragmentContainerId = R.id.right_fragment_container;	

		leftFragment = new LeftMenuFragment();
		getFragmentManager().beginTransaction()
		.replace(R.id.menu_frame_two, leftFragment).commit();
		
		// The menu width is a share of the screen width: 20% on tablets, 80% otherwise. On a
		// 1080-pixel-wide phone that is (int)(1080 * 0.8) = 864 pixels; on a 2000-pixel tablet it
		// is 400.
		if(AppState.getInstance().layoutMode == DeviceLayout.TABLET_LAYOUT)
		{	        
	        DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        getSlidingMenu().setBehindWidth((int) (metrics.widthPixels * 0.2)); 
		}
		else
		{			
			DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        getSlidingMenu().setBehindWidth((int) (metrics.widthPixels * 0.8));	                
		}

		// add is used here rather than replace because the container is empty on this first build.
		// Later switches replace its content.
		if(findViewById(R.id.right_fragment_container) != null )
		{
			FragmentTransaction trans =  getFragmentManager().beginTransaction();
			trans.add(R.id.right_fragment_container, (Fragment) getFragmentForView());
			trans.commit();
		}
		initOnce();
		initialized = true;	
	}
	
	/**
	 * Runs only when the server supports remote commands. It makes a new processor and a new timer
	 * whose first tick comes after 30000 ms and then repeats every 30000 ms, that is, every 30
	 * seconds.
	 */
	private void startRmcTimer()
	{
		
		if(AppState.getInstance().rmcEnabled)
		{
			System.out.println("Starting RMC Timer");
			rmcClient = new RmcCommandProcessor(AppState.getInstance().activeDevice,this);
			pollTimer = new Timer();
			pollTimer.schedule(new TimerTask() {
			    @Override
			    public void run() {
			       onRmcTick();			       
			    }}, 30000, 30000);
		}
		else
			System.out.println("No RMC support available in this server. No Timer started");
	}

	/**
	 * Android delivers this before onResume, so setting the flag here is enough for
	 * checkLockAndShow to show the pattern screen again. Other request codes are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) {
		case 0:
			if(resultCode != RESULT_OK)
				AppState.getInstance().lockCheckNeeded = true;
			break;
			
		default:
			System.out.println("ServerActivity:onActivityResult: Unknown code - " + requestCode);
			break;
		}
	}
	
	/**
	 * Writes the keys that onCreate reads: ordinals for the view, the view mode and the layout,
	 * each stack through serializeStack, and the active account. The upload stack and the
	 * fragments are not written.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		outState.putInt("CURRENT_VIEW", this.currentView.ordinal());
		outState.putInt("CURRENT_VIEW_MODE", this.viewMode.ordinal());
		outState.putInt("CURRENT_LAYOUT", AppState.getInstance().layoutMode.ordinal());
		outState.putString("SAVED_FILE_STACK", serializeStack(fileStack));
		outState.putString("SAVED_RECENT_STACK", serializeStack(recentStack));
		outState.putString("SAVED_FAV_STACK", serializeStack(favoritesStack));
		
		outState.putString("SAVED_MUSIC_INDEX_PLAYLIST_PATH_STACK", serializeStack(playlistPathStack));
		outState.putString("SAVED_MUSIC_INDEX_ALBUM_PATH_STACK", serializeStack(albumPathStack));
		outState.putString("SAVED_MUSIC_INDEX_SONGS_PATH_STACK", serializeStack(songsPathStack));
		outState.putString("SAVED_MUSIC_INDEX_ARTIST_PATH_STACK", serializeStack(artistPathStack));
		outState.putString("SAVED_MUSIC_INDEX_GENRE_PATH_STACK", serializeStack(genrePathStack));
		
		outState.putString("SAVED_VIDEO_INDEX_RECENT_PATH_STACK", serializeStack(videosRecentPathStack));
		outState.putString("SAVED_VIDEO_INDEX_BYNAME_PATH_STACK", serializeStack(videosByNamePathStack));
		// videosByDatePathStack is saved under the BYPATH key, which is the same key onCreate
		// reads it back from.
		outState.putString("SAVED_VIDEO_INDEX_BYPATH_PATH_STACK", serializeStack(videosByDatePathStack));
		outState.putString("SAVED_PHOTOS_INDEX_PATH_STACK", serializeStack(photosPathStack));
		
				
		if(AppState.getInstance().activeDevice != null)
		{
			AccountInfo info = new AccountInfo(AppState.getInstance().activeDevice);
			outState.putString("SAVED_ACCOUNT", info.serialize());
		}
	}


	/**
	 * checkLockAndShow runs first because showMainView creates leftFragment, which is used below
	 * to highlight the row. Uploads left by the gallery activity are queued next. Then the left
	 * menu row matching currentView is highlighted, using rows 0, 4, 5 and 6 as in
	 * onLeftRowSelected.
	 */
	@Override
	protected void onResume()
	{
		 System.out.println("ServerActivity : onResume");
		super.onResume();
		//Check any lock
		checkLockAndShow(); //INitialize the view
		//Check if there is anything pending in  upload queue ?
		if(AppState.getInstance().pendingUploads != null 
			&& AppState.getInstance().pendingUploads.size() > 0)
		{			
			// Uploads go to the current folder, the stack's top; with fileStack ["", "/music"] the
			// target is "/music". The upload name is the last segment of the local path, so
			// "/sdcard/DCIM/a.jpg" gives "a.jpg".
			final String selectedPath = getCurrentStack().peek();
			for(int i = 0; i< AppState.getInstance().pendingUploads.size(); i++)
			{
				final TransferItem item = transferService.new TransferItem();
				item.type = TransferType.UPLOAD;
				item.localPath = AppState.getInstance().pendingUploads.get(i);
				Record params = new Record();
				params.put("name", new File(item.localPath).getName());
				params.put("path", selectedPath);
				item.params = params;
				transferService.enqueue(item);
			}
			// Cleared so the next resume does not queue the same files again.
			AppState.getInstance().pendingUploads = null;
			showStatusDialog();
		}
		
		if(this.currentView == BrowseMode.FILES)
		{
			if(leftFragment == null)
				System.out.println("onResume: left fragment is NULL!");
			leftFragment.selectRow(0);
		}
		if(this.currentView == BrowseMode.MUSIC_PLAYER)
			leftFragment.selectRow(4);
		if(this.currentView == BrowseMode.RECENT)
			leftFragment.selectRow(5);
		if(this.currentView == BrowseMode.FAVORITES)
			leftFragment.selectRow(6);
			
	}
	
	/**
	 * This runs toggle() at most once per activity instance.
	 */
	public void initOnce()
	{
		if(needsInit)
		{
			toggle();
			needsInit = false;
		}
	}

	/**
	 * Stops the poll and decides whether the next resume asks for the pattern. Screens this
	 * activity opens itself (gallery, photo viewer, video, chooser, lock screen) set skipLockCheck
	 * first, so their pause leaves the check off and consumes the flag. Any other pause, such as
	 * leaving the app, arms lockCheckNeeded.
	 */
	@Override
	public void onPause()
	{
		System.out.println("ServerActivity::onPause");
		stopRmcTimer();
		if(AppState.getInstance().skipLockCheck)
		{
			AppState.getInstance().lockCheckNeeded = false;
			AppState.getInstance().skipLockCheck = false;
		}
		else
			AppState.getInstance().lockCheckNeeded = true;		
		
		super.onPause();
	}
	
	/**
	 * Stops only when startRmcTimer could have started a timer. Both fields are nulled so the next
	 * resume builds fresh ones.
	 */
	private void stopRmcTimer()
	{
		if(AppState.getInstance().rmcEnabled)
		{
			System.out.println("Stopping RMC Timer");
			if(pollTimer != null)
				pollTimer.cancel();
			pollTimer = null;
			rmcClient = null;
		}
	}

	private String serializeStack(Stack<String> s)
	{
		// Every element is written, the bottom one (a root such as "album" or "recent") too.
		// Example: ["", "/a", "/a/b"] becomes "##/a#/a/b#", ["album"] becomes "#album#", and an
		// empty stack (a tab not visited yet) becomes "#".
		String out = "#";
		for(int i = 0; i < s.size();i++)
		{
			out += s.elementAt(i) + "#";
		}
		return out;
	}

	private void restoreStack(Stack<String> s, String serialized)
	{
		// split keeps empty parts: "##/a#/a/b#" restores to ["", "/a", "/a/b"], and "#" to an
		// empty stack.
		String[] parts = serialized.split("#", -1);
		// Parts 0 and length - 1 are the empty strings outside the first and last '#', so the loop
		// skips them.
		for(int i = 1; i < parts.length - 1; i++)
		{
			s.push(parts[i]);
		}
	}


	/**
	 * Files, recent, favorites, upload and photos start at [""]. Music and video stacks start
	 * empty because selectMusicTab and selectVideoTab push their root marker only onto an empty
	 * stack.
	 */
	private void initEmptyStacks()
	{
		fileStack  = new Stack<String>();
		fileStack.push("");

		recentStack = new Stack<String>();
		recentStack.push("");

		favoritesStack = new Stack<String>();
		favoritesStack.push("");

		uploadPathStack  = new Stack<String>();		
		uploadPathStack.push("");

		playlistPathStack = new Stack<String>();		
		albumPathStack = new Stack<String>();		
		songsPathStack = new Stack<String>();
		artistPathStack = new Stack<String>();
		genrePathStack = new Stack<String>();
		videosRecentPathStack = new Stack<String>();		
		videosByNamePathStack = new Stack<String>();		
		videosByDatePathStack = new Stack<String>();
		photosPathStack = new Stack<String>();
		
		
		photosPathStack.push("");// make it empty as default

		//Unused as of now. Just initialized to be non-null
		unusedPathStack = new Stack<String>();
		unusedPathStack.push("");
	}


	/**
	 * Stops playback before the fragment reference is dropped.
	 */
	@Override
	public void onDestroy() {
		playerFragment.stop();
		playerFragment = null;
		transferService = null;
		super.onDestroy();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu depends on the current view, the list mode and the stack depth. this.menu
		// is kept for later icon and visibility updates.
		if ( BrowseMode.FILES == currentView  ) 
		{
			MenuInflater inflater = getMenuInflater();
			// In NORMAL mode the menu depends on local mode, admin rights and depth. UPLOAD, EDIT
			// and PASTE each inflate their own menu holding the actions of that mode.
			if(AppState.getInstance().listMode == Mode.NORMAL)
			{
				if(AppState.getInstance().localMode)
				{
					inflater.inflate(R.menu.server_local_files_view_menu, menu);
					// A new local folder is built as the top plus a separator plus the name, so
					// the "" root offers no folder creation in local mode.
					if(getCurrentStack().peek().isEmpty())
						menu.findItem(R.id.create_new_folder).setVisible(false);
					else
						menu.findItem(R.id.create_new_folder).setVisible(true);

				}
				else
				{
					if(!AppState.getInstance().isAdminUser())
						inflater.inflate(R.menu.server_guest_files_view_menu, menu);
					else{
						// Admins get a separate menu at the root, where the stack holds only "".
						if(this.getCurrentStack().size() == 1)
							inflater.inflate(R.menu.server_files_view_menu_root, menu);
						else
							inflater.inflate(R.menu.server_files_view_menu, menu);
					}	
				}
				// The icon shows the mode a tap switches to, so a grid shows the list icon.
				if(viewMode == ViewMode.GRID_VIEW)
				{				
					menu.findItem(R.id.view_mode).setIcon(R.drawable.list);
				}
				else
				{				
					menu.findItem(R.id.view_mode).setIcon(R.drawable.grid);
				}
			}
			else if(AppState.getInstance().listMode == Mode.UPLOAD)
			{
				inflater.inflate(R.menu.server_upload_menu, menu);
			}
			else if(AppState.getInstance().listMode == Mode.EDIT)
			{
				inflater.inflate(R.menu.edit_menu, menu);
			}
			else if(AppState.getInstance().listMode == Mode.PASTE)
			{
				inflater.inflate(R.menu.paste_menu, menu);
			}



			// ACtion bar items visibility
			if(AppState.getInstance().downloadHidden)
			{
				// Flags on AppState hide these items. findItem can return null because not every
				// menu inflated above contains them.
				MenuItem item = menu.findItem(R.id.download_folder);
				if(item != null)
					item.setVisible(false);
			}
			else{
				MenuItem item = menu.findItem(R.id.download_folder);
				if(item != null)
					item.setVisible(true);
			}


			if(AppState.getInstance().favoriteHidden)
			{
				MenuItem item = menu.findItem(R.id.set_folder_favorite);
				if(item != null)
					item.setVisible(false);
			}	
			else{
				MenuItem item = menu.findItem(R.id.set_folder_favorite);
				if(item != null)
					item.setVisible(true);
			}

			if(AppState.getInstance().shareHidden)
			{
				MenuItem item = menu.findItem(R.id.share_folder);
				if(item != null)
					item.setVisible(false);
			}
			else{
				MenuItem item = menu.findItem(R.id.share_folder);
				if(item != null)
					item.setVisible(true);
			}

			// Hiding editing also hides folder creation and upload. The else branch shows edit and
			// upload again but leaves create_new_folder as the local-mode check set it.
			if(AppState.getInstance().editingHidden)
			{
				MenuItem item = menu.findItem(R.id.edit);
				if(item != null)
					item.setVisible(false);
				item = menu.findItem(R.id.create_new_folder);
				if(item != null)
					item.setVisible(false);
				item = menu.findItem(R.id.upload_folder);
				if(item != null)
					item.setVisible(false);
			}
			else{
				MenuItem item = menu.findItem(R.id.edit);
				if(item != null)
					item.setVisible(true);
				item = menu.findItem(R.id.upload_folder);
				if(item != null)
					item.setVisible(true);
			}
			
			this.menu = menu;
		}
		else if ( BrowseMode.RECENT  ==  currentView  ) 
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.server_recent_view_menu, menu);
			//ACtion bar items
			if(AppState.getInstance().downloadHidden)
			{
				MenuItem item = menu.findItem(R.id.download_folder);
				if(item != null)
					item.setVisible(false);
			}
			else{
				MenuItem item = menu.findItem(R.id.download_folder);
				if(item != null)
					item.setVisible(true);
			}


			if(AppState.getInstance().favoriteHidden)
			{
				MenuItem item = menu.findItem(R.id.set_folder_favorite);
				if(item != null)
					item.setVisible(false);
			}	
			else{
				MenuItem item = menu.findItem(R.id.set_folder_favorite);
				if(item != null)
					item.setVisible(true);
			}

			if(AppState.getInstance().shareHidden)
			{
				MenuItem item = menu.findItem(R.id.share_folder);
				if(item != null)
					item.setVisible(false);
			}
			else{
				MenuItem item = menu.findItem(R.id.share_folder);
				if(item != null)
					item.setVisible(true);
			}
			
			this.menu = menu;
		}
		else if ( BrowseMode.FAVORITES  ==  currentView  ) 
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.server_fav_view_menu, menu);
			
			// At the favorites root the list of favorite lists is shown, and only adding a list
			// applies there. Inside a list, search, refresh and folder actions come back.
			if(getCurrentStack().peek().isEmpty())
			{
				menu.findItem(R.id.menu_search).setVisible(false);
				menu.findItem(R.id.refresh).setVisible(false);
				menu.findItem(R.id.add_fav_list).setVisible(true);
				menu.findItem(R.id.folder_actions).setVisible(false);
			}
			else
			{
				menu.findItem(R.id.menu_search).setVisible(true);
				menu.findItem(R.id.refresh).setVisible(true);
				menu.findItem(R.id.add_fav_list).setVisible(false);
				menu.findItem(R.id.folder_actions).setVisible(true);
			}
			
			
			//ACtion bar items
			if(AppState.getInstance().downloadHidden)
			{
				MenuItem item = menu.findItem(R.id.download_folder);
				if(item != null)
					item.setVisible(false);
			}
			else{
				MenuItem item = menu.findItem(R.id.download_folder);
				if(item != null)
					item.setVisible(true);
			}


			if(AppState.getInstance().favoriteHidden)
			{
				MenuItem item = menu.findItem(R.id.set_folder_favorite);
				if(item != null)
					item.setVisible(false);
			}	
			else{
				MenuItem item = menu.findItem(R.id.set_folder_favorite);
				if(item != null)
					item.setVisible(true);
			}

			if(AppState.getInstance().shareHidden)
			{
				MenuItem item = menu.findItem(R.id.share_folder);
				if(item != null)
					item.setVisible(false);
			}
			else{
				MenuItem item = menu.findItem(R.id.share_folder);
				if(item != null)
					item.setVisible(true);
			}

			
			this.menu = menu;
		}
		else if ( isMusicView() ) 
		{
			MenuInflater inflater = getMenuInflater();
			// Genre keeps the index menu up to depth 2, for example ["genre",
			// "genre&filtervalue=Rock"]. The other indexes keep it only at depth 1, and Songs goes
			// straight to the song menu. While songs are picked for a playlist (ADD_PLAYLIST), the
			// edit menu with add and cancel is used.
			if(this.currentView == BrowseMode.MUSIC_GENRE && this.getCurrentStack().size() < 3)
			{
				inflater.inflate(R.menu.server_musicindex_view_menu, menu);
			}
			else if(this.getCurrentStack().size() <=1 && currentView != BrowseMode.MUSIC_SONGS)
			{				
				if(currentView == BrowseMode.MUSIC_PLAYLIST)
					inflater.inflate(R.menu.server_musicindex_playlistview_menu, menu);
				else			
					inflater.inflate(R.menu.server_musicindex_view_menu, menu);
			}
			else if(AppState.getInstance().loadMode != Action.ADD_PLAYLIST)
			{
				inflater.inflate(R.menu.server_musicindex_songview_menu, menu);
				// A title search is left through this item, whatever the search found.
				menu.findItem(R.id.close_search_mode).setVisible(AppState.getInstance().searchActive);
			}
			else
				inflater.inflate(R.menu.server_musicindex_songeditview_menu, menu);
		}
		else if ( isVideoView() )
		{
			getMenuInflater().inflate(R.menu.server_videoindex_view_menu, menu);			
		}
		else if ( BrowseMode.PHOTOS == currentView )
		{
			getMenuInflater().inflate(R.menu.server_photoindex_view_menu, menu);	
		} else if ( BrowseMode.MUSIC_PLAYER  ==  currentView  ) 
		{
			MenuInflater inflater = getMenuInflater();

			// Remote and local players have separate menus. Song edit mode shows the menu with
			// remove and cancel for both.
			if(!AppState.getInstance().localMode)
			{
				if(!AppState.getInstance().songEditMode)
					inflater.inflate(R.menu.server_music_view_menu, menu);
				else
					inflater.inflate(R.menu.server_music_edit_view_menu, menu);
			}
			else
			{
				if(!AppState.getInstance().songEditMode)
					inflater.inflate(R.menu.server_local_music_view_menu, menu);
				else
					inflater.inflate(R.menu.server_music_edit_view_menu, menu);
			}
			this.menu = menu;
		}

		// Search Query
		MenuItem item = menu.findItem(R.id.menu_search);
		// Any menu that has a search item gets the hint and this activity as its query listener.
		// Reflection on SearchView's private mSearchButton field swaps the magnifier icon. Where
		// the field is missing or inaccessible, the error is printed and the default icon stays.
		if (item != null) 
		{
			searchView = (SearchView) item.getActionView();
			searchView.setQueryHint(getString(R.string.filter_folder));
			searchView.setOnQueryTextListener(this);
			try {
				Field field = SearchView.class.getDeclaredField("mSearchButton"); 
				field.setAccessible(true);
				ImageView iv = (ImageView) field.get(searchView);
				iv.setImageResource(R.drawable.search);
			} catch (NoSuchFieldException e) {
				System.out.println(e.getMessage());
			} catch (IllegalAccessException e) {
				System.out.println(e.getMessage());
			}
		}

		return true;
	}
	

	
	/**
	 * Acts only in the Songs view and needs this.menu to be set. resetMenu true restores the
	 * per-song actions; false applies the range or search layout, as setShowAll and the title
	 * search request.
	 */
	public void updateSongsMenu(boolean resetMenu)
	{
		if(this.currentView == BrowseMode.MUSIC_SONGS )
		{
			System.out.println("Songs view. Setting the right options");
			
			if(resetMenu)
			{
				menu.findItem(R.id.menu_search).setVisible(true);
				menu.findItem(R.id.songview_edit).setVisible(true);	
				menu.findItem(R.id.queue_folder_songs).setVisible(true);
				menu.findItem(R.id.menu_global_search).setVisible(false);
			}
			else
			{
				// An indexingFunctionLevel of 1 or more switches to global title search. The close item
				// appears only while a search is active.
				if(AppState.getInstance().indexingFunctionLevel >= 1)
				{
					menu.findItem(R.id.menu_search).setVisible(false);
					menu.findItem(R.id.songview_edit).setVisible(false);
					menu.findItem(R.id.queue_folder_songs).setVisible(false);
					menu.findItem(R.id.menu_global_search).setVisible(true);
					if(AppState.getInstance().searchActive)
					{
						menu.findItem(R.id.close_search_mode).setVisible(true);
					}
					else
						menu.findItem(R.id.close_search_mode).setVisible(false);
				}
				else
					menu.findItem(R.id.menu_global_search).setVisible(false);
			}
		}
	}

	/**
	 * Called when a list has finished loading: the bar and the menu follow what is shown now.
	 */
	public void refreshView()
	{
		updateActionBar();
		invalidateOptionsMenu();
	}

	/**
	 * Song ranges hide the per-song actions of the Songs menu; a plain song list shows them.
	 * While songs are picked for a playlist the edit menu shows, which has none of them.
	 */
	public void setShowAll(boolean showAll)
	{
		if(menu != null && AppState.getInstance().loadMode != Action.ADD_PLAYLIST)
			updateSongsMenu(showAll);
	}

	@Override
	public void onCommandsProcessed(boolean blocked)
	{
		// A block from the server ends the session the way logout does.
		if(blocked)
			onLeftRowSelected(7);
	}

	/**
	 * Leaves edit, paste or upload state: the selection is cleared, the menu rebuilt and the list
	 * redrawn.
	 */
	public void resetToNormalMode()
	{		
		AppState.getInstance().listMode = Mode.NORMAL; 
		AppState.getInstance().selectedFiles.clear();
		invalidateOptionsMenu();
		getCurrentFragment().refresh();
	}

	/**
	 * Dispatches on the item id. Most branches return true. The edit item outside NORMAL mode,
	 * copy, move, refresh, folder favorite, global search and close search fall through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		System.out.println("Home clicked");
		int itemId = item.getItemId();
		// The up arrow pops one level; the player has no stack to pop.
		if (itemId == android.R.id.home) {
			if(this.currentView == BrowseMode.MUSIC_PLAYER)
				return true;
			navigateBack();
			return true;
		}
		else if(itemId == R.id.edit_song_list)
		{
			// Each edit starts with no song ticked.
			AppState.getInstance().pendingPaths.clear();
			AppState.getInstance().songEditMode = true;
			invalidateOptionsMenu();
			playerFragment.refresh();
			return true;
		}
		else if(itemId == R.id.remove_songs)
		{
			playerFragment.removeExcludedSongs();
			AppState.getInstance().songEditMode = false;
			invalidateOptionsMenu();
			playerFragment.refresh();
			return true;
		}
		else if(itemId == R.id.cancel_songs_edit)
		{
			AppState.getInstance().songEditMode = false;
			invalidateOptionsMenu();
			playerFragment.refresh();
			return true;
		}
		else if(itemId == R.id.edit)
		{

			// Edit mode works on a list, so a grid is switched to list first. refreshViewModeIcon
			// swaps in a new list fragment before the menu is rebuilt.
			if( AppState.getInstance().listMode == Mode.NORMAL)
			{
				AppState.getInstance().listMode = Mode.EDIT; 
				if(viewMode == ViewMode.GRID_VIEW)
				{
					viewMode = ViewMode.LIST_VIEW;
					refreshViewModeIcon();
				}
				invalidateOptionsMenu();
				getCurrentFragment().refresh();
				return true;
			}
		}
		else if(itemId == R.id.cancel_edit || itemId == R.id.cancel_paste)
		{
			resetToNormalMode();
			return true;
		}
		else if(itemId == R.id.copy || itemId == R.id.move)
		{			
			// Copy and move need a selection. fileOperation.isCopy decides which of the two paste
			// performs.
			if(AppState.getInstance().selectedFiles.size() > 0)
			{
				AppState.getInstance().listMode = Mode.PASTE; 
				if(itemId == R.id.copy)
					fileOperation.isCopy = true;
				else
					fileOperation.isCopy = false;
				invalidateOptionsMenu();
				getCurrentFragment().refresh();
			}
		}
		else if(itemId == R.id.paste)
		{
			// The paste target is the current folder; in local mode the "" root stands for the
			// downloads folder. fileOperation reads destinationPath and selectedFiles from
			// AppState.
			AppState.getInstance().destinationPath =  AppState.getInstance().serverActivity.getCurrentStack().peek(); 
			if(AppState.getInstance().localMode)
			{
				if(AppState.getInstance().destinationPath.equals(""))
					AppState.getInstance().destinationPath = AppUtils.getDownloadsFolder(this);
			}
			fileOperation.startTransfer();
			return true;
		}
		else if(itemId == R.id.delete)
		{						
			// Deletion waits for confirmation. onOk starts it when the dialog with this tag is
			// accepted.
			if(AppState.getInstance().selectedFiles.size() > 0)
			{	
				AlertDialogFragment dialog = new AlertDialogFragment(this); 
				dialog.header = getResources().getString(R.string.confirm_delete);
				dialog.message = getResources().getString(R.string.confirm_delete_msg);			
				dialog.show(getFragmentManager(), "DELETE_CONFIRMATION_TAG");				
			}

			return true;
		}
		else if(itemId == R.id.refresh)
		{						
			getCurrentFragment().refresh();
		}
		else if(itemId == R.id.view_mode)
		{						
			// Flips the mode. refreshViewModeIcon updates the icon and loads the fragment for the
			// new mode.
			if(viewMode == ViewMode.LIST_VIEW)
			{
				viewMode = ViewMode.GRID_VIEW;
				refreshViewModeIcon();				
			}
			else
			{
				viewMode = ViewMode.LIST_VIEW;			
				refreshViewModeIcon();
			}
			return true;			
		}
		else if(itemId == R.id.play_folder_songs)
		{
			// Plays every audio file of the current list, starting from the first. The player view
			// is shown first; its ready callback starts the queue and then removes itself, so a
			// later view creation does not restart it.
			final RecordList playQueue = collectPlayableSongs(0);
			if(playQueue.size() > 0 )
				showPlayerWithListener(new MusicPlayerFragment.OnViewReadyListener() {			
					public void onViewReady() {
						playQueue(playQueue,0);
						playerFragment.setReadyListener(null);
					}
				});
			else
			{
				Toast.makeText(this,
						R.string.no_songs_found_msg,
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
		else if(itemId == R.id.queue_folder_songs)
		{
			// Queued songs are appended after what the player already holds.
			final RecordList playQueue = collectPlayableSongs(0);
			if(playQueue.size() > 0 )
			{
				enqueueSongs(playQueue);				
				Toast.makeText(this,
						"Queued " + playQueue.size() + " Songs",
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this,
						R.string.no_songs_found_msg,
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}     
		else if(itemId == R.id.create_new_folder)
		{
			showCreateFolderDialog();
			return true;
		}
		else if(itemId == R.id.download_folder)
		{
			downloadFolder();
			return true;
		}
		else if(itemId == R.id.upload_folder)
		{			
			showUploadOptions();
			return true;
		}
		else if(itemId == R.id.set_folder_favorite)
		{
			// Setting the folder as a favorite starts by fetching the favorite lists. The response
			// opens a picker tagged SET_FOLDER_FAVORITE_TAG, and onChoiceSelected then sends the
			// current folder path.
			String url = AppState.getInstance().getActiveUrl() + "/core/getallfavoritelists?type=favorites";
			networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
			networkCall.tag = "LAUNCH_FOLDER_SET_FAVLIST_SPINNER_TAG";
			networkCall.execute();
		}
		else if(itemId == R.id.share_folder)
		{						
			shareCurrentFolder();
			return true;
		}
		else if(itemId == R.id.cancel_action)
		{						
			cancelAction();
			return true;
		}
		else if(itemId == R.id.upload_files)
		{
			uploadSelectedFiles();
			return true;
		}
		else if(itemId == R.id.logout)
		{
			// skipLockCheck keeps the coming pause from arming the lock, and transfers are
			// cancelled. super.onBackPressed skips this class's override, which would only
			// navigate or toggle the menu.
			AppState.getInstance().skipLockCheck = true;
			transferService.cancelAll();	    		
			super.onBackPressed();
			return true;
		}
		else if (itemId == R.id.add_fav_list)
		{
			showAddFavoriteListDialog();
			return true;
		}
		else if(itemId == R.id.newplaylist)
		{
			showCreatePlaylistDialog();
			return true;
		}	
		else if(itemId == R.id.songview_edit)
		{
			// Songs cannot be picked for a playlist while a split range is loaded. Otherwise
			// ADD_PLAYLIST turns on selection and the edit menu.
			if( AppState.getInstance().loadMode != Action.SPLIT_SONG)
			{
				AppState.getInstance().loadMode = Action.ADD_PLAYLIST;
				invalidateOptionsMenu();
				getCurrentFragment().refresh();			
			}
			else
			{
				Toast.makeText(this, getString(R.string.cant_addto_playlist), Toast.LENGTH_SHORT).show();	
			}

			return true;
		}
		else if(itemId == R.id.songview_addto_playlist)
		{
			return addToPlaylistDialog();
		}
		else if(itemId == R.id.songview_addto_playlist_cancel)
		{
			// Cancelling the pick clears the selection and returns to NORMAL.
			AppState.getInstance().selectedFiles.clear();
			AppState.getInstance().loadMode = Action.NORMAL;
			invalidateOptionsMenu();
			getCurrentFragment().refresh();						
			return true;	

		}
		else if(itemId == R.id.menu_global_search)
		{
			// onTextEntered turns the entered text into the global title filter.
			TextInputDialog dialog = new TextInputDialog(this, getString(R.string.search_title),
					getString(R.string.enter_search_string), "",
					getString(R.string.ok),getString(R.string.cancel));
			dialog.show(getFragmentManager(), "GLOBAL_SONG_TITLE_SEARCH_TAG");			
		}
		else if(itemId == R.id.close_search_mode)
		{
			// Clears the title search, and the list reloads unfiltered.
			AppState.getInstance().searchActive = false;
			AppState.getInstance().searchFilter = "";
			getCurrentFragment().refresh();						
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fetches the playlists. The response opens a picker tagged ADDTO_PLAYLIST_TAG, and its choice
	 * saves AppState.selectedFiles to that list. It is called again after a playlist is created
	 * from inside the picker, so the new list shows up.
	 */
	public boolean addToPlaylistDialog()
	{

		String url = AppState.getInstance().getActiveUrl() + "/core/getallfavoritelists?type=playlist";
		networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
		networkCall.tag = "LAUNCH_SET_PLAYLIST_SPINNER_TAG";
		networkCall.execute();
		return true;
	}
	
	/**
	 * The tag CREATE_FAVORITELIST_TAG routes the entered name in onTextEntered.
	 */
	private void showAddFavoriteListDialog()
	{
		TextInputDialog dialog = new TextInputDialog(this, getResources().getString(R.string.create_new_fav_list),
				getResources().getString(R.string.enter_fav_list_name), "",
				getResources().getString(R.string.ok),getResources().getString(R.string.cancel));
		dialog.show(getFragmentManager(), "CREATE_FAVORITELIST_TAG");		
	}

	private void showCreatePlaylistDialog()
	{
		TextInputDialog dialog = new TextInputDialog(this, getResources().getString(R.string.create_new_play_list),
				getResources().getString(R.string.enter_play_list_name), "",
				getResources().getString(R.string.ok),getResources().getString(R.string.cancel));
		dialog.show(getFragmentManager(), "CREATE_PLAYLIST_TAG");		

	}

	private void showUploadOptions()
	{
		UploadOptionsDialog2 dialog = new UploadOptionsDialog2();
		dialog.show(getFragmentManager(), "UploadOptions");
	}

	/**
	 * SELECT_MODE 1 asks the gallery for images; openGalleryVideos uses 2 for videos.
	 * pendingUploads is cleared so onResume queues only what the gallery leaves there.
	 * skipLockCheck keeps the pause from arming the lock.
	 */
	public void openGalleryImages()
	{
		AppState.getInstance().skipLockCheck = true;
		AppState.getInstance().pendingUploads = null;
		Intent gallery = new Intent(getApplicationContext(), CustomGalleryActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("SELECT_MODE", 1);
		gallery.putExtras(extras);
		startActivity(gallery);
	}
	
	public void openGalleryVideos()
	{
		AppState.getInstance().skipLockCheck = true;
		AppState.getInstance().pendingUploads = null;
		Intent gallery = new Intent(getApplicationContext(), CustomGalleryActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("SELECT_MODE", 2);
		gallery.putExtras(extras);
		startActivity(gallery);
	}
	
	/**
	 * Browses the secondary storage volume for upload. The upload stack is replaced by one local
	 * folder, which getCurrentStack returns while listMode is UPLOAD, and the list refreshes to
	 * show it.
	 */
	public void uploadFromExternalStorage()
	{
		uploadPathStack = new Stack<String>();		
		
		File[] paths = ContextCompat.getExternalFilesDirs(this, "");
		String fullPath = paths[1].getPath();
		// Index 1 of getExternalFilesDirs is the app folder on the second volume, such as
		// "/storage/XXXX/Android/data/<package>/files". Cutting before "Android" and its preceding
		// slash gives the volume root "/storage/XXXX".
		String desiredPath = fullPath.substring(0, fullPath.indexOf("Android") - 1);
		uploadPathStack.push(desiredPath);
		
		if(viewMode == ViewMode.GRID_VIEW)
		{
			viewMode = ViewMode.LIST_VIEW;
			refreshViewModeIcon();
		}

		AppState.getInstance().listMode = Mode.UPLOAD; 
		invalidateOptionsMenu();
		((TextView)findViewById(R.id.folder_name)).setText(uploadPathStack.peek());

		getCurrentFragment().refresh();
	}
	
	public void uploadFromFolder(boolean external)
	{
		// The upload source is the primary external storage root or the app's downloads folder.
		uploadPathStack = new Stack<String>();
		if(external)	
			uploadPathStack.push(Environment.getExternalStorageDirectory().getPath());
		else
			uploadPathStack.push(AppUtils.getDownloadsFolder(this));

		
		if(viewMode == ViewMode.GRID_VIEW)
		{
			viewMode = ViewMode.LIST_VIEW;
			refreshViewModeIcon();
		}

		AppState.getInstance().listMode = Mode.UPLOAD; 
		invalidateOptionsMenu();
		((TextView)findViewById(R.id.folder_name)).setText(uploadPathStack.peek());

		getCurrentFragment().refresh();
	}

	/**
	 * Leaves upload or another mode without transferring. listMode is set to NORMAL before the
	 * peek, so the title shows fileStack's top, not the upload folder.
	 */
	private void cancelAction()
	{
		AppState.getInstance().selectedFiles.clear();
		AppState.getInstance().listMode = Mode.NORMAL;
		invalidateOptionsMenu();
		((TextView)(findViewById(R.id.folder_name))).setText(getCurrentStack().peek());
		getCurrentFragment().refresh();
		resetSearchFilter();
	}

	/**
	 * Queues the selected local files for upload into the current folder.
	 */
	private void uploadSelectedFiles()
	{		
		// The mode is reset before the peek below, so getCurrentStack returns fileStack and the
		// remote folder becomes the target rather than the local folder being browsed. Each
		// selected record supplies the local "path" and the "name".
		AppState.getInstance().listMode = Mode.NORMAL;
		invalidateOptionsMenu();
		getCurrentFragment().refresh();
		resetSearchFilter();
		
		if(AppState.getInstance().selectedFiles != null)
		{
			final String selectedPath = getCurrentStack().peek();
			for(int i = 0; i< AppState.getInstance().selectedFiles.size(); i++)
			{
				final Record file = AppState.getInstance().selectedFiles.get(i);
				final TransferItem item = transferService.new TransferItem();
				item.type = TransferType.UPLOAD;
				item.localPath = file.get("path");
				Record params = new Record();
				params.put("name", file.get("name"));
				params.put("path", selectedPath);
				item.params = params;
				transferService.enqueue(item);
			}
			showStatusDialog();
			AppState.getInstance().selectedFiles.clear();
		}
	}

	private void showStatusDialog()
	{
		TransferStatusDialog dialog = new TransferStatusDialog();
		dialog.show(getFragmentManager(), "ShowStatus");
	}

	private void showCreateFolderDialog()
	{
		TextInputDialog dialog = new TextInputDialog(this, getString(R.string.create_folder),
				getString(R.string.enter_new_folder_name), "",
				getString(R.string.ok),getString(R.string.cancel));
		dialog.show(getFragmentManager(), "CREATE_NEW_FOLDER_TAG");
	}

	/**
	 * At depth 2 one pop reaches the root, so the up arrow and title are cleared ahead of it.
	 * popDirectory then pops, reloads and resets the title. The player and about views have no
	 * stack and are left alone.
	 */
	private void navigateBack()
	{
		System.out.println("Stack size = " + getCurrentStack().size());
		updateTitle();
		if(this.currentView == BrowseMode.MUSIC_PLAYER || currentView == BrowseMode.ABOUT)
		{
		}
		else
		{
			if(getCurrentStack().size() == 2)
			{

				getActionBar().setDisplayHomeAsUpEnabled(false);
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle("");
			}

			if(getCurrentStack().size() > 1)
			{
				popDirectory();
			}
		}
	}

	/**
	 * Builds a new fragment for currentView and stores it in the cached field, so the container
	 * reloads from the stack's current top. Files, recent and favorites follow viewMode, photos
	 * use BrowseFragment and about uses AboutFragment. The player and unknown views give null.
	 */
	private BrowseHost getFragmentForView()
	{
		BrowseHost fragment = null;
		if ( BrowseMode.FILES == currentView  ) 
		{
			if(viewMode == ViewMode.GRID_VIEW)
			{
				this.filesGridFragment = new BrowseFragment();
				return filesGridFragment;
			}
			else
			{
				this.filesListFragment = new FileListFragment();
				return filesListFragment;
			}
		}
		else if(BrowseMode.RECENT == currentView)
		{
			if(viewMode == ViewMode.GRID_VIEW)
			{
				this.recentGridFragment = new BrowseFragment();
				return recentGridFragment;							
			}
			else
			{
				this.recentListFragment = new FileListFragment();
				return recentListFragment;
			}		
		}
		else if(BrowseMode.FAVORITES == currentView)
		{
			if(viewMode == ViewMode.GRID_VIEW)
			{
				this.favoritesGridFragment = new BrowseFragment();
				return favoritesGridFragment;							
			}
			else
			{
				this.favoritesListFragment = new FileListFragment();
				return favoritesListFragment;
			}		
		}
		else if(isVideoView())
		{
			return createVideoFragment();
		}
		else if(isMusicView())
		{
			return createMusicFragment();
		}
		else if(BrowseMode.PHOTOS  == currentView)
		{
			this.photosFragment = new BrowseFragment();
			return photosFragment;
		}
		else if(BrowseMode.ABOUT  == currentView)
		{
			this.aboutFragment = new AboutFragment();
			return aboutFragment;
		}
		return fragment;
	}

	/**
	 * Returns the cached fragment for currentView and creates it on first use. ABOUT and
	 * MUSIC_PLAYER give null here.
	 */
	private BrowseHost getCurrentFragment()
	{
		BrowseHost fragment = null;
		if ( BrowseMode.FILES == currentView  ) 
		{
			if(viewMode == ViewMode.GRID_VIEW)
			{
				if(filesGridFragment == null)
					filesGridFragment = new BrowseFragment();
				return filesGridFragment;
			}
			else
			{
				if(filesListFragment == null)
					filesListFragment = new FileListFragment();
				return filesListFragment;
			}
		}
		else if(isVideoView())
		{
			return getVideoFragment();
		}
		else if(isMusicView())
		{
			return getMusicFragment();
		}
		else if(BrowseMode.PHOTOS  == currentView)
		{
			if(photosFragment == null)
				photosFragment = new BrowseFragment();
			return photosFragment;
		}
		else if(BrowseMode.RECENT == currentView)
		{
			if(viewMode == ViewMode.GRID_VIEW)
			{
				if(recentGridFragment == null)
					recentGridFragment = new BrowseFragment();
				return recentGridFragment;							
			}
			else
			{
				if(recentListFragment == null)
					recentListFragment = new FileListFragment();
				return recentListFragment;
			}		
		}
		else if(BrowseMode.FAVORITES == currentView)
		{
			if(viewMode == ViewMode.GRID_VIEW)
			{
				if(favoritesGridFragment == null)
					favoritesGridFragment = new BrowseFragment();
				return favoritesGridFragment;							
			}
			else
			{
				if(favoritesListFragment == null)
					favoritesListFragment = new FileListFragment();
				return favoritesListFragment;
			}		
		}
		return fragment;
	}

	/**
	 * Maps currentView to its stack. In FILES, the upload stack replaces fileStack while listMode
	 * is UPLOAD. The player and about have no stack and give null, which updateActionBar and
	 * onBackPressed check for.
	 */
	public Stack<String> getCurrentStack()
	{
		if ( BrowseMode.FILES == currentView  )
		{
			if(AppState.getInstance().listMode == Mode.UPLOAD)
				return uploadPathStack;
			else
				return fileStack;			
		}
		else if(BrowseMode.RECENT  == currentView)
			return recentStack;
		else if(BrowseMode.FAVORITES  == currentView)
			return favoritesStack;
		else if(BrowseMode.VIDEOS_RECENT  == currentView)
			return videosRecentPathStack;
		else if(BrowseMode.VIDEOS_BYNAME  == currentView)
			return videosByNamePathStack;
		else if(BrowseMode.VIDEOS_BYDATE  == currentView)
			return videosByDatePathStack;
		else if(BrowseMode.MUSIC_PLAYLIST  == currentView)
			return playlistPathStack;
		else if(BrowseMode.MUSIC_ALBUM  == currentView)
			return albumPathStack;
		else if(BrowseMode.MUSIC_SONGS  == currentView)
			return songsPathStack;
		else if(BrowseMode.MUSIC_ARTIST  == currentView)
			return artistPathStack;
		else if(BrowseMode.MUSIC_GENRE  == currentView)
			return genrePathStack;
		else if(BrowseMode.PHOTOS == currentView)
			return photosPathStack;
		return null;

	}

	/**
	 * Maps tab ids to left-menu positions and reuses onLeftRowSelected; an unknown id falls back
	 * to position 0.
	 */
	@Override
	public void onTabChanged(String tabId) {
		int position = 0;
		if(tabId.equalsIgnoreCase("Files"))
		{
			position = 0;
		}
		else if(tabId.equalsIgnoreCase("Music"))
		{
			position = 1;
			((TextView)(findViewById(R.id.folder_name))).setVisibility(View.GONE);
		}
		else if(tabId.equalsIgnoreCase("Recent"))
			position = 2;
		else if(tabId.equalsIgnoreCase("Fav"))
			position = 3;

		onLeftRowSelected(position);

	}

	/**
	 * A depth above 1 shows the up arrow with the back title, and a depth of 1 or 0 hides it. With
	 * no stack (player, about) the bar is left as it is.
	 */
	private void updateActionBar()
	{
		if(getCurrentStack() != null)
		{
			ActionBar actionBar = this.getActionBar();
			if(getCurrentStack().size()>1)
			{				
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowTitleEnabled(true);		
				actionBar.setTitle(R.string.back);				
			}
			else
			{									
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setTitle("");								

			}
		}
	}

	/**
	 * Positions: 0 files, 1 music, 2 photos, 3 videos, 4 player, 5 recent, 6 favorites, 7 logout,
	 * 8 about, 9 transfer status. Any open action mode ends and the sliding menu closes first.
	 */
	@Override
	public void onLeftRowSelected(int position)
	{
		if(actionMode != null)
		{
			actionMode.finish();
		}
		
		getSlidingMenu().showContent(true);
		switch (position) {
		case 0:

			//Files tab
			((TextView)(findViewById(R.id.folder_name))).setVisibility(View.VISIBLE);			
			musicTabsContainer.setVisibility(View.GONE);
			videoTabsContainer.setVisibility(View.GONE);

			// Switching into files reuses the cached fragment at its old depth. Selecting files
			// again while already there in NORMAL mode resets the stack to [""] and loads the
			// root. In edit, upload or paste mode a reselect leaves the stack and fragment alone,
			// which keeps the selection.
			if(this.currentView != BrowseMode.FILES)
			{
				currentView = BrowseMode.FILES;
				updateTitle();
				invalidateOptionsMenu();
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getCurrentFragment());
				trans.commit();
			}
			else if(AppState.getInstance().listMode == Mode.NORMAL)
			{
				//Reset the stack.
				getCurrentStack().removeAllElements();
				getCurrentStack().push("");
				invalidateOptionsMenu();
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
				trans.commit();

				if(findViewById(R.id.folder_name) != null )
				{
					TextView nameView = (TextView) (findViewById(R.id.folder_name));
					if(AppState.getInstance().localMode)
					{
						String path = getCurrentStack().peek();
						if(path.length() > 0)
						{
							String roothome = AppUtils.getDownloadsFolder(this);
							nameView.setText(path.substring(roothome.length() + 1));
						}
						else
							nameView.setText(rootName);
					}
					else
						nameView.setText(rootName);

				}
			}
			updateActionBar();
			break;
		case 1:

			//Music tab
			((TextView)(findViewById(R.id.folder_name))).setVisibility(View.VISIBLE);
			musicTabsContainer.setVisibility(View.VISIBLE);
			videoTabsContainer.setVisibility(View.GONE);
			// loadMode goes back to NORMAL so a half-done playlist pick does not carry over. The
			// view is the last music tab, or playlists by default, and updateMusicTabs loads it
			// through selectMusicTab.
			AppState.getInstance().loadMode = Action.NORMAL;
			if(lastMusicView != null)
				currentView = lastMusicView;
			else
				currentView = BrowseMode.MUSIC_PLAYLIST;
			musicTabsContainer.setVisibility(View.VISIBLE);
			updateTitle();
			updateMusicTabs();
			updateActionBar();
			break;
		case 4:
			//Player
			((TextView)(findViewById(R.id.folder_name))).setVisibility(View.GONE);
			videoTabsContainer.setVisibility(View.GONE);
			musicTabsContainer.setVisibility(View.GONE);
			// The same playerFragment is swapped in each time.
			if(this.currentView != BrowseMode.MUSIC_PLAYER)
			{
				currentView = BrowseMode.MUSIC_PLAYER;
				invalidateOptionsMenu();
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, playerFragment);	        
				trans.commit();
			}
			updateActionBar();
			break;
		case 2:
			//Photos tab
			TextView name = (TextView) (findViewById(R.id.folder_name));
			name.setVisibility(View.VISIBLE);
			name.setText(R.string.photos);
			musicTabsContainer.setVisibility(View.GONE);
			videoTabsContainer.setVisibility(View.GONE);
			if(this.currentView != BrowseMode.PHOTOS)
			{
				currentView = BrowseMode.PHOTOS;
				invalidateOptionsMenu();
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getCurrentFragment());	        
				trans.commit();		
			}
			updateActionBar();
			break;
			
		case 5:
			//Recent tab
			TextView rname = (TextView) (findViewById(R.id.folder_name));
			rname.setVisibility(View.VISIBLE);
			rname.setText(R.string.recentfiles);
			musicTabsContainer.setVisibility(View.GONE);
			videoTabsContainer.setVisibility(View.GONE);
			if(this.currentView != BrowseMode.RECENT)
			{
				currentView = BrowseMode.RECENT;
				invalidateOptionsMenu();
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getCurrentFragment());	        
				trans.commit();		

			}
			updateActionBar();
			break;
		case 3:
			//Videos tab
			name = (TextView) (findViewById(R.id.folder_name));
			name.setVisibility(View.VISIBLE);
			videoTabsContainer.setVisibility(View.VISIBLE);
			musicTabsContainer.setVisibility(View.GONE);
			// Uses the last video tab, or recent videos by default; updateVideoTabs loads it.
			if(lastVideoView != null)
				currentView = lastVideoView;
			else
				currentView = BrowseMode.VIDEOS_RECENT;
			updateTitle();
			videoTabsContainer.setVisibility(View.VISIBLE);
			updateVideoTabs();
			updateActionBar();
			break;
		case 6:
			//Favorites tab
			TextView fname = (TextView) (findViewById(R.id.folder_name));
			fname.setVisibility(View.VISIBLE);
			musicTabsContainer.setVisibility(View.GONE);
			videoTabsContainer.setVisibility(View.GONE);
			// Follows the same reset rule as files: reselecting favorites returns to the list of
			// lists.
			if(this.currentView != BrowseMode.FAVORITES)
			{
				currentView = BrowseMode.FAVORITES;
				invalidateOptionsMenu();
				fname.setText(R.string.favorites);
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getCurrentFragment());	        
				trans.commit();		
			}
			else
			{
				//Reset the stack.
				getCurrentStack().removeAllElements();
				getCurrentStack().push("");
				invalidateOptionsMenu();
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
				trans.commit();
			}
			updateActionBar();
			break;

			
		// Takes the same steps as the logout menu item.
		case 7:
			//logout
			AppState.getInstance().skipLockCheck = true;
			transferService.cancelAll();	    		
			super.onBackPressed();
			break;
			
		case 8:
			//About tab
			getActionBar().setDisplayShowTitleEnabled(false);
			TextView dname = (TextView) (findViewById(R.id.folder_name));
			dname.setVisibility(View.GONE);
			musicTabsContainer.setVisibility(View.GONE);
			videoTabsContainer.setVisibility(View.GONE);
			if(this.currentView != BrowseMode.ABOUT)
			{
				currentView = BrowseMode.ABOUT;
				invalidateOptionsMenu();
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());	        
				trans.commit();		
			}
			updateActionBar();
			break;
	    // Shows transfers without leaving the current view.
	    case 9:
	    	//Upload status
	    	showStatusDialog();
	    	break;
		default:
			System.out.println("ServerActivity::onLeftViewRowSelected - Invalid position " + position);
			break;
		}
	}

	/**
	 * The listener is set before the switch so the player's view-ready callback can start playback
	 * once its views exist. Row 4 is highlighted and then selected.
	 */
	private void showPlayerWithListener(MusicPlayerFragment.OnViewReadyListener listener)
	{
		if(listener != null)
			playerFragment.setReadyListener(listener);
		leftFragment.selectRow(4);
		onLeftRowSelected(4);
	}

	@Override
	public void onItemSelected(Record entry, int position) {
		handleItemClick(entry,position);
	}

	@Override
	public void onGridItemSelected(Record entry, int position) {
		handleItemClick(entry,position);
	}
	
	/**
	 * Routes a click by the fragment's list command. In "entry" lists, folders, photo months,
	 * album, artist or genre groups and song ranges push a new level and reload a fresh fragment,
	 * while single songs, videos, photos and other files open. In "favoritelist" lists, a list is
	 * opened by its id.
	 */
	private void handleItemClick(Record entry, int position)
	{
		if(getCurrentFragment().getListCommand().equalsIgnoreCase("entry"))
		{
			if(entry.get("type") != null && entry.get("type").equalsIgnoreCase("dir"))
			{
				//This is a folder
				if(actionMode != null)
				{
					actionMode.finish();
				}
				// Clearing the search view keeps the old filter text from applying to the new
				// level.
				searchView.setQuery("", false);
				searchView.clearFocus();
				System.out.println("elementSelected = " + entry.get("name"));
				getCurrentStack().push(entry.get("path"));
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
				trans.commit();
				invalidateOptionsMenu();
				resetSearchFilter();
			}
			else if(entry.get("type") != null && entry.get("type").equalsIgnoreCase("PHOTO_YEARMONTH"))
			{
				if(actionMode != null)
				{
					actionMode.finish();
				}
				searchView.setQuery("", false);
				searchView.clearFocus();
				getActionBar().setDisplayHomeAsUpEnabled(true);
				// The pushed value is the month key. The title reads the localized month name for
				// monthtaken, then yeartaken, then the count in parentheses.
				getCurrentStack().push(entry.get("yearmonthtaken"));
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
				trans.commit();
				setTitle(AppUtils.monthName(Integer.parseInt(entry.get("monthtaken")), getResources().getConfiguration().locale) + " " + entry.get("yeartaken") + " (" + entry.get("yearmonthtakencount") + ")");

				invalidateOptionsMenu();				
			}
			else if(entry.get("type") != null && 
					(entry.get("type").equalsIgnoreCase("album") || entry.get("type").equalsIgnoreCase("artist") || entry.get("type").equalsIgnoreCase("genre")))
			{
				if(actionMode != null)
				{
					actionMode.finish();
				}
				searchView.setQuery("", false);
				searchView.clearFocus();
				getActionBar().setDisplayHomeAsUpEnabled(true);
				// The lower-cased type names the field that holds the group's value. Example: type
				// "Album" with album "Live Set" pushes "album&filtervalue=Live%20Set", and with
				// count 12 the title is "Live Set (12 Songs)".
				getCurrentStack().push(entry.get("type").toLowerCase() + "&filtervalue=" + Uri.encode(entry.get(entry.get("type").toLowerCase())));
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
				trans.commit();
				StringBuffer buffer = new StringBuffer().append(entry.get(entry.get("type").toLowerCase())).append(" (").append(entry.get("count") + " Songs)");
				setTitle(buffer.toString());
				invalidateOptionsMenu();				
			}
			else if(entry.get("type") != null && entry.get("type").equalsIgnoreCase("splitsongs"))
			{
				if(actionMode != null)
				{
					actionMode.finish();
				}

				searchView.setQuery("", false);
				searchView.clearFocus();
				getActionBar().setDisplayHomeAsUpEnabled(true);
				AppState.getInstance().loadMode = Action.NORMAL;
				// A range record pushes its own query; startoffset 200 and count 100 give
				// "song&start=200&count=100". loadMode returns to NORMAL.
				getCurrentStack().push("song&start=" + entry.get("startoffset") + "&count=" + entry.get("count"));
				FragmentTransaction trans =  getFragmentManager().beginTransaction();
				trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
				trans.commit();				
				resetSearchFilter();
				invalidateOptionsMenu();	
			}
			else if(isMusicView())
			{				
				// The whole current list is queued and position is used as is, unlike
				// collectPlayableSongs, which skips non-audio entries. Then the player is shown.
				playQueue(getCurrentFragment().getFileList(),position);
				onLeftRowSelected(4); //Shows the player
			}
			else if(isVideoView())
			{
				//Launch the video preview
				playVideo(entry);
			}
			else if (this.currentView == BrowseMode.PHOTOS)
			{
				openPhotoViewer(entry,getCurrentFragment().getFileList(),position);
			}
			else
			{
				//Start action mode
				actionMode  = startActionMode(new ItemActionCallback(entry, getCurrentFragment().getFileList(), position));				
			}
		}
		else if(getCurrentFragment().getListCommand().equalsIgnoreCase("favoritelist") 
				&& !entry.get("type").equalsIgnoreCase("AUTO_PLAYLIST_TYPE_RECENTLY_ADDED"))
		{
			// A favorite list pushes its id. The automatic recently-added list pushes a fixed
			// marker instead, and its title comes from resources.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getCurrentStack().push(entry.get("id"));			
			setTitle(entry.get("name"));
			FragmentTransaction trans =  getFragmentManager().beginTransaction();
			trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
			trans.commit();
			invalidateOptionsMenu();
		}
		else if(getCurrentFragment().getListCommand().equalsIgnoreCase("favoritelist") 
				&& entry.get("type").equalsIgnoreCase("AUTO_PLAYLIST_TYPE_RECENTLY_ADDED"))
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getCurrentStack().push("AUTO_PLAYLIST_TYPE_RECENTLY_ADDED");			
			setTitle(getResources().getString(R.string.recently_added));
			FragmentTransaction trans =  getFragmentManager().beginTransaction();
			trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
			trans.commit();
			invalidateOptionsMenu();
		}

		updateActionBar();
	}

	/**
	 * Needs this.menu to be set. After the icon change, a new fragment of the chosen mode replaces
	 * the current one.
	 */
	private void refreshViewModeIcon()
	{
		if(viewMode == ViewMode.GRID_VIEW)
		{				
			menu.findItem(R.id.view_mode).setIcon(R.drawable.list);
		}
		else
		{				
			menu.findItem(R.id.view_mode).setIcon(R.drawable.grid);
		}		
		FragmentTransaction trans =  getFragmentManager().beginTransaction();
		trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
		trans.commit();
	}

	/**
	 * In edit mode back does nothing; cancel_edit is the way out of that mode.
	 */
	@Override
	public void onBackPressed()
	{
		if(AppState.getInstance().listMode == Mode.EDIT)
		{
			return;
		}			
		// At the root, in the player, or in views without a stack, back goes to toggle() instead of
		// popping.
		if(this.currentView != BrowseMode.MUSIC_PLAYER && this.getCurrentStack() != null && this.getCurrentStack().size()>1)
		{
			navigateBack();
		}
		else
		{
			toggle();
		}
	}

	/**
	 * Pops one level and hides the up arrow once back at the root. It then loads a new fragment
	 * for the new top and clears the search title.
	 */
	private void popDirectory(){		
		getCurrentStack().pop();	
		if(getCurrentStack().size() == 1)
		{
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
		FragmentTransaction trans =  getFragmentManager().beginTransaction();
		trans.replace(rightFragmentContainerId, (Fragment) getFragmentForView());
		trans.commit();
		invalidateOptionsMenu();
		resetSearchFilter();
	}

	/**
	 * The title lives on the current fragment, and updateTitle shows it. resetSearchFilter clears
	 * it so the default label returns.
	 */
	private void setTitle(String title)
	{
		getCurrentFragment().setTitle(title);
		updateTitle();
	}

	private void resetSearchFilter()
	{
		getCurrentFragment().setTitle(null);
		updateTitle();
	}

	/**
	 * A title stored on the fragment wins; otherwise each view has its own label. For files, the
	 * root shows rootName, a local path is shown relative to the downloads folder and a remote
	 * path as is. Other views leave the text unchanged.
	 */
	private void updateTitle()
	{
		TextView nameView = (TextView) (findViewById(R.id.folder_name));
		if(nameView == null)
			return;
		
		String title = getCurrentFragment().getName();
		if(title != null)
		{
			nameView.setText(title);
		}
		else
		{
			if(this.currentView == BrowseMode.MUSIC_PLAYLIST)
				nameView.setText(R.string.playlist);
			else if(this.currentView == BrowseMode.MUSIC_ALBUM)
				nameView.setText(R.string.album);
			else if(this.currentView == BrowseMode.MUSIC_SONGS)
				nameView.setText(R.string.songs);
			else if(this.currentView == BrowseMode.MUSIC_ARTIST)
				nameView.setText(R.string.artist);
			else if(this.currentView == BrowseMode.MUSIC_GENRE)
				nameView.setText(R.string.genre);
			else if(this.currentView == BrowseMode.VIDEOS_BYDATE)
				nameView.setText(R.string.videosbydate);
			else if(this.currentView == BrowseMode.VIDEOS_BYNAME)
				nameView.setText(R.string.videosbyname);
			else if(this.currentView == BrowseMode.VIDEOS_RECENT)
				nameView.setText(R.string.recentvideos);
			else if(this.currentView == BrowseMode.PHOTOS)
				nameView.setText(R.string.photos);
			else if(this.currentView == BrowseMode.FILES )
			{
				if(getCurrentStack().peek().isEmpty())
					nameView.setText(rootName);
				else
				{
					if(AppState.getInstance().localMode)
					{
						String root = AppUtils.getDownloadsFolder(this);
						// With downloads folder "/sdcard/Dl" and top "/sdcard/Dl/docs", the
						// substring from length + 1 = 11 gives "docs", which drops the slash as
						// well.
						nameView.setText(getCurrentStack().peek().substring(root.length() + 1));
					}
					else
						nameView.setText(getCurrentStack().peek());
				}
			}
		}
	}

	/**
	 * The viewer gets only images, so the start index drops the non-images before the clicked
	 * entry. Example: [dir, dir, a.jpg, b.png] clicked at 3 gives fixedIndex 2 and start index 1,
	 * which is b.png. The list goes through AppState.photos, not the extras.
	 */
	public void openPhotoViewer(Record selectedEntry, RecordList fileList, int position)
	{
		int fixedIndex = 0;
		RecordList filteredList = new RecordList();
		for(int i = 0; i < fileList.size(); i++)
		{
			Record entry = fileList.get(i);
			String ext = entry.get("ext");
			if(AppUtils.isImageExtension(ext))
			{				
				filteredList.add(entry);
			}
			else if(i < position)
			{				
				fixedIndex++;
			}
		}
		AppState.getInstance().skipLockCheck = true;
    	AppState.getInstance().photos = filteredList;
    	Intent photoViewLauncher = new Intent(getApplicationContext(), PhotoViewerActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("startindex", position - fixedIndex);
		photoViewLauncher.putExtras(extras);		
		startActivity(photoViewLauncher);
	}
	
	/**
	 * collectPlayableSongs sets playIndex to the clicked song's place among the audio entries, and
	 * the ready callback plays from there.
	 */
	public void playAudioAt(int position)
	{
		System.out.println("Playing audio index = " + position);
		final RecordList playQueue = collectPlayableSongs(position);
		showPlayerWithListener(new MusicPlayerFragment.OnViewReadyListener() {			
			public void onViewReady() {
				playQueue(playQueue,playIndex);
				playerFragment.setReadyListener(null);
			}
		});						
	}
	
	/////////////////////////////Actions Start Here/////////////////////////

	//File actions
	private void downloadFolder()
	{
		// Queues every non-folder entry of the current list and skips subfolders; 5 entries with 2
		// folders queue 3, and the toast says 3.
		RecordList fileList  = getCurrentFragment().getFileList();
		int downloadCount = 0;
		for(int i = 0; i < fileList.size(); i++)
		{
			Record entry = fileList.get(i);
			if (!entry.get("type").equalsIgnoreCase("dir")) 
			{		
				downloadCount++;
				queueDownload(entry,false);				
			}
		}

		Toast.makeText(this,AppState.getInstance().serverActivity.getString(R.string.queued_dlwd) 
				+ " " + downloadCount + " " + AppState.getInstance().serverActivity.getString(R.string.files_for_download), Toast.LENGTH_SHORT).show();		
		showStatusDialog();
	}

	/**
	 * showDialog false lets downloadFolder queue many entries and open the status dialog once at
	 * the end.
	 */
	public void queueDownload(Record entry, boolean showDialog)
	{
		AppUtils.queueDownload(entry);
		if(showDialog)
			showStatusDialog();
	}

	/**
	 * Asks the server to start a conversion job for the file. onResponse toasts the outcome under
	 * START_JOB_TAG.
	 */
	public void startJob(Record item)
	{
		String url = AppState.getInstance().getActiveUrl() + "/core/startjob?path=" + Uri.encode(item.get("path"));
		networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
		networkCall.tag = "START_JOB_TAG";
		networkCall.execute();	
	}

	public void showInfoDialog(Record entry)
	{
		FileInfoDialog dialog = new FileInfoDialog(entry); 
		dialog.show(getFragmentManager(), "InfoDialog");	
	}

	public void addToQueue(Record entry)
	{
		RecordList playQueue = new RecordList();
		playQueue.add(entry);
		enqueueSongs(playQueue);
		Toast.makeText(this, getString(R.string.addto_musicqueue_success), Toast.LENGTH_SHORT).show();
	}

	
	/**
	 * Music stops so it does not play under the video. skipLockCheck keeps the pause from arming
	 * the lock.
	 */
	public void playVideo(Record item)
	{
		AppState.getInstance().skipLockCheck = true;
		playerFragment.stop();
		Intent videoPlayback = new Intent(getApplicationContext(), VideoPreviewActivity.class);
		Bundle extras = new Bundle();
		extras.putString("path",item.get("path"));
		extras.putString("name", item.get("name"));
		extras.putString("ext", item.get("ext"));
		videoPlayback.putExtras(extras);		
		startActivity(videoPlayback);		
	}

	/**
	 * Works in two steps: getauthurl returns a query string, and onResponse appends it to a direct
	 * download URL that opens through a chooser.
	 */
	public void openWithAuth(Record item)
	{
		selectedItem = item;
		String url = AppState.getInstance().getActiveUrl() + "/core/getauthurl";
		networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
		networkCall.tag = "OPEN_WITH_AUTH_URL_TAG";
		networkCall.execute();
	}
	
	/**
	 * Local files open directly. Remote files are downloaded into the cache under
	 * DOWNLOAD_AND_OPEN_TAG and opened from onResponse.
	 */
	public void openFile(Record item)
	{
		if(AppState.getInstance().localMode)
			AppUtils.openFile(item, this);
		else
		{
			selectedItem = item;

			// Files over 15*1024*1024 = 15,728,640 bytes (15 MiB) get a warning dialog instead of
			// being fetched. fullsize must parse as a long.
			if(Long.parseLong(selectedItem.get("fullsize")) > 15*1024*1024)
			{
				AlertDialogFragment dialog = new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null); 
				dialog.header = AppState.getInstance().serverActivity.getString(R.string.large_file);
				dialog.message = AppState.getInstance().serverActivity.getString(R.string.large_file_msg);
				dialog.show(getFragmentManager(), "LargeFileDialog");		
			}
			else
			{
				progressDialog = ProgressDialog.show(this,
						"",
						"Preparing ...", true, false);
				String download = AppState.getInstance().getActiveUrl() + "/core/downloadfile?filepath=" + Uri.encode(selectedItem.get("path")) + "&filename=" + Uri.encode(selectedItem.get("name"));
				networkCall = new HttpRequestTask(download, HttpMethod.DOWNLOAD_FILE, this);
				// The external cache is tried first. getExternalCacheDir returns null when shared
				// storage is not available, and then the internal cache is used.
				File targetDir = getApplicationContext().getExternalCacheDir();
				if(targetDir == null)
					targetDir = getApplicationContext().getCacheDir();

				if(!targetDir.exists())
					targetDir.mkdirs();

				String targetPath = cacheFilePath(targetDir, selectedItem.get("name"));
				networkCall.downloadPath = targetPath;
				System.out.println("Saving " + selectedItem.get("name") + "--->" + networkCall.downloadPath);
				networkCall.tag = "DOWNLOAD_AND_OPEN_TAG";
				networkCall.execute();
			}
		}
	}
	
	/**
	 * Follows the same download path as openFile, but the response shares the cached file instead
	 * of opening it. Local files are shared directly.
	 */
	public void downloadFile(Record item)
	{
		selectedItem = item;
		if(!AppState.getInstance().localMode)
		{
			String msg = getResources().getString(R.string.preparing_msg);
			// The same 15 MiB limit as in openFile applies; larger files get only the warning.
			if(Long.parseLong(selectedItem.get("fullsize")) > 15*1024*1024)
			{
				AlertDialogFragment dialog = new AlertDialogFragment(DialogMode.OK_CANCEL_MODE,null); 
				dialog.header = getResources().getString(R.string.large_file);
				dialog.message = getResources().getString(R.string.large_file_msg);
				dialog.show(getFragmentManager(), "LargeFileDialog");		
			}
			else
			{
				progressDialog = ProgressDialog.show(this,
						"",
						msg, true, false);
				String download = AppState.getInstance().getActiveUrl() + "/core/downloadfile?filepath=" + Uri.encode(selectedItem.get("path")) + "&filename=" + Uri.encode(selectedItem.get("name"));
				networkCall = new HttpRequestTask(download, HttpMethod.DOWNLOAD_FILE, this);
				File targetDir = null;

				targetDir = getApplicationContext().getExternalCacheDir();

				if(targetDir == null)
					targetDir = getApplicationContext().getCacheDir();

				if(!targetDir.exists())
					targetDir.mkdirs();

				String targetPath = cacheFilePath(targetDir, selectedItem.get("name"));

				// The file is saved under its real name, as openFile does.
				networkCall.downloadPath = targetPath;
				System.out.println("Saving " + selectedItem.get("name") + "--->" + networkCall.downloadPath);
				networkCall.tag = "DOWNLOAD_AND_EMAIL_TAG";
				networkCall.execute();
			}
		}
		else{
			AppUtils.shareFile(item, this);
		}
	}

	/**
	 * getName keeps only the last name segment, so "a/b.pdf" or "../b.pdf" becomes "b.pdf"
	 * directly inside targetDir.
	 */
	private String cacheFilePath(File targetDir, String name)
	{
		return new File(targetDir, new File(name).getName()).getAbsolutePath();
	}

	/**
	 * The dialog starts with the current name, and onTextEntered builds the new path from the
	 * record's dirpath.
	 */
	public void renameFile(Record item)
	{
		selectedItem = item;
		TextInputDialog dialog = new TextInputDialog(this, getString(R.string.rename_file),
				"", item.get("name"),
				getString(R.string.ok),getString(R.string.cancel));
		dialog.show(getFragmentManager(), "RENAME_FILE_TAG");		
	}
	
	/**
	 * Uses the same picker flow as the folder favorite, but tagged SET_FAVORITE_TAG so
	 * onChoiceSelected sends this item's path.
	 */
	public void chooseFavorite(Record item)
	{
		selectedItem = item;
		String url = AppState.getInstance().getActiveUrl() + "/core/getallfavoritelists?type=favorites";
		networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
		networkCall.tag = "LAUNCH_SET_FAVLIST_SPINNER_TAG";
		networkCall.execute();			
	}
	
	////////////////////////////Music related//////////////////////////////

	private RecordList collectPlayableSongs(int selectedIndex)
	{
		RecordList fileList  = getCurrentFragment().getFileList();
		RecordList queueList = new RecordList();
		int fixedIndex = 0;
		for(int i = 0; i < fileList.size(); i++)
		{
			Record entry = fileList.get(i);
			String ext = entry.get("ext");
			if(AppUtils.isAudioExtension(ext))
			{
				//Audio file. add to play queue
				queueList.add(entry);				
			}
			else if(i < selectedIndex)
				fixedIndex++;
		}

		playIndex = selectedIndex - fixedIndex;
		return queueList;
	}
	
	/////////////////////Music and Netwotk calls related///////////////////////
	
	@Override
	public void onResponse(boolean status, HttpRequestTask task) 
	{
		// Routes by the tag the request was given. On failure only the two download tags react, by
		// dismissing the progress dialog and showing an error; other tags have no failure handling
		// here.
		String tag = task.tag;

		if(status)
		{
			if(tag.equalsIgnoreCase("OPEN_WITH_AUTH_URL_TAG"))
			{
				String url = AppState.getInstance().getActiveUrl() + "/download?filepath=" + Uri.encode(selectedItem.get("path")) + "&filename=" + Uri.encode(selectedItem.get("name")) + "&" + task.responseBuffer.toString();
				String type = URLConnection.guessContentTypeFromName(selectedItem.get("name"));
				if(type == null)
				{
					type = AppUtils.getEpubMimeType(selectedItem.get("ext"));
					if(type == null)
						type = "*/*";
				}				
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), type);
				AppState.getInstance().skipLockCheck = true;
				startActivity(Intent.createChooser(intent, "Open..."));			
			}
			else if(tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG"))
			{			
				progressDialog.dismiss();

				// A copy is changed so selectedItem keeps the server path, and the copy points to
				// the cached file.
				Record entry = (Record) selectedItem.clone();

				entry.put("path", task.downloadPath);
				AppState.getInstance().skipLockCheck = true;
				AppUtils.openFile(entry, this);
			}
			else if(tag.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG"))
			{			
				progressDialog.dismiss();

				Record entry = (Record) selectedItem.clone();

				entry.put("path", task.downloadPath);
				AppState.getInstance().skipLockCheck = true;
				AppUtils.shareFile(entry, this);
			}
			else if(tag.equalsIgnoreCase("START_JOB_TAG"))
			{
				if(AppUtils.isSuccessResponse(task))
				{
					Toast.makeText(AppState.getInstance().serverActivity, "Queued for Conversion", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(AppState.getInstance().serverActivity, "Failed Action", Toast.LENGTH_SHORT).show();		    		
				}
			}
			else if(tag.equalsIgnoreCase("LAUNCH_SET_FAVLIST_SPINNER_TAG")
					|| tag.equalsIgnoreCase("LAUNCH_FOLDER_SET_FAVLIST_SPINNER_TAG"))
			{
				XmlResponseParser parser = new XmlResponseParser();		    				

				ByteArrayInputStream in = new ByteArrayInputStream(task.responseBuffer.toByteArray());
				try {
					parser.parse(in, "favoritelist");
					BitrateDialog dialog = new BitrateDialog(this, parser.result, 0, getString(R.string.select_favorite),
							getString(R.string.ok),getString(R.string.cancel));
					// Both favorite-list calls get the same picker. Its tag tells onChoiceSelected
					// whether to favorite selectedItem or the current folder.
					if(tag.equalsIgnoreCase("LAUNCH_FOLDER_SET_FAVLIST_SPINNER_TAG"))
						dialog.show(getFragmentManager(), "SET_FOLDER_FAVORITE_TAG");
					else
						dialog.show(getFragmentManager(), "SET_FAVORITE_TAG");
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			

			}
			else if(tag.equalsIgnoreCase("LAUNCH_SET_PLAYLIST_SPINNER_TAG"))
			{
				XmlResponseParser parser = new XmlResponseParser();		    				

				ByteArrayInputStream in = new ByteArrayInputStream(task.responseBuffer.toByteArray());
				try {
					parser.parse(in, "favoritelist");
					PlaylistPickerDialog dialog =  new PlaylistPickerDialog(this,this, parser.result, 0, getString(R.string.Add_to_playlist),
							getString(R.string.ok),getString(R.string.cancel));
					dialog.show(getFragmentManager(), "ADDTO_PLAYLIST_TAG");
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			

			}
			else if(tag.equalsIgnoreCase("SHARE_ITEM_TAG"))
			{
				XmlResponseParser parser = new XmlResponseParser();		    				

				ByteArrayInputStream in = new ByteArrayInputStream(task.responseBuffer.toByteArray());
				try {
					parser.parse(in, "share");
					// The link comes from the first parsed record. Choice 0 sends it and choice 1
					// copies it, matching onChoiceSelected.
					shareUrl = (parser.result.get(0)).get("shareurl");
					RecordList choiceList = new RecordList();
					Record link = new Record();
					link.put("name", getResources().getString(R.string.send_link));
					Record copylink = new Record();
					copylink.put("name",getResources().getString(R.string.copy_link));
					choiceList.add(link);
					choiceList.add(copylink);
					BitrateDialog dialog = new BitrateDialog(this, choiceList, 0, getString(R.string.share_link_ready),
							getString(R.string.ok),getString(R.string.cancel));
					dialog.show(getFragmentManager(), tag);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}			
			}
			else if(tag.equalsIgnoreCase("SET_FAVORITE_TAG") || tag.equalsIgnoreCase("SET_FOLDER_FAVORITE_TAG") )
			{
				if(AppUtils.isSuccessResponse(task))
				{
					Toast.makeText(this, getString(R.string.addto_fav_success), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, getString(R.string.addto_fav_notsuccess), Toast.LENGTH_SHORT).show();
				}
			}
			else if(tag.equalsIgnoreCase("SAVE_CURRENT_PLAYLIST_TAG") && this.currentView==BrowseMode.MUSIC_PLAYER)
			{
				// In the player view a save gets its own message and only clears the selection.
				// Elsewhere, playlist-pick mode also ends and the list reloads. This branch sits
				// before the general SAVE_CURRENT_PLAYLIST_TAG branch, which would otherwise take
				// these responses.
				if(AppUtils.isSuccessResponse(task))
				{
					Toast.makeText(this, getString(R.string.add_currentsong_toplaylist), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, getString(R.string.add_toplaylist_failed), Toast.LENGTH_SHORT).show();
				}
				AppState.getInstance().selectedFiles.clear();				
			}
			else if(tag.equalsIgnoreCase("SAVE_CURRENT_PLAYLIST_TAG"))
			{
				if(AppUtils.isSuccessResponse(task))
				{
					Toast.makeText(this, getString(R.string.added_toplaylist), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, getString(R.string.add_toplaylist_failed), Toast.LENGTH_SHORT).show();
				}
				AppState.getInstance().selectedFiles.clear();				
				AppState.getInstance().loadMode = Action.NORMAL;
				invalidateOptionsMenu(); //Invalidate menu for edit mode
				getCurrentFragment().refresh();

			}
			else if(tag.equalsIgnoreCase("CREATE_PLAYLIST_TAG") || tag.equalsIgnoreCase("CREATE_PLAYLIST_INSPINNER_TAG") )
			{
				if(AppUtils.isSuccessResponse(task))
				{
					Toast.makeText(this, getString(R.string.create_playlist_sucessful), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, getString(R.string.create_playlist_unsucessful), Toast.LENGTH_SHORT).show();
				}
				AppState.getInstance().loadMode = Action.NORMAL;
				invalidateOptionsMenu(); //Invalidate menu for edit mode
				// A playlist made inside the picker reopens the picker so the new list can be
				// chosen; otherwise the list reloads.
				if(tag.equalsIgnoreCase("CREATE_PLAYLIST_INSPINNER_TAG") )
				{
					addToPlaylistDialog();
				}					
				else
					getCurrentFragment().refresh();
			}
			else if(tag.equalsIgnoreCase("CREATE_NEW_FOLDER_TAG"))
			{
				if(AppUtils.isSuccessResponse(task))
				{		    			
					getCurrentFragment().refresh();
				}
				else
				{
					String msg = AppUtils.getResponseMessage(task);		    						    			
					// Shows the server's message, or a fallback text when it is empty.
					Toast.makeText(this, msg.isEmpty() ? getString(R.string.folder_create_failed_permissions) : msg, Toast.LENGTH_LONG).show();
					System.out.println("ServerActivity::onNetworkCallComplete - Command [ " + tag + "] failed with Msg ["+ AppUtils.getResponseMessage(task) + "]");
				}		    		
			}
			else if(tag.equalsIgnoreCase("CREATE_FAVORITELIST_TAG"))
			{
				// The favorite lists are shown again with the new one, or the server's refusal.
				if(AppUtils.isSuccessResponse(task))
					getCurrentFragment().refresh();
				else
					Toast.makeText(this, AppUtils.getResponseMessage(task), Toast.LENGTH_LONG).show();
			}
			else if(tag.equalsIgnoreCase("RENAME_FILE_TAG"))
			{
				if(AppUtils.isSuccessResponse(task))
				{		    			
					getCurrentFragment().refresh();
				}
				else
				{
					String msg = AppUtils.getResponseMessage(task);		    						    			
					Toast.makeText(this, msg.isEmpty() ? getString(R.string.rename_failed) : msg, Toast.LENGTH_LONG).show();
					System.out.println("ServerActivity::onNetworkCallComplete - Command [ " + tag + "] failed with Msg ["+ AppUtils.getResponseMessage(task) + "]");		    						    			
				}		    		
			}		        
			else
				System.out.println("Error: Unknown tag received");
		}
		else
		{
			// Both download failures close the progress dialog and show the same error dialog.
			if(tag.equalsIgnoreCase("DOWNLOAD_AND_OPEN_TAG"))
			{			
				progressDialog.dismiss();
				AlertDialogFragment dialog = new AlertDialogFragment(DialogMode.OK_CANCEL_MODE, null);
				dialog.header = getString(R.string.error);
				dialog.message = getString(R.string.failed_prepare_action);

				dialog.show(getFragmentManager(), "DownloadAndOpenFailure");
			}

			if(tag.equalsIgnoreCase("DOWNLOAD_AND_EMAIL_TAG"))
			{			
				progressDialog.dismiss();
				AlertDialogFragment dialog = new AlertDialogFragment(DialogMode.OK_CANCEL_MODE, null);
				dialog.header = getString(R.string.error);
				dialog.message = getString(R.string.failed_prepare_action); 

				dialog.show(getFragmentManager(), "DownloadAndOpenFailure");
			}

		}
	}

	/**
	 * The queue is replaced and the index set before play, so playback starts at position.
	 */
	public void playQueue(RecordList songList , int position)
	{
		System.out.println("Play song " + position);
		playerFragment.replaceQueue(songList);
		playerFragment.currentIndex = position;
		playerFragment.play();
	}

	public void enqueueSongs(RecordList songList)
	{
		playerFragment.appendToQueue(songList);
	}

	public void saveToPlaylist(String id,RecordList songs)
	{
		// The count goes in the URL and the paths go as POST fields name1 to nameN; two songs give
		// count=2, name1 and name2. addonly=1 is sent with every call.
		String url = AppState.getInstance().getActiveUrl() + "/core/replacefavoritelist?id=" + id + "&count=" + songs.size() + "&addonly=1";
		networkCall = new HttpRequestTask(url, HttpMethod.POST, this);
		networkCall.tag = "SAVE_CURRENT_PLAYLIST_TAG";
		for (int i = 0; i < songs.size(); i++) 
		{
			Record entry = songs.get(i);
			networkCall.addPostParam("name" + (i + 1), entry.get("path"));
		}    		
		networkCall.execute();
	}

	/////////////////////////Dialog Validation and Navigation//////////////////////////

	@Override
	public void onTextEntered(TextInputDialog  dialog ){

		// Routes the entered text by the dialog's tag. selectedItem and the current stack supply
		// the rest of the request.
		if(dialog.getTag().equalsIgnoreCase("CREATE_NEW_FOLDER_TAG"))
		{
			if(AppState.getInstance().localMode)
			{
				//handle it locally
				String fullPath = getCurrentStack().peek() + File.separator +  dialog.input;
				// Local folders are created straight on disk, and only when the path does not
				// exist yet. Remote creation goes to the server with the folder and the name
				// Uri-encoded.
				File f = new File(fullPath);
				if(!f.exists())
				{
					f.mkdir();
					getCurrentFragment().refresh();
				}
			}
			else
			{
				String url = AppState.getInstance().getActiveUrl() + "/app/explorer/createfolder";
				networkCall = new HttpRequestTask(url, HttpMethod.POST, this);
				networkCall.addPostParam("path", Uri.encode(getCurrentStack().peek()));
				networkCall.addPostParam("name", Uri.encode(dialog.input));			
				networkCall.tag = "CREATE_NEW_FOLDER_TAG";
				networkCall.execute();
			}
		}
		else if(dialog.getTag().equalsIgnoreCase("RENAME_FILE_TAG"))
		{
			if(AppState.getInstance().localMode)
			{
				String srcPath = selectedItem.get("path");
				// The new path is dirpath + separator + entered name, so dirpath "/docs" and
				// "b.txt" give "/docs/b.txt" and only the name changes.
				String destPath =  selectedItem.get("dirpath") + File.separator +  dialog.input;	
				System.out.println(srcPath + " -->" + destPath);
				File src = new File(srcPath);
				if(src.exists())
				{
					src.renameTo(new File(destPath));
					getCurrentFragment().refresh();
				}
			}
			else{
				String url = AppState.getInstance().getActiveUrl() + "/app/explorer/renameormove";
				networkCall = new HttpRequestTask(url, HttpMethod.POST, this);
				String srcPath = selectedItem.get("path");
				String destPath =  selectedItem.get("dirpath") + File.separator +  dialog.input;
				networkCall.addPostParam("fromname", Uri.encode(srcPath));
				networkCall.addPostParam("toname", Uri.encode(destPath));
				networkCall.tag = "RENAME_FILE_TAG";
				networkCall.execute();
			}
		}
		else if(dialog.getTag().equalsIgnoreCase("CREATE_FAVORITELIST_TAG"))
		{
			System.out.println("Creating fav list name " + dialog.input);
			String url = AppState.getInstance().getActiveUrl() + "/core/addfavoritelist?name=" + Uri.encode(dialog.input);
			networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
			networkCall.tag = "CREATE_FAVORITELIST_TAG";
			networkCall.execute();
		}

		else if(dialog.getTag().equalsIgnoreCase("CREATE_PLAYLIST_TAG") || dialog.getTag().equalsIgnoreCase("CREATE_PLAYLIST_INSPINNER_TAG") )
		{
			System.out.println("Creating fav list name " + dialog.input);
			String url = AppState.getInstance().getActiveUrl() + "/core/addfavoritelist?type=playlist&name=" + Uri.encode(dialog.input);
			networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
			// The dialog tag passes on to the request so onResponse knows whether to reopen the
			// picker.
			networkCall.tag = dialog.getTag();
			networkCall.execute();
		}
		else if(dialog.getTag().equalsIgnoreCase("GLOBAL_SONG_TITLE_SEARCH_TAG"))
		{
			System.out.println("Searching for title " + dialog.input);
			// The filter is stored in AppState, the song menu switches to its search layout, and
			// the list reloads with the filter.
			AppState.getInstance().searchActive = true;
			AppState.getInstance().searchFilter = dialog.input;
			updateSongsMenu(false);
			getCurrentFragment().refresh();
		}
		else
			System.out.println("ServerActivity::onDialogPositiveClick - Unknown tag [" + dialog.getTag() + "]");

	}

	@Override
	public void onChoiceSelected(BitrateDialog dialog)
	{
		if(dialog.getTag().equalsIgnoreCase("SET_FAVORITE_TAG") || dialog.getTag().equalsIgnoreCase("SET_FOLDER_FAVORITE_TAG"))
		{
			String name = null;
			// SET_FAVORITE_TAG favorites the item chosen earlier, and SET_FOLDER_FAVORITE_TAG the
			// current folder. The list id comes from the record at the spinner's position.
			if(dialog.getTag().equalsIgnoreCase("SET_FAVORITE_TAG"))
				name = Uri.encode(selectedItem.get("path"));
			else
				name = Uri.encode(getCurrentStack().peek());
			String url = AppState.getInstance().getActiveUrl() + "/core/setfavorite?name=" + name + "&id=" + dialog.items.get(dialog.spinner.getSelectedItemPosition()).get("id");

			networkCall = new HttpRequestTask(url, HttpMethod.GET, this);
			networkCall.tag = dialog.getTag();
			networkCall.execute();
		}
		else if(dialog.getTag().equalsIgnoreCase("CREATE_PLAYLIST_TAG") )
		{
			showCreatePlaylistDialog();
		}
		else if(dialog.getTag().equalsIgnoreCase("ADDTO_PLAYLIST_TAG") )
		{
			RecordList playlist = new RecordList();
			// The selection is copied into a new list before being sent.
			playlist.addAll(AppState.getInstance().selectedFiles);
			saveToPlaylist(String.valueOf(dialog.items.get(dialog.spinner.getSelectedItemPosition()).get("id")), playlist);
		}
		else if(dialog.getTag().equalsIgnoreCase("SHARE_ITEM_TAG"))
		{
			// Choice 0 sends a text with the link through a chooser; choice 1 puts the link on the
			// clipboard.
			int pos = dialog.spinner.getSelectedItemPosition();
			if(pos ==0)
			{
				Intent intent = new Intent(Intent.ACTION_SEND);

				final String htmlBody = "<!DOCTYPE html> <html> <body> A new share is available via Sharebox." +
						" You can access it by clicking <a href=" + shareUrl + "> here </a> <br> <a href=http://www.sharebox.example> www.sharebox.example </a> </body> </html> ";

				final String plainBody = " A new share is available via Sharebox." +
						" You can access it by clicking the following link " + shareUrl + "\n \n www.sharebox.example";				
				AppState.getInstance().skipLockCheck = true;
				intent.putExtra(Intent.EXTRA_SUBJECT, "Share Available via Sharebox!");
				intent.putExtra(Intent.EXTRA_TEXT, plainBody);
				intent.setType("text/plain");						
				startActivity(Intent.createChooser(intent, "Send Share Link"));	
			}	
			if(pos ==1)
			{
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
				ClipData clip = ClipData.newPlainText("sharelink", shareUrl);
				clipboard.setPrimaryClip(clip);
			}
		}
		else
			System.out.println("ServerActivity::onGenericSpinnerPositiveClick - Unknown Tag : " + dialog.getTag());

	}

	//Share file/folder
	void shareItem(Record item)
	{		
		startShare(item.get("path"));
	}
	void shareCurrentFolder()
	{
		startShare(getCurrentStack().peek());
	}
	void startShare(String path)
	{
		// The path is kept in a field because the share request is sent only after account
		// validation calls onAccountValidated.
		this.shareLocation = path;		
		AccountInfo info = new AccountInfo(AppState.getInstance().activeDevice);
		AccountValidator validator = new AccountValidator(info, this);
		validator.startLogin();				
	}

	/**
	 * The validator's webShareState picks the share endpoint. The location stored by startShare is
	 * posted, and the answer arrives under SHARE_ITEM_TAG.
	 */
	@Override
	public void onAccountValidated(AccountInfo info,AccountValidator validator) 
	{
		String url = null;
		if(validator.webShareState == WebshareLevel.WEBSHARE)
		{
			url = AppState.getInstance().getActiveUrl() + "/app/webshare/quickshare";
		}
		else
			url = AppState.getInstance().getActiveUrl() + "/app/websharepro/quickshare";

		networkCall = new HttpRequestTask(url, HttpMethod.POST, this);
		networkCall.addPostParam("sharelocation", this.shareLocation);			
		networkCall.tag = "SHARE_ITEM_TAG";
		networkCall.execute();
	}

	@Override
	public void onAccountRejected(AccountInfo info,AccountValidator validator) 
	{
		AlertDialogFragment dialog = new AlertDialogFragment(DialogMode.OK_CANCEL_MODE, null); 
		dialog.header = getString(R.string.inv_config_hdr);
		dialog.message = getString(R.string.inv_account_msg);
		dialog.show(getFragmentManager(), "InvalidConfigDialog");

	}

	
	
	
	
	/////////////////////////Search Code/////////////////////////
	@Override
	public boolean onQueryTextChange(String newText) {
		// Filters the current fragment as the text changes. Returning false leaves the default
		// behaviour to SearchView.
		getCurrentFragment().setFilter(newText);
		return false;
	}

	


	@Override
	public boolean onQueryTextSubmit(String query) {		
		return false;
	}

	@Override
	public void onOk(DialogFragment fragment) {
		// Only the delete confirmation acts on OK here.
		if ("DELETE_CONFIRMATION_TAG".equals(fragment.getTag())) {
			fileOperation.startDelete();      
		}

	}

	@Override
	public void onChange(DialogFragment fragment) {

	}

	@Override
	public void onDefault(DialogFragment fragment) {

	}

	@Override
	public void onCancel(DialogFragment fragment) {

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the folder actions item; this needs this.menu to be set.
		if(event.getAction() == KeyEvent.ACTION_UP && keyCode==KeyEvent.KEYCODE_MENU)
		{
			menu.performIdentifierAction(R.id.folder_actions, 0);
			System.out.println(" button pressed");
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}


	/////////////////////Music Views////////////////////////
	public boolean isMusicView()
	{
		// The player is not counted as a music index view.
		return (currentView == BrowseMode.MUSIC_ALBUM || currentView == BrowseMode.MUSIC_ARTIST
				|| currentView == BrowseMode.MUSIC_GENRE || currentView == BrowseMode.MUSIC_SONGS
				|| currentView == BrowseMode.MUSIC_PLAYLIST);
	}

	public boolean isVideoView()
	{
		return (currentView == BrowseMode.VIDEOS_BYDATE || currentView == BrowseMode.VIDEOS_RECENT
				|| currentView == BrowseMode.VIDEOS_BYNAME);	
	}

	private BrowseHost createVideoFragment()
	{
		if(currentView == BrowseMode.VIDEOS_RECENT)
		{			
			videosRecentFragment = new BrowseFragment();
			return videosRecentFragment;			
		}
		else if(currentView == BrowseMode.VIDEOS_BYNAME)
		{
			videosByNameFragment = new BrowseFragment();
			return videosByNameFragment;						
		}
		else if(currentView == BrowseMode.VIDEOS_BYDATE)
		{
			videosByDateFragment = new BrowseFragment();
			return videosByDateFragment;			
		}
		return null;

	}

	private BrowseHost getVideoFragment()
	{
		if(currentView == BrowseMode.VIDEOS_RECENT)
		{
			if(videosRecentFragment == null)
				videosRecentFragment = new BrowseFragment();
			return videosRecentFragment;							
		}
		else if(currentView == BrowseMode.VIDEOS_BYNAME)
		{
			if(videosByNameFragment == null)
				videosByNameFragment = new BrowseFragment();
			return videosByNameFragment;						
		}
		else if(currentView == BrowseMode.VIDEOS_BYDATE)
		{
			if(videosByDateFragment == null)
				videosByDateFragment = new BrowseFragment();
			return videosByDateFragment;			
		}
		return null;
	}

	private BrowseHost createMusicFragment()
	{
		if(currentView == BrowseMode.MUSIC_PLAYLIST)
		{
			if(useTabletMusicList())
			{
				playlistGridFragment = new BrowseFragment();
				return playlistGridFragment;			
			}
			else{
				playlistListFragment = new FileListFragment(true);
				return playlistListFragment;						
			}
		}
		else if(currentView == BrowseMode.MUSIC_ALBUM)
		{
			if(useTabletMusicList())
			{
				albumGridFragment = new BrowseFragment();
				return albumGridFragment;							
			}
			else{
				albumListFragment = new FileListFragment(true);
				return albumListFragment;
			}		
		}
		else if(currentView == BrowseMode.MUSIC_ARTIST)
		{
			if(useTabletMusicList())
			{
				artistGridFragment = new BrowseFragment();
				return artistGridFragment;			
			}
			else{
				artistListFragment = new FileListFragment(true);
				return artistListFragment;						
			}
		}
		else if(currentView == BrowseMode.MUSIC_GENRE)
		{
			if(useTabletMusicList())
			{
				genreGridFragment= new BrowseFragment();
				return genreGridFragment;							
			}
			else{
				genreListFragment = new FileListFragment(true);
				return genreListFragment;
			}		
		}
		else
		{
			if(useTabletMusicList())
			{
				songsGridFragment = new BrowseFragment();
				return songsGridFragment;							
			}
			else{
				songsListFragment = new FileListFragment(true);
				return songsListFragment;
			}		

		}
	}

	private BrowseHost getMusicFragment()
	{
		if(currentView == BrowseMode.MUSIC_PLAYLIST)
		{
			if(useTabletMusicList())
			{
				if(playlistGridFragment == null)
					playlistGridFragment = new BrowseFragment();
				return playlistGridFragment;							
			}
			else{
				if(playlistListFragment == null)
					playlistListFragment = new FileListFragment(true);
				return playlistListFragment;
			}		
		}
		else if(currentView == BrowseMode.MUSIC_ALBUM)
		{
			if(useTabletMusicList())
			{
				if(albumGridFragment == null)
					albumGridFragment = new BrowseFragment();
				return albumGridFragment;							
			}
			else{
				if(albumListFragment == null)
					albumListFragment = new FileListFragment(true);
				return albumListFragment;
			}		
		}
		else if(currentView == BrowseMode.MUSIC_ARTIST)
		{
			if(useTabletMusicList())
			{
				if(artistGridFragment == null)
					artistGridFragment = new BrowseFragment();
				return artistGridFragment;							
			}
			else{
				if(artistListFragment == null)
					artistListFragment = new FileListFragment(true);
				return artistListFragment;
			}		
		}
		else if(currentView == BrowseMode.MUSIC_GENRE)
		{
			if(useTabletMusicList())
			{
				if(genreGridFragment == null)
					genreGridFragment = new BrowseFragment();
				return genreGridFragment;							
			}
			else{
				if(genreListFragment == null)
					genreListFragment = new FileListFragment(true);
				return genreListFragment;
			}		
		}
		else
		{
			if(useTabletMusicList())
			{
				if(songsGridFragment == null)
					songsGridFragment = new BrowseFragment();
				return songsGridFragment;							
			}
			else{
				if(songsListFragment == null)
					songsListFragment = new FileListFragment(true);
				return songsListFragment;
			}		

		}
	}

	/**
	 * Grid is used only on tablets, for album, artist and genre at their root: ["album"] gives
	 * grid, while ["album", "album&filtervalue=X"] gives list. Playlists and songs always use
	 * lists.
	 */
	private boolean useTabletMusicList()
	{
		if(phoneMode)
			return false;
		
		if(currentView == BrowseMode.MUSIC_PLAYLIST)
			return false;
		if(currentView == BrowseMode.MUSIC_ALBUM
				|| currentView == BrowseMode.MUSIC_ARTIST || currentView == BrowseMode.MUSIC_GENRE)
		{
			return ( getCurrentStack().size() <=1);
		}		
		return false;
	}

	/**
	 * Maps the view to its tab (playlist 0, album 1, songs 2, artist 3, genre 4), then loads and
	 * highlights that tab.
	 */
	private void updateMusicTabs()
	{
		int selectedIndex = 0;
		if(currentView == BrowseMode.MUSIC_ALBUM)
			selectedIndex = 1;
		else if(currentView == BrowseMode.MUSIC_PLAYLIST)
			selectedIndex = 0;
		else if(currentView == BrowseMode.MUSIC_ARTIST)
			selectedIndex = 3;
		else if(currentView == BrowseMode.MUSIC_GENRE)
			selectedIndex = 4;
		else if(currentView == BrowseMode.MUSIC_SONGS)
			selectedIndex = 2;
		else
			currentView = BrowseMode.MUSIC_SONGS; //Note assumed Songs as default
		selectMusicTab(selectedIndex); //update view
		highlightMusicTab(selectedIndex);
	}

	private void updateVideoTabs()
	{
		int selectedIndex = 0;
		if(currentView == BrowseMode.VIDEOS_RECENT)
			selectedIndex = 0;
		else if(currentView == BrowseMode.VIDEOS_BYDATE)
			selectedIndex = 1;
		else if(currentView == BrowseMode.VIDEOS_BYNAME)
			selectedIndex = 2;
		else
			currentView = BrowseMode.VIDEOS_RECENT; //Note assumed Recent as default

		selectVideoTab(selectedIndex); //update view
		highlightVideoTab(selectedIndex);
	}

	/**
	 * Clears every tab and then selects one, so only index shows as selected.
	 */
	private void highlightMusicTab(int index)
	{
		for(int i = 0; i < musicTabs.length; i++)
		{
			musicTabs[i].setSelected(false);
		}
		musicTabs[index].setSelected(true);	
	}
	
	private void highlightVideoTab(int index)
	{
		for(int i = 0; i < videoTabs.length; i++)
		{
			videoTabs[i].setSelected(false);
		}
		videoTabs[index].setSelected(true);	
	}
	
	/**
	 * Each tab's listener keeps its index for selectMusicTab.
	 */
	class MusicTabClickListener implements View.OnClickListener
	{
		int index;
		
		MusicTabClickListener(int index)
		{
			this.index = index;
		}

		@Override
		public void onClick(View v) {

			selectMusicTab(index);
			highlightMusicTab(index);			
		}
		
	}
	
	class VideoTabClickListener implements View.OnClickListener
	{
		int index;
		
		VideoTabClickListener(int index)
		{
			this.index = index;
		}

		@Override
		public void onClick(View v) {

			selectVideoTab(index);
			highlightVideoTab(index);			
		}
		
	}
	
	/**
	 * Sets the view and the remembered music view, and pushes the root marker on first use. It
	 * then returns loadMode to NORMAL and swaps in the cached fragment, so a tab opens at the
	 * depth where it was left.
	 */
	public void selectMusicTab(int index)
	{
		switch(index)
		{
		case 0:
			currentView = BrowseMode.MUSIC_PLAYLIST;
			lastMusicView = BrowseMode.MUSIC_PLAYLIST;
			if(getCurrentStack().isEmpty())
				getCurrentStack().push("");
			break;
		case 1:
			currentView = BrowseMode.MUSIC_ALBUM;
			lastMusicView = BrowseMode.MUSIC_ALBUM;
			if(getCurrentStack().isEmpty())
				getCurrentStack().push("album");
			break;
		case 2:
			currentView = BrowseMode.MUSIC_SONGS;
			lastMusicView = BrowseMode.MUSIC_SONGS;
			if(getCurrentStack().isEmpty())
				getCurrentStack().push("splitsongs");
			break;
		case 3:
			currentView = BrowseMode.MUSIC_ARTIST;
			lastMusicView = BrowseMode.MUSIC_ARTIST;
			if(getCurrentStack().isEmpty())
				getCurrentStack().push("artist");
			break;
		case 4:
			currentView = BrowseMode.MUSIC_GENRE;
			lastMusicView = BrowseMode.MUSIC_GENRE;
			if(getCurrentStack().isEmpty())
				getCurrentStack().push("genre");
			break;
		default:
			break;
		}

		AppState.getInstance().loadMode = Action.NORMAL;
		invalidateOptionsMenu(); //Invalidate menu for edit mode

		FragmentTransaction trans =  getFragmentManager().beginTransaction();
		trans.replace(rightFragmentContainerId, (Fragment) getCurrentFragment());
		trans.commit();
		updateTitle();
	}

	/**
	 * Works like selectMusicTab for videos, except that the title is reset through
	 * resetSearchFilter and loadMode is left as it is.
	 */
	public void selectVideoTab(int index)
	{
		switch(index)
		{
		case 0:
			currentView = BrowseMode.VIDEOS_RECENT;
			lastVideoView = BrowseMode.VIDEOS_RECENT;
			// The video root markers are "recent", "bydate" and "byname". In local mode the root is
			// "", the downloads folder, as for photos.
			if(getCurrentStack().isEmpty())
				getCurrentStack().push(AppState.getInstance().localMode ? "" : "recent");
			break;
		case 1:
			currentView = BrowseMode.VIDEOS_BYDATE;
			lastVideoView = BrowseMode.VIDEOS_BYDATE;
			if(getCurrentStack().isEmpty())
				getCurrentStack().push(AppState.getInstance().localMode ? "" : "bydate");
			break;
		case 2:
			currentView = BrowseMode.VIDEOS_BYNAME;
			lastVideoView = BrowseMode.VIDEOS_BYNAME;
			if(getCurrentStack().isEmpty())
				getCurrentStack().push(AppState.getInstance().localMode ? "" : "byname");
			break;

		default:
			break;
		}
		
		invalidateOptionsMenu(); //Invalidate menu for edit mode

		FragmentTransaction trans =  getFragmentManager().beginTransaction();
		trans.replace(rightFragmentContainerId, (Fragment) getCurrentFragment());
		trans.commit();
		resetSearchFilter();
	}

	/**
	 * A confirmation leaves the screen the same way logout does.
	 */
	@Override
	public void onConfirmed(boolean ok) {
		if (ok) {
			AppState.getInstance().skipLockCheck = true;
			transferService.cancelAll();	    		
			super.onBackPressed();    		     
		}
	}
}
