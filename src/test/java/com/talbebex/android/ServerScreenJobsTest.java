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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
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

/**
 * Issue 7, server screen jobs 13-16, 21, 22: uploads from each source, downloads, folder actions,
 * recent and favorites, About, the remote-command timer and logout; logged in from the start
 * screen to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerScreenJobsTest {
	FileServer server;
	ActivityController<ServerActivity> screen;
	ServerActivity activity;

	@Before
	public void freshFileProvider() {
		// FileProvider keeps the roots it read in a static cache; each test has its own folders.
		ReflectionHelpers.<Map<?, ?>>getStaticField(androidx.core.content.FileProvider.class, "sCache").clear();
	}

	@After
	public void stop() {
		if (screen != null) {
			screen.pause(); // stops the RMC timer
			// Each status dialog polls until "Hide" is pressed.
			for (android.app.Fragment f : activity.getFragmentManager().getFragments())
				if (f instanceof TransferStatusDialog)
					((TransferStatusDialog) f).hidden = true;
			Screen.idle();
		}
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (server != null)
			server.stop();
	}

	private final List<Runnable> held = new ArrayList<>();

	/** Background work waits, as behind a slow transfer, until release(). */
	private void hold() {
		ShadowPausedAsyncTask.overrideExecutor(held::add);
	}

	private void release() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(android.os.AsyncTask.THREAD_POOL_EXECUTOR::execute);
		held.clear();
	}

	/** Logs in from the start screen as ServerLoginTest does; the server screen lists the root. */
	private void login(String... settings) throws Exception {
		server = Screen.startServer(settings);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		Screen.addAccount(Screen.url(server), "admin", "admin", "");
		ListView accounts = main.findViewById(android.R.id.list);
		assertTrue(Screen.waitFor(() -> accounts.getCount() == 2));
		shadowOf(accounts).performItemClick(1);
		Intent[] found = new Intent[1];
		assertTrue(Screen.waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(ServerActivity.class.getName()))
					found[0] = i;
			return found[0] != null;
		}));
		screen = Robolectric.buildActivity(ServerActivity.class, found[0]).setup();
		activity = screen.get();
		waitRows("Documents");
	}

	/** The served folder: the server's own temp copy of the sample. */
	private File root() {
		return ReflectionHelpers.getField(server, "root");
	}

	private File downloads() {
		return new File(AppUtils.getDownloadsFolder(activity));
	}

	private List<String> rows() {
		ViewGroup right = activity.findViewById(R.id.right_fragment_container);
		ListView l = right.findViewById(android.R.id.list);
		return l == null ? List.of() : Screen.texts(l);
	}

	private void waitRows(String... names) {
		assertTrue("rows " + rows(), Screen.waitFor(() -> rows().containsAll(List.of(names))));
	}

	/** Taps the row of the shown list (or grid) that shows name. */
	private void tap(android.widget.AbsListView l, String name) {
		for (int i = 0; i < l.getChildCount(); i++)
			if (Screen.texts(l.getChildAt(i)).contains(name)) {
				l.performItemClick(l.getChildAt(i), i, l.getAdapter().getItemId(i));
				Screen.idle();
				return;
			}
		throw new AssertionError("no row " + name + " in " + Screen.texts(l));
	}

	private void tap(String name) {
		tap(((ViewGroup) activity.findViewById(R.id.right_fragment_container)).findViewById(android.R.id.list), name);
	}

	/** Picks a menu item as the action bar does: the menu built for the screen as it is now. */
	private void menu(Activity a, int id) {
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreateOptionsMenu(m);
		MenuItem item = m.findItem(id);
		assertTrue(item.getTitle() + " shown", item.isVisible());
		a.onOptionsItemSelected(item);
		Screen.idle();
	}

	private void left(int row) {
		ListView rows = (ListView) activity.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list);
		tap(rows, (String) rows.getAdapter().getItem(row));
	}

	private void button(int which) {
		((AlertDialog) Screen.dialog()).getButton(which).performClick();
		Screen.idle();
	}

	private List<String> dialogTexts() {
		return Screen.texts(Screen.dialog().getWindow().getDecorView());
	}

	/** Chooses in the open spinner dialog (BitrateDialog) and confirms. */
	private void choose(String name) {
		Spinner s = findView(Screen.dialog().getWindow().getDecorView(), Spinner.class);
		for (int i = 0; i < s.getCount(); i++)
			if (name.equals(s.getItemAtPosition(i)))
				s.setSelection(i);
		assertEquals(name, s.getSelectedItem());
		button(DialogInterface.BUTTON_POSITIVE);
	}

	private static <T extends View> T findView(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = findView(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Opens the upload dialog and picks a source by its label. */
	private void uploadFrom(String source) {
		menu(activity, R.id.upload_folder);
		tap((ListView) Screen.dialog().findViewById(R.id.xferList), source);
	}

	/** The titles and texts of the posted notifications. */
	private List<String> notifications() {
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications().stream()
				.map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT))
				.collect(Collectors.toList());
	}

	private boolean idle() {
		return !activity.transferService.transferring && activity.transferService.items.stream().allMatch(i -> i.progress == 100);
	}

	@Test
	public void uploadFromTheDownloadFolderIntoTheCurrentFolder() throws Exception {
		login();
		tap("Documents");
		waitRows("welcome.txt");
		Files.writeString(new File(downloads(), "note.txt").toPath(), "hello upload");
		uploadFrom("Download Folder");
		waitRows("note.txt");
		tap("note.txt");
		hold();
		menu(activity, R.id.upload_files);
		ListView transfers = Screen.dialog().findViewById(R.id.xferList);
		assertEquals(List.of("note.txt"), Screen.texts(transfers));
		View row = transfers.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.cancelTransfer).getVisibility());
		release();

		File up = new File(root(), "Documents/note.txt");
		assertTrue(Screen.waitFor(() -> up.exists() && idle()));
		assertEquals("hello upload", Files.readString(up.toPath()));
		assertTrue(Screen.waitFor(() -> findView(row, ProgressBar.class).getProgress() == 100));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.cancelTransfer).getVisibility());
		assertTrue(Screen.waitFor(() -> notifications().contains("note.txt: Upload completed")));
	}

	/** The system's media store as a gallery app sees it: _id and _data rows, images and videos. */
	public static class MediaStoreProvider extends ContentProvider {
		static final Map<String, List<String>> rows = new java.util.HashMap<>();

		@Override
		public boolean onCreate() {
			rows.clear();
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
			List<String> paths = rows.getOrDefault(uri.getPath(), List.of());
			for (int i = 0; i < paths.size(); i++)
				c.addRow(new Object[] {i + 1, paths.get(i)});
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			List<String> paths = rows.computeIfAbsent(uri.getPath(), k -> new ArrayList<>());
			paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
			return Uri.withAppendedPath(uri, "" + paths.size());
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private void addToGallery(Uri table, String name, byte[] content) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		ContentValues v = new ContentValues();
		v.put(MediaStore.MediaColumns.DATA, f.getPath());
		activity.getContentResolver().insert(table, v);
	}

	/** The gallery is a screen of its own: the server screen pauses under it and resumes after. */
	private void pickInGallery(int... tiles) {
		screen.pause();
		CustomGalleryActivity gallery = Screen.next(activity, CustomGalleryActivity.class);
		GridView grid = gallery.findViewById(R.id.PhoneImageGrid);
		Screen.idle();
		menu(gallery, R.id.items_selected);
		assertEquals("Select at least one item.", ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.isFinishing());
		for (int tile : tiles)
			findView(grid.getChildAt(tile), CheckBox.class).performClick();
		menu(gallery, R.id.items_selected);
		assertTrue(gallery.isFinishing());
		screen.resume();
		Screen.idle();
	}

	@Test
	public void photoAndVideoLibrariesUploadTheChosenItemsNewestFirst() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		login();
		addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "old.jpg", Files.readAllBytes(new File(root(), "Photos/testcard.jpg").toPath()));
		addToGallery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "new.jpg", new byte[] {1, 2, 3});
		addToGallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", new byte[] {4, 5});
		tap("Photos");
		waitRows("testcard.jpg");

		uploadFrom("Photo Library");
		pickInGallery(0); // the newest photo comes first
		assertTrue(Screen.waitFor(() -> new File(root(), "Photos/new.jpg").exists() && idle()));
		assertFalse(new File(root(), "Photos/old.jpg").exists());

		uploadFrom("Video Library");
		pickInGallery(0);
		assertTrue(Screen.waitFor(() -> new File(root(), "Photos/clip.mp4").exists() && idle()));
		assertTrue(notifications().containsAll(List.of("new.jpg: Upload completed", "clip.mp4: Upload completed")));
	}

	/** A device with a removable SD card: a second external files folder on its own volume. */
	@Implements(className = "android.app.ContextImpl")
	public static class SdCardShadow extends ShadowContextImpl {
		@Implementation
		protected File[] getExternalFilesDirs(String type) {
			File card = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "sdcard");
			return new File[] {getExternalFilesDir(type), new File(card, "Android/data/com.talbebex.android/files")};
		}
	}

	@Test
	@Config(shadows = SdCardShadow.class)
	public void fileSystemAndSdCardSourcesAndCancellingTheChoice() throws Exception {
		login();
		tap("Documents");
		waitRows("welcome.txt");
		Files.writeString(new File(Environment.getExternalStorageDirectory(), "fs.txt").toPath(), "from storage");
		File card = new File(activity.getCacheDir().getParentFile(), "sdcard");
		card.mkdirs();
		Files.writeString(new File(card, "card.txt").toPath(), "from the card");

		uploadFrom("File System");
		waitRows("fs.txt");
		menu(activity, R.id.cancel_action); // back to the server folder, nothing sent
		waitRows("welcome.txt");
		assertEquals("/Documents", ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());

		uploadFrom("File System");
		waitRows("fs.txt");
		tap("fs.txt");
		menu(activity, R.id.upload_files);
		uploadFrom("SD Card");
		waitRows("card.txt");
		assertEquals(card.getPath(), ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());
		tap("card.txt");
		menu(activity, R.id.upload_files);
		assertTrue(Screen.waitFor(() -> new File(root(), "Documents/card.txt").exists() && idle()));
		assertEquals("from storage", Files.readString(new File(root(), "Documents/fs.txt").toPath()));
		assertEquals("from the card", Files.readString(new File(root(), "Documents/card.txt").toPath()));
	}

	/** Taps an item of the file's action mode, as the contextual action bar does. */
	private void action(int id) {
		android.view.ActionMode mode = ReflectionHelpers.getField(activity, "actionMode");
		assertTrue(mode.getMenu().findItem(id).isVisible());
		mode.getMenu().performIdentifierAction(id, 0);
		Screen.idle();
	}

	@Test
	public void downloadOneFileNotifiesAndShowsInRecent() throws Exception {
		login();
		tap("Documents");
		waitRows("welcome.txt");
		tap("welcome.txt");
		action(R.id.itemaction_download);

		File got = new File(downloads(), "Documents/welcome.txt");
		assertTrue(Screen.waitFor(() -> idle() && notifications().contains("welcome.txt: Download completed")));
		assertEquals(Files.readString(new File(root(), "Documents/welcome.txt").toPath()), Files.readString(got.toPath()));
		assertEquals(List.of("welcome.txt"), Screen.texts((ListView) Screen.dialog().findViewById(R.id.xferList)));
		button(DialogInterface.BUTTON_POSITIVE);

		left(5);
		waitRows("welcome.txt");
		assertEquals("Recent Files", ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());
	}

	@Test
	public void folderActionsShareTheLinkAndDownloadTheFolder() throws Exception {
		login();
		tap("Documents");
		waitRows("welcome.txt");
		menu(activity, R.id.share_folder);
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Share link ready")));
		choose("Copy link");
		String link = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		String listing = new String(new URL(link).openStream().readAllBytes());
		assertTrue(listing, listing.contains("welcome.txt") && listing.contains("Reports"));

		menu(activity, R.id.download_folder);
		assertTrue(ShadowToast.showedToast("Queued 2 files for download"));
		assertTrue(Screen.waitFor(this::idle));
		assertEquals(List.of("shopping-list.txt", "welcome.txt"), List.of(new File(downloads(), "Documents").list()).stream().sorted().collect(Collectors.toList()));
		assertFalse(new File(downloads(), "Documents/Reports").exists());
	}

	@Test
	public void favoritesNewListFolderAddedAndBrowsedOnFrom() throws Exception {
		login();
		left(6);
		assertEquals("Favorites", ((TextView) activity.findViewById(R.id.folder_name)).getText().toString());
		menu(activity, R.id.add_fav_list);
		((EditText) Screen.dialog().findViewById(R.id.generic_alert_text)).setText("Work");
		button(DialogInterface.BUTTON_POSITIVE);
		left(6); // the lists are read again when the section is chosen
		waitRows("Work");

		left(0);
		waitRows("Documents");
		tap("Documents");
		waitRows("welcome.txt");
		menu(activity, R.id.set_folder_favorite);
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Work")));
		choose("Work");
		assertTrue(Screen.waitFor(() -> "Added to the favorite list.".equals(ShadowToast.getTextOfLatestToast())));

		left(6);
		waitRows("Work");
		tap("Work");
		waitRows("Documents");
		tap("Documents");
		waitRows("Reports", "welcome.txt");
		tap("Reports");
		waitRows("q1-summary.csv");
	}

	@Test
	public void aboutShowsAccountServerUpdateUrlAppVersionAndConnection() throws Exception {
		login("appversion=2.4.1", "needsupdate=2.5.0");
		left(8);
		View about = activity.findViewById(R.id.right_fragment_container);
		assertTrue(Screen.waitFor(() -> about.findViewById(R.id.account) != null));
		assertEquals(List.of("Account", "admin", "Server version", "2.4.1", "Server update available", "Yes", "Server URL",
				Screen.url(server), "App version", "1.0", "Connected via", "WAN"), Screen.texts(about));
	}

	/** What the server's administrator queues for the clients while the screen is open. */
	private void queueRemoteCommand(String rid, String command, String message) {
		Map<String, String[]> queue = ReflectionHelpers.getField(server, "rmcQueue");
		synchronized (server) {
			queue.put(rid, new String[] {command, message});
		}
	}

	@Test
	public void rmcTimerShowsCommandsInTurnAndABlockEndsTheSession() throws Exception {
		login();
		queueRemoteCommand("7", "10000", "Maintenance tonight");
		queueRemoteCommand("8", "10002", "");
		activity.onRmcTick(); // what the 30 s timer runs
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && dialogTexts().contains("Maintenance tonight")));
		Map<String, String[]> queue = ReflectionHelpers.getField(server, "rmcQueue");
		assertTrue(queue.isEmpty()); // acknowledged
		button(DialogInterface.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
		assertTrue(dialogTexts().contains("Access from this device has been blocked by the administrator."));
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancellingAQueuedTransferInTheStatusDialogDropsIt() throws Exception {
		login();
		tap("Documents");
		waitRows("welcome.txt");
		hold();
		menu(activity, R.id.download_folder);
		ListView transfers = Screen.dialog().findViewById(R.id.xferList);
		assertEquals(List.of("shopping-list.txt", "welcome.txt"), Screen.texts(transfers));
		transfers.getChildAt(1).findViewById(R.id.cancelTransfer).performClick();
		Screen.idle();
		assertEquals(List.of("shopping-list.txt"), Screen.texts(transfers));
		release();
		assertTrue(Screen.waitFor(this::idle));
		assertTrue(new File(downloads(), "Documents/shopping-list.txt").exists());
		assertFalse(new File(downloads(), "Documents/welcome.txt").exists());
	}

	@Test
	public void logoutDropsQueuedTransfersAndEndsTheScreen() throws Exception {
		login();
		tap("Documents");
		waitRows("welcome.txt");
		hold();
		menu(activity, R.id.download_folder);
		left(7);
		assertTrue(activity.isFinishing());
		release();
		Screen.idle();
		assertTrue(activity.transferService.items.isEmpty());
		assertFalse(new File(downloads(), "Documents/welcome.txt").exists());
	}

	@Test
	public void remoteWipeFromTheTimerClearsDownloadsAndEndsTheSession() throws Exception {
		login();
		File kept = new File(downloads(), "Documents/kept.txt");
		Files.writeString(kept.toPath(), "local copy");
		queueRemoteCommand("9", "10001", "");
		activity.onRmcTick();
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null
				&& dialogTexts().contains("The administrator has wiped this app's data from this device.")));
		assertFalse(kept.exists());
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thisDeviceAfterAServerSessionRunsNoRemoteCommandTimer() throws Exception {
		login();
		left(7);
		MainActivity main = AppState.getInstance().mainActivity;
		ListView accounts = main.findViewById(android.R.id.list);
		shadowOf(accounts).performItemClick(0);
		screen = Robolectric.buildActivity(ServerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		activity = screen.get();
		assertTrue(AppState.getInstance().localMode);
		// The 30 s timer's tick asks rmcClient for commands: without a server there must be none.
		assertEquals(null, activity.rmcClient);
	}
}
