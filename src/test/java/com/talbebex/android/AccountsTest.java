/*
 * Drives MainActivity's accounts list under Robolectric against a local FileServer serving a copy
 * of stubs/sample. The tests check that accounts are added, refused, edited, removed, kept across
 * restarts and logged in to, and that remote commands appended to the server's settings take
 * effect at login. Each test puts its own server in the shared server field and builds the
 * activity with start(). Screen helpers pump the main looper until a condition holds. stop() halts
 * the latest server and clears the five AppState hide flags that login commands can set, so the
 * next test does not start with them. withCommands is the common setup for the remote-command
 * tests.
 */
package com.talbebex.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Issue 5, jobs 2, 3 and 5: add, edit, delete and log in to accounts; remote commands at login. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * The running test's server. Tests reassign it when they restart the server, so stop() halts
	 * only the latest one.
	 */
	FileServer server;
	/**
	 * Controller of the latest MainActivity. start() replaces it, and tests drive its lifecycle
	 * (pause, stop, destroy, recreate) through it.
	 */
	ActivityController<MainActivity> start;
	/**
	 * Set only by withCommands, to the app's downloads folder holding song.mp3, so the wipe test
	 * can check that the folder is gone.
	 */
	File downloads;

	@Before
	public void device() {
		// Robolectric leaves ANDROID_ID unset, so each test gives the device a fixed one first.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@After
	public void stop() {
		// Every test assigns server before anything else, so it is only null here if startServer
		// itself threw.
		server.stop();
		AppState s = AppState.getInstance();
		// Login commands set these flags on the AppState instance, not on an activity, so they are
		// cleared here to keep them from reaching the next test.
		s.favoriteHidden = s.downloadHidden = s.hideOpenWith = s.shareHidden = s.editingHidden = false;
	}

	MainActivity start() {
		// setup() runs create, start and resume; the idle that follows lets the list and any
		// dialog the screen opens on start appear.
		start = Robolectric.buildActivity(MainActivity.class).setup();
		Screen.idle();
		return start.get();
	}

	ListView accounts() {
		// The first row is always "This Device", so a count of 2 means one saved account.
		return start.get().findViewById(android.R.id.list);
	}

	/** Adds an account in the dialog that opens by itself and waits for the list to show it. */
	void added(String account, String password, String answer) {
		// Needs the add dialog to be the latest showing dialog; waitFor gives up after ten seconds
		// and the assertion fails.
		Screen.addAccount(Screen.url(server), account, password, answer);
		assertTrue(Screen.waitFor(() -> accounts().getCount() == 2));
	}

	@Test
	public void guestAccountIsSavedEncryptedAndListedAfterARestart() throws Exception {
		server = Screen.startServer();
		start();
		added("guest", "guest", "");
		// Destroying the activity and building a new one proves the account is read back from
		// storage, not kept in memory.
		start.pause().stop().destroy();

		start();
		// Each account row shows the account name and then the server URL, after the "This Device"
		// row.
		assertEquals(List.of("This Device", "guest", Screen.url(server)), Screen.texts(accounts()));
		ImageView icon = accounts().getChildAt(1).findViewById(R.id.icon);
		assertEquals(R.drawable.device_icon_linux, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// The app's preferences file, read raw: neither the account name nor the host may appear
		// in it, which shows the entries are stored encrypted.
		Map<String, ?> raw = start.get().getSharedPreferences("WEfewetg", 0).getAll();
		assertFalse(raw.toString(), raw.toString().contains("guest") || raw.toString().contains("127.0.0.1"));

		shadowOf(accounts()).performItemClick(1);
		Screen.next(start.get(), ServerActivity.class);
		// Logging in as guest records isadmin "0" on the active device.
		assertEquals("0", AppState.getInstance().activeDevice.get("isadmin"));
	}

	@Test
	public void eachRefusalEndsInItsDialogAndSavesNothing() throws Exception {
		// Each row holds a server setting line, the password typed, and the text the refusal
		// dialog must show. The row marked "down" has its server stopped at once, so the address
		// refuses connections.
		String[][] cases = {
				{"", "wrong", "Invalid profile or password"},
				{"plugins=explorer", "admin", "Invalid account"},
				{"apilevel=0", "admin", "The server runs an old version. Update the server to use this app."},
				{"down", "admin", "Could not reach the server. Check the address and your network connection."}};
		for (String[] c : cases) {
			server = Screen.startServer(c[0]);
			if (c[0].equals("down"))
				server.stop();
			start();
			Screen.addAccount(Screen.url(server), "admin", c[1], "");
			assertTrue(c[2], Screen.waitFor(() -> Screen.dialog() != null && Screen.dialogTexts().contains(c[2])));
			Screen.press(BUTTON_POSITIVE);
			// After OK the list still holds only "This Device": the refused account was not saved.
			assertEquals(1, accounts().getCount());
			// startServer makes a new server each pass, so the old one is stopped before the next
			// case.
			server.stop();
		}
		// With no server answering, the add dialog opens again, filled in.
		assertTrue(Screen.dialogTexts().containsAll(List.of(Screen.url(server), "admin")));
	}

	@Test
	public void theAddressOfAnotherWebServerIsRejected() throws Exception {
		// Started only so that stop() has a server to halt.
		server = Screen.startServer();
		// A plain HTTP server on a free loopback port (port 0) that answers every path with a 200
		// HTML page, unlike the file server.
		com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		web.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<html><body>Router</body></html>".getBytes());
			ex.close();
		});
		web.start();
		start();
		String address = "http://127.0.0.1:" + web.getAddress().getPort();
		Screen.addAccount(address, "admin", "admin", "");
		// This refusal comes as the toast "Invalid Account", not as a dialog, and the add dialog
		// stays open with the address still typed.
		assertTrue(Screen.waitFor(() -> "Invalid Account".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
		assertTrue(Screen.dialogTexts().contains(address));
		web.stop(0);
	}

	@Test
	public void aRecreatedStartScreenKeepsItsAlertAndOneAccountsList() throws Exception {
		server = Screen.startServer();
		start();
		Screen.addAccount(Screen.url(server), "admin", "wrong", "");
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && Screen.dialogTexts().contains("Invalid profile or password")));
		// Recreating the activity must bring the refusal alert back from its "alertfrag"
		// DialogFragment and must not add a second AccountsFragment.
		start.recreate();
		Screen.idle();
		android.app.FragmentManager fm = start.get().getFragmentManager();
		android.app.Dialog alert = ((android.app.DialogFragment) fm.findFragmentByTag("alertfrag")).getDialog();
		assertTrue(Screen.texts(alert.getWindow().getDecorView()).contains("Invalid profile or password"));
		assertEquals(1, fm.getFragments().stream().filter(f -> f instanceof AccountsFragment).count());
	}

	@Test
	public void editTakesANewPasswordAndDeleteRemovesTheAccount() throws Exception {
		server = Screen.startServer();
		start();
		added("admin", "admin", "");
		// Restarting on the same port with password=secret makes the saved password "admin" fail,
		// so only an edited account can log in.
		server = Screen.restart(server, "password=secret");

		// The long-click listener is called directly on row 1, which opens the account options
		// dialog.
		accounts().getOnItemLongClickListener().onItemLongClick(accounts(), accounts().getChildAt(1), 1, 1);
		Screen.idle();
		assertTrue(Screen.dialogTexts().containsAll(List.of("Account options", "Edit")));
		// The positive button picks Edit. That reopens the add dialog with the URL and account
		// filled in but the password field empty.
		Screen.press(BUTTON_POSITIVE);
		assertTrue(Screen.dialogTexts().containsAll(List.of(Screen.url(server), "admin")));
		assertEquals("", ((EditText) Screen.dialog().findViewById(R.id.password)).getText().toString());
		Screen.addAccount(Screen.url(server), "admin", "secret", "");
		Screen.idle();
		// Saving the edit replaces the account rather than adding one, so the count stays at 2.
		assertEquals(2, accounts().getCount());
		shadowOf(accounts()).performItemClick(1);
		Screen.next(start.get(), ServerActivity.class);

		start.pause().stop().destroy();
		start();
		accounts().getOnItemLongClickListener().onItemLongClick(accounts(), accounts().getChildAt(1), 1, 1);
		Screen.idle();
		((BitrateDialog) start.get().getFragmentManager().findFragmentByTag("ACCOUNT_OPT_TAG")).spinner.setSelection(1);
		Screen.press(BUTTON_POSITIVE);
		assertTrue(Screen.dialogTexts().contains("Remove this account?"));
		Screen.press(BUTTON_POSITIVE);
		assertEquals(List.of("This Device"), Screen.texts(accounts()));
	}

	@Test
	public void secretQuestionIsAnsweredFromTheStoredAnswer() throws Exception {
		server = Screen.startServer("secretquestion=First pet?", "secretanswer=Rex");
		start();
		// With an empty answer the server's question is shown. "Tom" is refused, and "rex" is
		// accepted against the stored "Rex".
		Screen.addAccount(Screen.url(server), "admin", "admin", "");
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && Screen.dialogTexts().contains("Remote answer for question [First pet?] needed!")));
		Screen.press(BUTTON_POSITIVE);
		Screen.addAccount(Screen.url(server), "admin", "admin", "Tom");
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && Screen.dialogTexts().contains("Incorrect remote answer supplied!")));
		Screen.press(BUTTON_POSITIVE);
		Screen.addAccount(Screen.url(server), "admin", "admin", "rex");
		assertTrue(Screen.waitFor(() -> accounts().getCount() == 2));

		// The second login reuses the answer saved with the account and reaches ServerActivity
		// without asking again.
		shadowOf(accounts()).performItemClick(1);
		Screen.next(start.get(), ServerActivity.class);
	}

	@Test
	public void aSecretAnswerWithAnAmpersandReachesTheServerWhole() throws Exception {
		server = Screen.startServer("secretquestion=Favourite cartoon?", "secretanswer=Tom & Jerry");
		start();
		// added only passes if the account is listed. An answer cut at the ampersand would be
		// refused and the list would stay at one row.
		added("admin", "admin", "Tom & Jerry");
	}

	@Test
	public void remoteCommandsOfAnAccountAddedAfterALogoutShowOnTheStartScreen() throws Exception {
		server = Screen.startServer();
		start();
		added("admin", "admin", "");
		shadowOf(accounts()).performItemClick(1);
		ServerActivity screen = Screen.next(start.get(), ServerActivity.class);
		// The item at position 7 of the server screen's menu list finishes the screen, which logs
		// out.
		shadowOf((ListView) screen.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list)).performItemClick(7);
		assertTrue(screen.isFinishing());
		// The screen came from Screen.next, which keeps no controller, so its teardown runs
		// through Instrumentation.
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(screen);
		instrumentation.callActivityOnStop(screen);
		instrumentation.callActivityOnDestroy(screen);

		FileServer other = Screen.startServer("rmc.1=10000 Hello");
		// With one account already listed, the add dialog is opened from the menu.
		shadowOf(start.get()).clickMenuItem(R.id.add_account_menu);
		Screen.idle();
		Screen.addAccount(Screen.url(other), "admin", "admin", "");
		// The second server's message is shown before the new account is listed; after OK the list
		// has three rows.
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && Screen.dialogTexts().contains("Hello")));
		Screen.press(BUTTON_POSITIVE);
		assertTrue(Screen.waitFor(() -> accounts().getCount() == 3));
		other.stop();
	}

	/** Adds the admin account, then restarts the server on its port with remote commands waiting. */
	MainActivity withCommands(String... commands) throws Exception {
		server = Screen.startServer();
		MainActivity main = start();
		added("admin", "admin", "");
		server = Screen.restart(server, commands);
		// A folder holding a file, so the wipe test can tell that it was removed.
		downloads = new File(AppUtils.getDownloadsFolder(main));
		downloads.mkdirs();
		new File(downloads, "song.mp3").createNewFile();
		shadowOf(accounts()).performItemClick(1);
		Screen.waitFor(() -> Screen.dialog() != null && !Screen.dialogTexts().isEmpty()
				&& Screen.dialogTexts().get(0).equals("Message from the administrator"));
		return main;
	}

	@Test
	public void adminMessageIsShownAtLoginThenTheServerScreenOpens() throws Exception {
		MainActivity main = withCommands("rmc.1=10000 Maintenance tonight", "rmc.2=10005", "rmc.3=10007",
				"rmc.4=10008", "rmc.5=10009", "rmc.6=10011");
		// The command carrying text shows as the administrator message. After OK the server screen
		// opens, and the other commands have set all five hide flags.
		assertEquals(List.of("Message from the administrator", "Maintenance tonight", "OK"), Screen.dialogTexts());
		Screen.press(BUTTON_POSITIVE);
		Screen.next(main, ServerActivity.class);
		AppState s = AppState.getInstance();
		assertTrue(s.favoriteHidden && s.downloadHidden && s.hideOpenWith && s.shareHidden && s.editingHidden);
	}

	@Test
	public void wipeAndBlockKeepTheLoginOnTheStartScreen() throws Exception {
		MainActivity main = withCommands("rmc.1=10001", "rmc.2=10002");
		// Once the wipe message is shown, the downloads folder is already gone.
		assertTrue(Screen.dialogTexts().contains("The administrator has wiped this app's data from this device."));
		assertFalse(downloads.exists());
		Screen.press(BUTTON_POSITIVE);
		assertTrue(Screen.dialogTexts().contains("Access from this device has been blocked by the administrator."));
		Screen.press(BUTTON_POSITIVE);
		// The block leaves an Error dialog on the start screen, and none of the started intents
		// targets ServerActivity.
		assertEquals(List.of("Error", "Access from this device has been blocked by the administrator.", "OK"), Screen.dialogTexts());
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
			assertFalse(String.valueOf(i.getComponent()).contains("ServerActivity"));
	}

	@Test
	public void passcodeDemandBlocksUntilALockIsSet() throws Exception {
		MainActivity main = withCommands("rmc.1=10010");
		// Without a lock, login shows the demand and then the block.
		assertTrue(Screen.dialogTexts().contains("The administrator requires an app lock. Please set a pattern."));
		Screen.press(BUTTON_POSITIVE);
		assertTrue(Screen.dialogTexts().contains("Access from this device has been blocked by the administrator."));
		Screen.press(BUTTON_POSITIVE);

		// Settings row 0 opens the lock dialog. Its positive button asks for a pattern, which is
		// drawn twice to set it.
		shadowOf(main).clickMenuItem(R.id.global_settings_menu);
		Screen.idle();
		shadowOf((ListView) Screen.dialog().findViewById(R.id.settings_list_view)).performItemClick(0);
		Screen.idle();
		Screen.press(BUTTON_POSITIVE);
		Screen.drawPattern(start, "0,1,2,5", "0,1,2,5");
		// The same command is queued again, and this time login reaches ServerActivity because a
		// lock is now set.
		server = Screen.restart(server, "rmc.1=10010");
		shadowOf(accounts()).performItemClick(1);
		Screen.next(main, ServerActivity.class);
	}
}
