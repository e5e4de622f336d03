/*
 * Tests the server screen's transfer, sharing, favorites, About and remote-command jobs end to
 * end, driving menus, the left list, dialogs and action modes as a user would after logging in
 * from the start screen. Each test runs against a file server serving its own temp copy of the
 * sample, whose files and command queue the helpers reach by reflection. hold() captures AsyncTask
 * work in a list and release() sends it to the thread pool, so a test can read the transfer status
 * before any transfer begins. Two tests stall one request through a cookie-handler latch so they
 * can act on a transfer that is still running. Teardown pauses the screen, waits for the shared
 * transfer task to end, hides status dialogs and only then stops the server.
 */
package com.talbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Issue 7, jobs 13-16, 21, 22 of the server screen, logged in from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreenJobsTest {
	/**
	 * Set by login(). It is null when a test fails before that point, which stop() checks for.
	 */
	FileServer server;
	/**
	 * The server screen login() reached; the local-mode test replaces it with a second screen.
	 */
	ServerActivity activity;

	/**
	 * Clears a private static field by name; if that field is renamed, the reflection call fails
	 * before any test code runs.
	 */
	@Before
	public void freshFileProvider() {
		// FileProvider keeps the roots it read in a static cache; each test has its own folders.
		ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
	}

	/**
	 * Order matters here: pause, wait out the transfer task, hide status dialogs and idle, then
	 * restore the executor, and stop the server last.
	 */
	@After
	public void stop() {
		if (activity != null) {
			lifecycle().callActivityOnPause(activity); // stops the RMC timer
			// The app's one transfer queue outlives the test: its task must have ended here.
			await(() -> {
				// The queue's private task, read by reflection; a null task counts as ended, as in
				// tests that transfer nothing.
				android.os.AsyncTask<?, ?, ?> t = ReflectionHelpers.getField(activity.transferService, "transferTask");
				return t == null || t.getStatus() == android.os.AsyncTask.Status.FINISHED;
			});
			// Each status dialog polls until "Hide" is pressed.
			for (android.app.Fragment f : activity.getFragmentManager().getFragments())
				if (f instanceof TransferStatusDialog)
					((TransferStatusDialog) f).hidden = true;
			// Lets the pending polls run with hidden set.
			Screen.idle();
		}
		// Restores the default AsyncTask executor even when a test left hold() in force, so held
		// work does not carry over.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Null when login() failed before starting it.
		if (server != null)
			server.stop();
	}

	/**
	 * Instrumentation pauses and resumes screens by hand when no ActivityController is kept for
	 * them.
	 */
	private static android.app.Instrumentation lifecycle() {
		return androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
	}

	/**
	 * Runnables captured while hold() is in force, in the order they were submitted; release()
	 * runs them and empties the list.
	 */
	private final List<Runnable> held = new ArrayList<>();

	/** Background work waits, as behind a slow transfer, until release(). */
	private void hold() {
		// From here on, each AsyncTask submitted is only added to held and does not run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	private void release() {
		// Restores the executor first, so tasks started by the released ones run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The pool may run the released tasks in parallel.
		held.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
		// Cleared so a later release() does not submit them a second time.
		held.clear();
	}

	/** Logs in from the start screen as ServerLoginTest does; the server screen lists the root. */
	private void login(String... settings) throws Exception {
		// Extra settings lines are appended to the copy's server.properties before the server
		// starts, as the About test does with appversion and needsupdate.
		server = Screen.startServer(settings);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		Screen.addAccount(Screen.url(server), "admin", "admin", "");
		ListView accounts = main.findViewById(android.R.id.list);
		await(() -> accounts.getCount() == 2);
		shadowOf(accounts).performItemClick(1);
		activity = Screen.next(main, ServerActivity.class);
		// Documents is a root folder, so its row shows that the root list is displayed.
		waitRows("Documents");
	}

	/** A file as the server holds it, in its own temp copy of the sample. */
	private File served(String path) {
		// root is the server's private served folder, so tests can plant or delete server-side
		// files.
		return new File(ReflectionHelpers.<File>getField(server, "root"), path);
	}

	private File downloaded(String path) {
		// Where the app writes downloads; tests also plant upload sources here.
		return new File(AppUtils.getDownloadsFolder(activity), path);
	}

	private List<String> rows() {
		// Looks only in the right pane, so the left list's texts are not counted; it yields an
		// empty list while that pane holds no list, for instance while About is shown.
		View l = activity.findViewById(R.id.right_fragment_container).findViewById(android.R.id.list);
		return l == null ? List.of() : Screen.texts(l);
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.folder_name)).getText().toString();
	}

	private void waitRows(String... names) {
		// containsAll, so other rows may also be present; the message carries the rows as they
		// were before the wait began.
		assertTrue("rows " + rows(), Screen.waitFor(() -> rows().containsAll(List.of(names))));
	}

	private static void await(java.util.function.BooleanSupplier done) {
		// Fails the test if done is still false after Screen.waitFor's ten seconds.
		assertTrue(Screen.waitFor(done));
	}

	/** Taps the row of the shown list (or grid) that shows name. */
	private void tap(android.widget.AbsListView l, String name) {
		// Only laid-out children are searched, and the child index is passed as the adapter
		// position, which matches only while the first visible row is position 0.
		for (int i = 0; i < l.getChildCount(); i++)
			if (Screen.texts(l.getChildAt(i)).contains(name)) {
				l.performItemClick(l.getChildAt(i), i, l.getAdapter().getItemId(i));
				Screen.idle();
				return;
			}
		throw new AssertionError("no row " + name + " in " + Screen.texts(l));
	}

	private void tap(String name) {
		tap(activity.findViewById(R.id.right_fragment_container).findViewById(android.R.id.list), name);
	}

	private void loginInDocuments() throws Exception {
		login();
		tap("Documents");
		waitRows("welcome.txt");
	}

	private void menu(int id) {
		menu(activity, id);
	}

	/** Picks a menu item as the action bar does: the menu built for the screen as it is now. */
	private void menu(Activity a, int id) {
		// Builds a fresh menu with the activity's own onCreateOptionsMenu, so item visibility
		// follows the screen's current state; a hidden item fails the assert instead of running.
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		MenuItem item = m.findItem(id);
		assertTrue(item.getTitle() + " shown", item.isVisible());
		a.onOptionsItemSelected(item);
		Screen.idle();
	}

	private void left(int row) {
		// Row is an adapter position in the left list: in these tests 0 is the root, 5 Recent
		// Files, 6 favorites lists, 7 ends the session, 8 About.
		ListView rows = (ListView) activity.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list);
		// Taps by the row's text, so that row must be laid out.
		tap(rows, (String) rows.getAdapter().getItem(row));
	}

	/**
	 * Fails with a cast or null error when no alert dialog is showing.
	 */
	private void ok() {
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
	}

	private List<String> dialogTexts() {
		return Screen.texts(Screen.dialog().getWindow().getDecorView());
	}

	private void waitDialog(String text) {
		// Waits for a dialog that fills in only after a request, such as the share and favorites
		// dialogs.
		assertTrue(text, Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains(text)));
	}

	/** Chooses in the open spinner dialog (BitrateDialog) and confirms. */
	@SuppressWarnings("unchecked")
	private void choose(String name) {
		// The first Spinner found depth-first in the dialog.
		Spinner s = findView(Screen.dialog().getWindow().getDecorView(), Spinner.class);
		s.setSelection(((android.widget.ArrayAdapter<String>) s.getAdapter()).getPosition(name));
		// Confirms that name was among the adapter's choices.
		assertEquals(name, s.getSelectedItem());
		ok();
	}

	private static <T extends View> T findView(View v, Class<T> type) {
		// Depth-first, pre-order: v itself first, then its children left to right, stopping at the
		// first match; returns null when none matches.
		T found = type.isInstance(v) ? type.cast(v) : null;
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = findView(((ViewGroup) v).getChildAt(i), type);
		return found;
	}

	private void uploadFrom(String source) {
		menu(R.id.upload_folder);
		// The upload-source dialog's rows are tapped by their label, e.g. "Download Folder".
		tap((ListView) Screen.dialog().findViewById(R.id.xferList), source);
	}

	/** The titles and texts of the posted notifications. */
	private List<String> notifications() {
		// Each notification becomes "title: text", e.g. "note.txt: Upload completed", so tests
		// compare plain strings.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
				.map(n -> n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT)).collect(Collectors.toList());
	}

	private boolean done() {
		// An empty queue counts as done, since allMatch holds on no items.
		return !activity.transferService.transferring && activity.transferService.items.stream().allMatch(i -> i.progress == 100);
	}

	@Test
	public void uploadFromTheDownloadFolderIntoTheCurrentFolder() throws Exception {
		loginInDocuments();
		Files.writeString(downloaded("note.txt").toPath(), "hello upload");
		uploadFrom("Download Folder");
		waitRows("note.txt");
		tap("note.txt");
		// Held so the status can be read while the upload is still queued: its row's cancel button
		// is visible then.
		hold();
		menu(R.id.upload_files);
		ListView transfers = Screen.dialog().findViewById(R.id.xferList);
		assertEquals(List.of("note.txt"), Screen.texts(transfers));
		View row = transfers.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.cancelTransfer).getVisibility());
		release();

		File up = served("Documents/note.txt");
		// Requires both the file on the server and every queue item at 100.
		await(() -> up.exists() && done());
		assertEquals("hello upload", Files.readString(up.toPath()));
		await(() -> findView(row, ProgressBar.class).getProgress() == 100);
		// After completion the cancel button is made invisible, not gone.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cancelTransfer).getVisibility());
		await(() -> notifications().contains("note.txt: Upload completed"));
	}

	/** The system's media store as a gallery app sees it: _id and _data rows, images and videos. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static and keyed by the URI's path, so images and videos form separate tables; onCreate
		 * clears it when the provider is set up in each test.
		 */
		static final Map<String, List<String>> rows = new java.util.HashMap<>();

		public boolean onCreate() {
			rows.clear();
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores projection, selection and order; _id counts from 1 in insertion order.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
			for (String path : rows.getOrDefault(uri.getPath(), List.of()))
				c.addRow(new Object[] {c.getCount() + 1, path});
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Keeps only _data; inserting old.jpg and then new.jpg into images gives them ids 1
			// and 2.
			rows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>()).add(values.getAsString(MediaStore.MediaColumns.DATA));
			return uri;
		}

		// Nothing else is asked of the media store here.
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private void addToGallery(Uri table, String name) throws Exception {
		// Real files under DCIM/Camera, each holding its own name, so the upload has bytes to
		// send.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), name);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		activity.getContentResolver().insert(table, v);
	}

	/** The gallery is a screen of its own: the server screen pauses under it and resumes after. */
	private void pickInGallery(int... tiles) {
		// Paused by hand because Screen.next builds the gallery separately; otherwise the server
		// screen would stay resumed under it.
		lifecycle().callActivityOnPause(activity);
		CustomGalleryActivity gallery = Screen.next(activity, CustomGalleryActivity.class);
		GridView grid = gallery.findViewById(R.id.PhoneImageGrid);
		Screen.idle();
		menu(gallery, R.id.items_selected);
		// Confirming with nothing checked shows a toast and keeps the gallery open.
		assertEquals("Select at least one item.", ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.isFinishing());
		for (int tile : tiles)
			findView(grid.getChildAt(tile), CheckBox.class).performClick();
		menu(gallery, R.id.items_selected);
		assertTrue(gallery.isFinishing());
		lifecycle().callActivityOnResume(activity);
		Screen.idle();
	}

	@Test
	public void photoAndVideoLibrariesUploadTheChosenItemsNewestFirst() throws Exception {
		// Registered under the media authority before login, so the gallery queries this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		login();
		addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "old.jpg");
		addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "new.jpg");
		addToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4");
		tap("Photos");
		waitRows("testcard.jpg");

		uploadFrom("Photo Library");
		pickInGallery(0); // the newest photo comes first
		await(() -> served("Photos/new.jpg").exists() && done());
		// old.jpg, the second tile, was not checked, so it never reaches the server.
		assertFalse(served("Photos/old.jpg").exists());

		uploadFrom("Video Library");
		pickInGallery(0);
		// The video goes into the open folder, Photos, like the photos do.
		await(() -> served("Photos/clip.mp4").exists() && done());
		assertTrue(notifications().containsAll(List.of("new.jpg: Upload completed", "clip.mp4: Upload completed")));
	}

	/** A device with a removable SD card: a second external files folder on its own volume. */
	@Implements(className = "android.app.ContextImpl")
	public static class SdCardShadow extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			// Returns the normal external files folder plus one under an sdcard folder beside the
			// cache dir; the test writes card.txt into that sdcard folder itself.
			File card = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "sdcard");
			return new File[] {getExternalFilesDir(type), new File(card, "Android/data/com.talbebex.android/files")};
		}
	}

	@Test
	@Config(shadows = SdCardShadow.class)
	public void fileSystemAndSdCardSourcesAndCancellingTheChoice() throws Exception {
		loginInDocuments();
		// A file with no extension at the storage root, listed under File System.
		Files.writeString(new File(Environment.getExternalStorageDirectory(), "route-notes").toPath(), "from storage");
		File card = new File(activity.getCacheDir().getParentFile(), "sdcard");
		Files.writeString(Files.createDirectories(card.toPath()).resolve("card.txt"), "from the card");

		uploadFrom("File System");
		waitRows("route-notes");
		menu(R.id.cancel_action); // back to the server folder, nothing sent
		waitRows("welcome.txt");
		assertEquals("/Documents", title());

		uploadFrom("File System");
		waitRows("route-notes");
		tap("route-notes"); // a file without an extension uploads like any other
		menu(R.id.upload_files);
		// A second source is picked right after queuing the first file.
		uploadFrom("SD Card");
		waitRows("card.txt");
		// The title is the sdcard folder's path, not its Android/data subfolder.
		assertEquals(card.getPath(), title());
		tap("card.txt");
		menu(R.id.upload_files);
		await(() -> served("Documents/card.txt").exists() && done());
		assertEquals("from storage", Files.readString(served("Documents/route-notes").toPath()));
		assertEquals("from the card", Files.readString(served("Documents/card.txt").toPath()));
	}

	/** Taps an item of the file's action mode, as the contextual action bar does. */
	private void action(int id) {
		// actionMode is the activity's private field, set after a file row was tapped.
		android.view.ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
		assertTrue(mode.getMenu().findItem(id).isVisible());
		mode.getMenu().performIdentifierAction(id, 0);
		Screen.idle();
	}

	@Test
	public void downloadOneFileIntoItsKindsFolderNotifiesAndShowsInRecent() throws Exception {
		login();
		tap("Photos");
		waitRows("testcard.jpg");
		tap("testcard.jpg");
		hold();
		action(R.id.itemaction_download);
		// Held so the status shows the single queued row before it runs.
		assertEquals(List.of("testcard.jpg"), Screen.texts((ListView) Screen.dialog().findViewById(R.id.xferList)));
		release();
		await(() -> done() && notifications().contains("testcard.jpg: Download completed"));
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(served("Photos/testcard.jpg").toPath()),
				Files.readAllBytes(downloaded("Photos/testcard.jpg").toPath())));
		// Closes the status dialog before the left list is used.
		ok();

		left(5);
		waitRows("testcard.jpg");
		assertEquals("Recent Files", title());
	}

	@Test
	public void folderActionsShareTheLinkAndDownloadTheFolder() throws Exception {
		loginInDocuments();
		// Share folder opens a dialog whose spinner offers Copy link, which puts the link on the
		// clipboard.
		menu(R.id.share_folder);
		waitDialog("Share link ready");
		choose("Copy link");
		String link = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		// Fetched with the JVM's own URL stream, outside the app, to check that the listing names
		// the folder's file and subfolder.
		String listing = new String(new URL(link).openStream().readAllBytes());
		assertTrue(listing, listing.contains("welcome.txt") && listing.contains("Reports"));

		menu(R.id.download_folder);
		// Two, because only files are queued and Reports is left out.
		assertTrue(ShadowToast.showedToast("Queued 2 files for download"));
		await(this::done);
		// The folder's files only: its subfolder Reports is not gone into.
		assertEquals(java.util.Set.of("shopping-list.txt", "welcome.txt"), java.util.Set.of(downloaded("Documents").list()));
	}

	@Test
	public void favoritesNewListFolderAddedAndBrowsedOnFrom() throws Exception {
		login();
		left(6);
		// add_fav_list asks for a name in the generic text dialog.
		menu(R.id.add_fav_list);
		((EditText) Screen.dialog().findViewById(R.id.generic_alert_text)).setText("Work");
		ok();
		waitRows("Work");
		menu(R.id.add_fav_list);
		((EditText) Screen.dialog().findViewById(R.id.generic_alert_text)).setText("Work");
		ok();
		// A second list with the same name is refused with a toast.
		await(() -> ShadowToast.showedToast("A list of that name exists"));

		left(0);
		waitRows("Documents");
		tap("Documents");
		waitRows("welcome.txt");
		// Adds the open folder, /Documents, to the list chosen in the spinner.
		menu(R.id.set_folder_favorite);
		waitDialog("Work");
		choose("Work");
		await(() -> ShadowToast.showedToast("Added to the favorite list."));

		left(6);
		waitRows("Work");
		tap("Work");
		// Browsing from a favorite goes on into subfolders: Work, then Documents, then Reports.
		waitRows("Documents");
		tap("Documents");
		waitRows("Reports", "welcome.txt");
		tap("Reports");
		waitRows("q1-summary.csv");
	}

	@Test
	public void aboutShowsAccountServerUpdateUrlAppVersionAndConnection() throws Exception {
		// The two settings lines make the server report version 2.4.1 with 2.5.0 pending, which
		// About shows as 2.4.1 and Yes.
		login("appversion=2.4.1", "needsupdate=2.5.0");
		left(8);
		View about = activity.findViewById(R.id.right_fragment_container);
		await(() -> about.findViewById(R.id.account) != null);
		// Label and value pairs in exact order; before the network changes, the connection shows
		// as WAN and the URL is the one the account was added with.
		assertEquals(List.of("Account", "admin", "Server version", "2.4.1", "Server update available", "Yes", "Server URL",
				Screen.url(server), "App version", "1.0", "Connected via", "WAN"), Screen.texts(about));

		// On Wi-Fi the server's LAN address is logged into, and About tells so.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The broadcast makes the app pick its URL again; on Wi-Fi that is a localhost address.
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> AppState.getInstance().getActiveUrl().contains("localhost"));
		left(0);
		// Leaving About and opening it again redraws it with the new connection.
		left(8);
		await(() -> Screen.texts(about).containsAll(List.of("LAN", "http://localhost:" + server.getPort())));
	}

	/** What the server's administrator queues for the clients while the screen is open. */
	private void queueRemoteCommand(String rid, String command, String message) {
		synchronized (server) {
			// rmcQueue maps an id to {command, message}; putting the same id twice keeps only the
			// last entry.
			ReflectionHelpers.<Map<String, String[]>>getField(server, "rmcQueue").put(rid, new String[] {command, message});
		}
	}

	@Test
	public void rmcTimerRunsQueuedCommandsInTurnAndABlockEndsTheSession() throws Exception {
		login();
		File kept = downloaded("Documents/kept.txt");
		Files.writeString(kept.toPath(), "local copy");
		// Three commands, ids 7 to 9, whose dialogs follow one another, each after OK on the one
		// before: the message, the wipe, the block.
		queueRemoteCommand("7", "10000", "Maintenance tonight");
		queueRemoteCommand("8", "10001", "");
		queueRemoteCommand("9", "10002", "");
		activity.onRmcTick(); // what the 30 s timer runs
		waitDialog("Maintenance tonight");
		assertTrue(ReflectionHelpers.<Map<?, ?>>getField(server, "rmcQueue").isEmpty()); // acknowledged
		ok();
		assertTrue(dialogTexts().contains("The administrator has wiped this app's data from this device."));
		// The wipe removed files the app had downloaded, such as kept.txt.
		assertFalse(kept.exists());
		ok();
		// The wipe leaves the screen open; only OK on the block finishes it.
		assertFalse(activity.isFinishing());
		assertTrue(dialogTexts().contains("Access from this device has been blocked by the administrator."));
		ok();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelInTheStatusDialogAndLogoutDropQueuedTransfers() throws Exception {
		loginInDocuments();
		hold(); // as behind a long transfer: none has begun
		menu(R.id.download_folder);
		ListView transfers = Screen.dialog().findViewById(R.id.xferList);
		// Download folder queues the two files of Documents in this order, with none started.
		assertEquals(List.of("shopping-list.txt", "welcome.txt"), Screen.texts(transfers));
		// Cancels row 1, welcome.txt, which leaves the list at once.
		transfers.getChildAt(1).findViewById(R.id.cancelTransfer).performClick();
		Screen.idle();
		assertEquals(List.of("shopping-list.txt"), Screen.texts(transfers));
		// Row 7 ends the session while shopping-list.txt is still held.
		left(7);
		assertTrue(activity.isFinishing());
		// Released after logout; the queue is then empty and nothing is written to
		// downloads/Documents.
		release();
		Screen.idle();
		assertTrue(activity.transferService.items.isEmpty());
		assertEquals(0, downloaded("Documents").list().length);
	}

	/** Makes the request for name wait, as on a slow network: asked opens when it is made, go lets it on. */
	static void slowRequest(String name, java.net.CookieHandler cookies, java.util.concurrent.CountDownLatch asked,
			java.util.concurrent.CountDownLatch go) {
		// Replaces the JVM-wide cookie handler, which HttpURLConnection consults before each
		// request, so blocking in get() stalls only requests whose URI contains name.
		java.net.CookieHandler.setDefault(new java.net.CookieHandler() {
			public Map<String, List<String>> get(java.net.URI uri, Map<String, List<String>> headers) throws java.io.IOException {
				if (uri.toString().contains(name))
					try {
						// asked opens when the request starts; the request thread then waits on go
						// with no timeout, so callers must count go down, as the tests' finally
						// blocks do.
						asked.countDown();
						go.await();
					} catch (InterruptedException e) {
						// An interrupt becomes an IOException, which the request sees as a
						// failure.
						throw new java.io.IOException(e);
					}
				// Delegates to the handler in place before, so session cookies still go with each
				// request.
				return cookies.get(uri, headers);
			}

			public void put(java.net.URI uri, Map<String, List<String>> headers) throws java.io.IOException {
				cookies.put(uri, headers);
			}
		});
	}

	@Test
	public void cancellingAQueuedRowOfTheReopenedStatusLeavesTheRunningTransfer() throws Exception {
		login();
		// a.txt is deleted after listing so its download fails, b.bin stalls, and c.txt is
		// cancelled from the reopened status.
		Files.writeString(served("Documents/a.txt").toPath(), "gone before it is fetched");
		Files.write(served("Documents/b.bin").toPath(), new byte[100_000]);
		Files.writeString(served("Documents/c.txt").toPath(), "cancelled");
		tap("Documents");
		waitRows("a.txt", "b.bin", "c.txt");
		Files.delete(served("Documents/a.txt").toPath());
		// Saved so finally can restore it even when an assert fails.
		java.net.CookieHandler cookies = java.net.CookieHandler.getDefault();
		java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1), go = new java.util.concurrent.CountDownLatch(1);
		slowRequest("b.bin", cookies, asked, go);
		try {
			hold(); // none has begun when the status first shows
			menu(R.id.download_folder);
			release();
			await(() -> asked.getCount() == 0); // a.txt failed, b.bin runs
			ok();
			// Left row 9 opens the transfer status again.
			shadowOf((ListView) activity.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list)).performItemClick(9);
			Screen.idle(); // Upload Status: the status again, without the finished row
			ListView transfers = Screen.dialog().findViewById(R.id.xferList);
			// a.txt's failed row is gone; running b.bin is row 0 and c.txt is row 1.
			assertEquals(List.of("b.bin", "c.txt", "shopping-list.txt", "welcome.txt"), Screen.texts(transfers));
			transfers.getChildAt(1).findViewById(R.id.cancelTransfer).performClick();
		} finally {
			// Opened in finally so the stalled request thread never waits forever.
			go.countDown();
			java.net.CookieHandler.setDefault(cookies);
		}
		await(this::done);
		// The running b.bin completes in full; only c.txt was dropped.
		assertEquals(100_000, downloaded("Documents/b.bin").length());
		assertFalse(downloaded("Documents/c.txt").exists());
		ok();
	}

	@Test
	public void cancellingTheRunningRowAfterTheRowOfAJustFinishedTransferStopsIt() throws Exception {
		// a.txt finishes before x.bin stalls, but its row is still drawn; cancelling that stale
		// row must not shift which transfer the next cancel hits.
		login();
		Files.writeString(served("Documents/a.txt").toPath(), "fetched first");
		Files.write(served("Documents/x.bin").toPath(), new byte[100_000]);
		tap("Documents");
		waitRows("a.txt", "x.bin");
		java.net.CookieHandler cookies = java.net.CookieHandler.getDefault();
		java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1), go = new java.util.concurrent.CountDownLatch(1);
		slowRequest("x.bin", cookies, asked, go);
		try {
			hold(); // none has begun when the status shows
			menu(R.id.download_folder);
			ListView transfers = Screen.dialog().findViewById(R.id.xferList);
			release();
			assertTrue(asked.await(10, java.util.concurrent.TimeUnit.SECONDS)); // the others done, x.bin runs, the rows not yet redrawn
			transfers.getChildAt(0).findViewById(R.id.cancelTransfer).performClick(); // a.txt
			Screen.idle();
			// a.txt's row goes, which leaves x.bin at row 2.
			assertEquals(List.of("shopping-list.txt", "welcome.txt", "x.bin"), Screen.texts(transfers));
			// Cancels the running x.bin.
			transfers.getChildAt(2).findViewById(R.id.cancelTransfer).performClick();
			ok();
			shadowOf((ListView) activity.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list)).performItemClick(9);
			Screen.idle(); // Upload Status again, while x.bin still waits
			// Nothing remains queued while x.bin's request still waits.
			assertEquals(List.of("No transfers in progress"), Screen.texts(Screen.dialog().findViewById(R.id.xferList)));
		} finally {
			go.countDown();
			java.net.CookieHandler.setDefault(cookies);
		}
		await(this::done);
		// Stopped partway, so fewer than the 100,000 bytes are written.
		assertTrue(downloaded("Documents/x.bin").length() < 100_000);
		ok();
	}

	@Test
	public void backOnTheStatusEndsItsRefreshing() throws Exception {
		loginInDocuments();
		hold();
		menu(R.id.download_folder);
		Screen.dialog().onBackPressed();
		Screen.idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		// Plain threads, so a task that never ends shows up as a live thread instead of tying up
		// the pool.
		List<Thread> jobs = held.stream().map(Thread::new).collect(Collectors.toList());
		held.clear();
		jobs.forEach(Thread::start);
		for (Thread t : jobs)
			t.join(5000);
		assertTrue(jobs.stream().noneMatch(Thread::isAlive));
	}

	@Test
	public void aDownloadOrUploadTheServerRefusesIsReportedFailed() throws Exception {
		login();
		Files.createDirectories(served("Documents/Drop").toPath());
		tap("Documents");
		waitRows("Drop", "welcome.txt");
		Files.delete(served("Documents/welcome.txt").toPath()); // gone from the server since listed
		tap("welcome.txt");
		action(R.id.itemaction_download);
		// The download of a file deleted on the server since listing ends with a failure toast
		// naming the file.
		await(() -> done() && ShadowToast.showedToast("welcome.txt - Download failed"));
		ok();

		tap("Drop");
		// Drop is opened in the app and then removed on the server, so the upload into it is
		// refused.
		Files.delete(served("Documents/Drop").toPath());
		Files.writeString(downloaded("note.txt").toPath(), "hello upload");
		uploadFrom("Download Folder");
		waitRows("note.txt");
		tap("note.txt");
		menu(R.id.upload_files);
		await(() -> done() && notifications().contains("note.txt: Upload not completed"));
		// The failure toast names the full local path, while the notification uses the file name.
		assertTrue(ShadowToast.showedToast(downloaded("note.txt").getPath() + " - Upload failed"));
	}

	@Test
	public void thisDeviceAfterAServerSessionRunsNoRemoteCommandTimer() throws Exception {
		login();
		left(7);
		// Paused by hand before the start screen, where row 0 is this device, opens a new screen.
		lifecycle().callActivityOnPause(activity);
		MainActivity main = AppState.getInstance().mainActivity;
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		activity = Screen.next(main, ServerActivity.class);
		// The new screen is in local mode.
		assertTrue(AppState.getInstance().localMode);
		// The 30 s timer's tick asks rmcClient for commands: without a server there must be none.
		assertEquals(null, activity.rmcClient);
	}
}
