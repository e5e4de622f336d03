/*
 * Drives the server screen through Robolectric against a stub file server, checking what the
 * screen shows, which actions it offers and what ends up on disk. Each test that calls login sets
 * server, root and a. The helpers then find the list in the right pane, tap rows by entry name,
 * click menu items and answer dialogs. Each step is followed by Screen.idle so queued work runs
 * before the next assertion. Disk effects are checked through root. Downloads and links are read
 * back and compared byte for byte with the source file.
 */
package com.talbebex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/** Issue 7, jobs 10 to 12: browsing the server screen, one file's actions and edit mode. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreenTest {
	FileServer server;
	/**
	 * The server screen under test; tests that reach it from the start screen assign it from
	 * Screen.next instead of login.
	 */
	ServerActivity a;
	/**
	 * Folder the stub server serves from the local disk, so tests create, delete and check files
	 * there directly.
	 */
	Path root;

	/**
	 * Clears FileProvider's private static sCache by reflection before every test;
	 * getDeclaredField throws NoSuchFieldException if the library has no such field, which would
	 * fail every test here.
	 */
	@Before
	public void freshFileProvider() throws Exception {
		// FileProvider keeps the folders of the first test that used it; each test has its own.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((java.util.Map<?, ?>) cache.get(null)).clear();
	}

	/**
	 * Stops the stub server after each test so it does not outlive it; tests that never call login
	 * leave server null.
	 */
	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	/**
	 * Order matters: the server must run before its files folder is read and before Screen.login
	 * opens the server screen against it; the settings strings go straight to Screen.startServer.
	 */
	void login(String... settings) throws Exception {
		server = Screen.startServer(settings);
		root = Screen.files(server).toPath();
		a = Screen.login(server);
	}

	/**
	 * The right-hand container holding the file list and other section panes; the sections list is
	 * found under menu_frame_two instead.
	 */
	View pane() {
		return a.findViewById(R.id.right_fragment_container);
	}

	/**
	 * First AbsListView under the pane, so the same call finds the ListView in list mode and the
	 * GridView after the view-mode switch.
	 */
	AbsListView list() {
		return find(pane(), AbsListView.class);
	}

	/**
	 * Breadth-first search: all grows as each ViewGroup's children are appended, and the index
	 * walks it until a view of the type turns up, so a shallower match wins over a deeper one;
	 * returns null when none matches.
	 */
	static <T> T find(View root, Class<T> type) {
		List<View> all = new ArrayList<>(List.of(root));
		// The bound is read again on each pass because children are appended to all inside the
		// loop.
		for (int i = 0; i < all.size(); i++) {
			if (type.isInstance(all.get(i)))
				return type.cast(all.get(i));
			if (all.get(i) instanceof ViewGroup)
				for (int c = 0; c < ((ViewGroup) all.get(i)).getChildCount(); c++)
					all.add(((ViewGroup) all.get(i)).getChildAt(c));
		}
		return null;
	}

	/**
	 * Lists load in the background, so this polls the pane's texts through Screen.waitFor and
	 * returns its verdict for the caller to assert.
	 */
	boolean shows(String name) {
		return Screen.waitFor(() -> Screen.texts(pane()).contains(name));
	}

	/** Taps the shown row whose entry has this name. */
	void tap(String name) {
		// Matches on the record's name field rather than the row's text; every item is cast to
		// Types.Record, so a list holding anything else throws ClassCastException.
		AbsListView list = list();
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((Types.Record) list.getItemAtPosition(i)).get("name"))) {
				// Goes through the list's item click listener as a real tap would, then idle lets
				// the load or action mode it starts settle.
				shadowOf(list).performItemClick(i);
				Screen.idle();
				return;
			}
		// Reached only when no position matched, such as a row still loading; callers wait with
		// shows first.
		throw new AssertionError(name + " not shown");
	}

	/**
	 * Clicks an options-menu item by id, including android.R.id.home for the up arrow, then runs
	 * the queued work.
	 */
	void menu(int id) {
		shadowOf(a).clickMenuItem(id);
		Screen.idle();
	}

	/** A private field of the server screen: what the user sees through it has no other handle. */
	<T> T field(String name) throws Exception {
		// getDeclaredField sees only fields declared on ServerActivity itself, and the unchecked
		// cast means a wrong T fails where the caller uses the value, not here.
		Field f = ServerActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(a);
	}

	/**
	 * Tapping a file row outside edit mode starts the action mode, titled with the file's name,
	 * which is then read back from the private actionMode field.
	 */
	ActionMode actions(String name) throws Exception {
		tap(name);
		return field("actionMode");
	}

	/**
	 * Taps the row again each time, so every action runs on a freshly opened action mode; the item
	 * is performed by id with no flags.
	 */
	void act(String name, int item) throws Exception {
		actions(name).getMenu().performIdentifierAction(item, 0);
		Screen.idle();
	}

	/**
	 * Titles of visible items only, in menu order, so tests can compare the exact list the user is
	 * offered.
	 */
	static List<String> offered(Menu menu) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).isVisible())
				out.add(menu.getItem(i).getTitle().toString());
		return out;
	}

	/** The intent inside the chooser the screen started last. */
	Intent chosen() {
		// One-slot array so the lambda can keep the first started intent; once got[0] is set, the
		// short-circuit stops further getNextStartedActivity calls, each of which would consume
		// another intent.
		Intent[] got = new Intent[1];
		Screen.waitFor(() -> got[0] != null || (got[0] = shadowOf(a).getNextStartedActivity()) != null);
		// Null if nothing started within the wait; otherwise the intent wrapped in EXTRA_INTENT,
		// which is null when the started intent carries none.
		return got[0] == null ? null : got[0].getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * An empty string when no dialog is open, so contains checks fail rather than throw; joining
	 * with | lets the whole dialog be searched or printed at once.
	 */
	String dialogText() {
		return Screen.dialog() == null ? "" : String.join("|", Screen.texts(Screen.dialog().getWindow().getDecorView()));
	}

	/**
	 * Assumes the current dialog is an AlertDialog; button is one of DialogInterface's BUTTON_
	 * constants.
	 */
	void answer(int button) {
		((AlertDialog) Screen.dialog()).getButton(button).performClick();
		Screen.idle();
	}

	/**
	 * Fills the generic text prompt that rename and new folder share, then confirms it.
	 */
	void type(String text) {
		((EditText) Screen.dialog().findViewById(R.id.generic_alert_text)).setText(text);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Fetches with the JVM's own URL connection, outside the app, so it uses whatever
	 * CookieHandler is installed as default.
	 */
	byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Reads a content URI through the screen's resolver, the way an app handed that URI would.
	 */
	byte[] read(Uri uri) throws Exception {
		return a.getContentResolver().openInputStream(uri).readAllBytes(); // closing it loops in Robolectric
	}

	/**
	 * Tested as the DISPLAY_HOME_AS_UP bit: set inside a subfolder and cleared at the top folder.
	 */
	boolean upArrow() {
		return (a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
	}

	/**
	 * Entering Documents sets the title and the up arrow. The search filters by name regardless of
	 * case, so "WEL" keeps welcome.txt. Home restores the first title, and grid mode survives a
	 * refresh and a change of folder.
	 */
	@Test
	public void browsesFoldersFiltersSwitchesToGridRefreshesAndUsesTheSectionsMenu() throws Exception {
		login();
		TextView title = a.findViewById(R.id.folder_name);
		// Captured before navigating, so the top folder's title is compared later rather than
		// spelt out.
		String home = title.getText().toString();
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		assertEquals("/Documents", title.getText().toString());
		assertTrue(upArrow());
		SearchView search = field("searchView");
		search.setQuery("WEL", false);
		// Waits for the filtered-out file to disappear before checking the match, since the filter
		// may not apply at once.
		assertTrue(Screen.waitFor(() -> !Screen.texts(pane()).contains("shopping-list.txt")));
		assertTrue(shows("welcome.txt"));
		search.setQuery("", false);
		assertTrue(shows("shopping-list.txt"));
		menu(android.R.id.home);
		assertTrue(shows("Music"));
		assertEquals(home, title.getText().toString());
		assertFalse(upArrow());

		menu(R.id.view_mode);
		assertTrue(Screen.waitFor(() -> list() instanceof GridView && Screen.texts(pane()).contains("Music")));
		// Created behind the app's back, so only the refresh can make it appear.
		Files.createFile(root.resolve("added.txt"));
		menu(R.id.refresh);
		assertTrue(shows("added.txt"));
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		assertTrue(list() instanceof GridView);

		// In the sections list, position 5 opens recent files, 0 returns to the folder last
		// browsed, and 7 finishes the screen, as the assertions after each click show.
		ListView sections = a.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list);
		shadowOf(sections).performItemClick(5);
		Screen.idle();
		assertEquals(a.getString(R.string.recentfiles), title.getText().toString());
		shadowOf(sections).performItemClick(0);
		assertTrue(shows("welcome.txt"));
		assertEquals("/Documents", title.getText().toString());
		shadowOf(sections).performItemClick(7);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aSessionThatExpiredOnTheServerIsLoggedInAgainBeforeTheListShows() throws Exception {
		login();
		fetch(Screen.url(server) + "/core/logout"); // with the app's own session cookie
		// Proves the session is really gone before the refresh, so the test cannot pass on a live
		// session.
		assertTrue(new String(fetch(Screen.url(server) + "/core/getfilelist?path=")).contains("AuthenticationFailed"));
		Files.createFile(root.resolve("added.txt"));
		menu(R.id.refresh);
		assertTrue(shows("added.txt"));
		assertEquals("", dialogText());
	}

	@Test
	public void aListThatStillFailsAfterTheOneReloginShowsTheErrorAndNoEntries() throws Exception {
		login();
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		try (Stream<Path> walk = Files.walk(root.resolve("Documents"))) {
			// Reverse order deletes children before their folders, since File.delete fails on a
			// folder that is not empty.
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
		menu(R.id.refresh);
		assertTrue(Screen.waitFor(() -> dialogText().contains(a.getString(R.string.failed_contacting_server))));
		assertEquals(0, list().getCount());
	}

	@Test
	public void aFileOpensSharesItsLinkAndIsRenamed() throws Exception {
		login();
		// Read from disk first so every delivery path below is compared with the same bytes.
		byte[] welcome = Files.readAllBytes(root.resolve("Documents/welcome.txt"));
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		assertEquals("welcome.txt", actions("welcome.txt").getTitle());
		act("welcome.txt", R.id.itemaction_open);
		// Open starts a chooser whose inner ACTION_VIEW intent carries a content URI serving the
		// file's bytes.
		Intent view = chosen();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(welcome, read(view.getData()));

		act("welcome.txt", R.id.itemaction_share_link);
		assertTrue(Screen.waitFor(() -> dialogText().contains(a.getString(R.string.share_link_ready))));
		// Picks the second spinner entry; confirming then puts the link on the clipboard, which is
		// read back and fetched.
		find(Screen.dialog().getWindow().getDecorView(), Spinner.class).setSelection(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		String link = a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
		// The link is fetched outside the app and must return the file itself.
		assertArrayEquals(welcome, fetch(link));
		act("welcome.txt", R.id.itemaction_share_link);
		assertTrue(Screen.waitFor(() -> dialogText().contains(a.getString(R.string.share_link_ready))));
		answer(DialogInterface.BUTTON_POSITIVE); // the first choice sends the link
		// The same link reaches the chooser inside the sent text.
		assertTrue(chosen().getStringExtra(Intent.EXTRA_TEXT).contains(link));

		// Rename goes through the text prompt and must move the file on disk, not only in the
		// list.
		act("welcome.txt", R.id.itemaction_rename);
		type("hello.txt");
		assertTrue(shows("hello.txt"));
		assertTrue(Files.exists(root.resolve("Documents/hello.txt")));
		assertFalse(Files.exists(root.resolve("Documents/welcome.txt")));
	}

	@Test
	public void sendOpenWithAndDownloadEachDeliverTheFile() throws Exception {
		login();
		byte[] welcome = Files.readAllBytes(root.resolve("Documents/welcome.txt"));
		// A copy whose name has a space checks that names survive URI encoding.
		Files.write(root.resolve("Documents/my welcome.txt"), welcome);
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		act("my welcome.txt", R.id.itemaction_send);
		Intent send = chosen();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("my welcome.txt", attached.getLastPathSegment()); // the real name, not my%20welcome.txt
		assertArrayEquals(welcome, read(attached));

		act("welcome.txt", R.id.itemaction_open_with);
		Intent view = chosen();
		// Saved so finally can restore the default handler even if the fetch fails, keeping
		// cookies for the other tests.
		CookieHandler cookies = CookieHandler.getDefault();
		CookieHandler.setDefault(null); // the link must carry its own authorisation
		try {
			assertArrayEquals(welcome, fetch(view.getData().toString()));
		} finally {
			CookieHandler.setDefault(cookies);
		}

		act("welcome.txt", R.id.itemaction_download);
		// Download saves under the downloads folder, keeping the server path
		// Documents/welcome.txt.
		File saved = new File(AppUtils.getDownloadsFolder(a), "Documents/welcome.txt");
		// Waits on the length because the transfer runs in the background; comparing bytes before
		// it ends would fail.
		assertTrue(Screen.waitFor(() -> saved.length() == welcome.length));
		assertArrayEquals(welcome, Files.readAllBytes(saved.toPath()));
		assertTrue(dialogText().contains(a.getString(R.string.hide)));
		answer(DialogInterface.BUTTON_POSITIVE); // "Hide" ends the transfer dialog's polling
		Screen.idle();
	}

	@Test
	public void favoriteInfoConvertAndQueueActOnTheFileTheirKindOffers() throws Exception {
		login();
		// Creates the favourite list Work on the server and takes its id out of the reply's
		// message element, to read the list back later.
		String id = new String(fetch(Screen.url(server) + "/core/addfavoritelist?name=Work")).replaceAll("(?s).*<message>(.*)</message>.*", "$1");
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		ActionMode text = actions("welcome.txt");
		// A text file offers neither convert nor queue; below, the video offers convert and the
		// mp3 offers queue but not convert.
		assertFalse(offered(text.getMenu()).contains(a.getString(R.string.itemaction_convert)));
		assertFalse(offered(text.getMenu()).contains(a.getString(R.string.itemaction_queue)));
		act("welcome.txt", R.id.itemaction_favorite);
		assertTrue(Screen.waitFor(() -> dialogText().contains("Work")));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.waitFor(() -> a.getString(R.string.addto_fav_success).equals(ShadowToast.getTextOfLatestToast())));
		// Checks the server's own record of the list, not just the toast.
		assertTrue(new String(fetch(Screen.url(server) + "/core/getfavoritesinlist?id=" + id)).contains("<path>/Documents/welcome.txt</path>"));
		act("welcome.txt", R.id.itemaction_info);
		assertTrue(dialogText(), dialogText().contains("Path: /Documents/welcome.txt\nType: TXT"));
		answer(DialogInterface.BUTTON_POSITIVE);

		menu(android.R.id.home);
		tap("Videos");
		assertTrue(shows("testsrc.mp4"));
		assertTrue(offered(actions("testsrc.mp4").getMenu()).contains(a.getString(R.string.itemaction_convert)));
		act("testsrc.mp4", R.id.itemaction_convert);
		assertTrue(Screen.waitFor(() -> "Queued for Conversion".equals(ShadowToast.getTextOfLatestToast())));

		menu(android.R.id.home);
		// Each folder is waited for before it is tapped, since tap fails on a row not yet loaded.
		for (String folder : new String[] {"Music", "Sample Artist", "First Light"}) {
			assertTrue(shows(folder));
			tap(folder);
		}
		assertTrue(shows("a440.mp3"));
		assertFalse(offered(actions("a440.mp3").getMenu()).contains(a.getString(R.string.itemaction_convert)));
		act("a440.mp3", R.id.itemaction_queue);
		assertEquals(a.getString(R.string.addto_musicqueue_success), ShadowToast.getTextOfLatestToast());
		// The queued song must be the last entry of the player's queue.
		assertEquals("a440.mp3", a.playerFragment.songQueue.get(a.playerFragment.songQueue.size() - 1).get("name"));
	}

	@Test
	public void filesOver15MiBGetTheLargeFileDialogInsteadOfBeingFetched() throws Exception {
		login();
		for (String name : new String[] {"big.bin", "edge.bin", "film.bin"})
			try (RandomAccessFile f = new RandomAccessFile(root.resolve("Documents/" + name).toFile(), "rw")) {
				// 3L << 30 is 3 GiB as a long; otherwise 15 * 1024 * 1024 is 15,728,640 bytes,
				// plus 1 for big.bin. setLength sizes each file without writing data from Java.
				f.setLength(name.equals("film.bin") ? 3L << 30 : 15 * 1024 * 1024 + (name.equals("big.bin") ? 1 : 0));
			}
		tap("Documents");
		assertTrue(shows("big.bin"));
		for (String name : new String[] {"big.bin", "film.bin"}) // film.bin is over 2 GiB
			for (int item : new int[] {R.id.itemaction_open, R.id.itemaction_send}) {
				act(name, item);
				assertTrue(dialogText().contains(a.getString(R.string.large_file)));
				answer(DialogInterface.BUTTON_POSITIVE);
				assertNull(shadowOf(a).getNextStartedActivity());
			}
		act("edge.bin", R.id.itemaction_open);
		// A file of exactly 15 MiB is still fetched in full.
		assertEquals(15 * 1024 * 1024, read(chosen().getData()).length);
	}

	@Test
	public void actionsTheServerHidByRemoteCommandAreNotOffered() throws Exception {
		// The settings are handed to Screen.startServer as they stand; the assertions show that
		// with them a file offers only Open, Open with and Info, and the folder actions are
		// hidden.
		login("rmc.1=10005", "rmc.2=10007", "rmc.3=10009", "rmc.4=10011");
		// Fetched before the try so the finally block can reset the flags even when an assertion
		// fails.
		AppState state = AppState.getInstance();
		try {
			tap("Documents");
			assertTrue(shows("welcome.txt"));
			assertEquals(List.of("Open", "Open with", "Info"), offered(actions("welcome.txt").getMenu()));
			Menu options = field("menu");
			for (int id : new int[] {R.id.edit, R.id.create_new_folder, R.id.upload_folder, R.id.download_folder, R.id.set_folder_favorite, R.id.share_folder})
				assertFalse(options.findItem(id).isVisible());
		} finally { // nothing in the app clears them: they would hide these from the tests after this one
			state.favoriteHidden = state.downloadHidden = state.shareHidden = state.editingHidden = false;
		}
	}

	@Test
	public void editModeCopiesIntoAnotherFolderDeletesAfterConfirmingAndMakesAFolder() throws Exception {
		login();
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		menu(R.id.edit);
		// In edit mode taps select rows instead of opening them, so a file and a folder are both
		// selected here.
		tap("welcome.txt");
		tap("Reports");
		menu(R.id.copy);
		// Navigating is allowed between copy and paste; paste targets the folder shown at that
		// moment.
		menu(android.R.id.home);
		assertTrue(shows("Music"));
		tap("Music");
		assertTrue(shows("Sample Artist"));
		menu(R.id.paste);
		assertTrue(shows("welcome.txt"));
		assertTrue(shows("Reports"));
		// The folder is copied with its contents, and the source stays in place.
		assertTrue(Files.exists(root.resolve("Music/Reports/q1-summary.csv")));
		assertTrue(Files.exists(root.resolve("Documents/welcome.txt")));
		// Paste returns the list to NORMAL mode.
		assertEquals(Types.Mode.NORMAL, AppState.getInstance().listMode);

		menu(R.id.edit);
		tap("welcome.txt");
		menu(R.id.delete);
		assertTrue(dialogText().contains(a.getString(R.string.confirm_delete_msg)));
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.waitFor(() -> !Screen.texts(pane()).contains("welcome.txt")));
		// Music/welcome.txt is the pasted copy that was just deleted.
		assertFalse(Files.exists(root.resolve("Music/welcome.txt")));

		// The new folder goes into the folder currently shown, Music.
		menu(R.id.create_new_folder);
		type("Plans");
		assertTrue(shows("Plans"));
		assertTrue(Files.isDirectory(root.resolve("Music/Plans")));
	}

	@Test
	public void moveTakesTheFilesAwayAndAnUnconfirmedDeleteOrCancelKeepsThem() throws Exception {
		login();
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		menu(R.id.edit);
		a.onBackPressed(); // ignored while editing
		tap("shopping-list.txt");
		// The target is a subfolder of the source, reached without going up.
		menu(R.id.move);
		tap("Reports");
		assertTrue(shows("q1-summary.csv"));
		menu(R.id.paste);
		assertTrue(shows("shopping-list.txt"));
		assertTrue(Files.exists(root.resolve("Documents/Reports/shopping-list.txt")));
		assertFalse(Files.exists(root.resolve("Documents/shopping-list.txt")));

		menu(R.id.edit);
		tap("shopping-list.txt");
		menu(R.id.delete);
		// Declining the confirmation keeps edit mode and the selection; cancel_edit then empties
		// the selection and leaves the files alone.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Types.Mode.EDIT, AppState.getInstance().listMode);
		menu(R.id.cancel_edit);
		assertTrue(AppState.getInstance().selectedFiles.isEmpty());
		assertTrue(Files.exists(root.resolve("Documents/Reports/shopping-list.txt")));
	}

	@Test
	public void aDeleteOrMoveWhoseRequestFailsStillEndsAndTakesItsProgressAway() throws Exception {
		login();
		tap("Documents");
		assertTrue(shows("welcome.txt"));
		menu(R.id.edit);
		tap("welcome.txt");
		menu(R.id.delete);
		server.stop(); // the server cannot be reached
		answer(DialogInterface.BUTTON_POSITIVE);
		// The failed delete must still leave edit mode and dismiss its progress dialog; waitFor
		// gives the failing request time to end.
		assertTrue(Screen.waitFor(() -> AppState.getInstance().listMode == Types.Mode.NORMAL && !progressShown()));

		// Screen.restart returns the server to use from here on, so the field is replaced for the
		// @After hook.
		server = Screen.restart(server);
		menu(R.id.refresh);
		assertTrue(shows("welcome.txt"));
		menu(R.id.edit);
		tap("welcome.txt");
		menu(R.id.move);
		tap("Reports");
		assertTrue(shows("q1-summary.csv"));
		server.stop();
		menu(R.id.paste);
		assertTrue(Screen.waitFor(() -> AppState.getInstance().listMode == Types.Mode.NORMAL && !progressShown()));
		// The move that failed leaves the file where it was.
		assertTrue(Files.exists(root.resolve("Documents/welcome.txt")));
	}

	/**
	 * Counts any ProgressDialog that Robolectric recorded as shown and that is still showing.
	 */
	static boolean progressShown() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	@Test
	public void thisDeviceMakesTheChosenDownloadsFolderAlsoWhenItsParentIsGone() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		File gone = new File(main.getCacheDir(), "card/Downloads"); // the chosen folder went with its parent
		// commit writes synchronously, so the setting is stored before the account row is tapped;
		// the list must still load from there.
		main.getSharedPreferences("Wexfgearq", 0).edit().putString("GLOBAL_DOWNLOADS_FOLDER", gone.getPath()).commit();
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		a = Screen.next(main, ServerActivity.class);
		assertTrue(shows("Documents"));
	}

	@Test
	public void onThisDeviceActionsAndEditModeWorkOnTheDevicesFiles() throws Exception {
		login(); // a server with remote commands first, then logout
		// Position 7 finishes the server screen; the start screen is then taken from AppState.
		shadowOf((ListView) a.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list)).performItemClick(7);
		MainActivity main = AppState.getInstance().mainActivity;
		// Files are placed in the device's downloads folder, which This Device lists.
		Path downloads = new File(AppUtils.getDownloadsFolder(main)).toPath();
		Files.createDirectories(downloads.resolve("Trips"));
		Files.write(downloads.resolve("notes.txt"), "notes".getBytes());
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		a = Screen.next(main, ServerActivity.class);
		assertTrue(shows("notes.txt"));
		assertNull(a.rmcClient); // nothing to poll without a server
		// At this point the options menu hides the new-folder item.
		assertFalse(this.<Menu>field("menu").findItem(R.id.create_new_folder).isVisible());

		// Local files offer a shorter list than server files: no share link, open with or
		// download.
		assertEquals(List.of("Open", "Send", "Rename", "Info"), offered(actions("notes.txt").getMenu()));
		act("notes.txt", R.id.itemaction_open);
		assertArrayEquals("notes".getBytes(), read(chosen().getData()));
		act("notes.txt", R.id.itemaction_rename);
		type("plan.txt");
		assertTrue(shows("plan.txt"));

		menu(R.id.edit);
		tap("plan.txt");
		menu(R.id.copy);
		tap("Trips");
		menu(R.id.paste);
		assertTrue(shows("plan.txt"));
		assertArrayEquals("notes".getBytes(), Files.readAllBytes(downloads.resolve("Trips/plan.txt")));
		// Copying keeps the source file.
		assertTrue(Files.exists(downloads.resolve("plan.txt")));
		menu(R.id.create_new_folder);
		type("Day 1");
		assertTrue(shows("Day 1"));
		assertTrue(Files.isDirectory(downloads.resolve("Trips/Day 1")));
		menu(R.id.edit);
		tap("plan.txt");
		menu(R.id.delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.waitFor(() -> !Screen.texts(pane()).contains("plan.txt")));
		assertFalse(Files.exists(downloads.resolve("Trips/plan.txt")));
	}
}
