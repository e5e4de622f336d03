/*
 * Tests the camera-folder media sync end to end under Robolectric against stub file servers. Each
 * test writes photos into DCIM/Camera and calls start(), which adds one account per server and
 * opens the settings dialog. It then picks a target with chooteTarget() and waits in synced()
 * until the file reaches the server's device folder with the same text. Status and settings are
 * read back as the texts of the dialog's two lists. holdAt() and runHeld() swap the AsyncTask
 * executor so a run can be paused at a tagged request while the server is stopped or restarted.
 * stop() undoes the executor swap and ends servers, the timer and the status poll.
 */
package com.talbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 8: media sync settings, live status, and the sync of the camera folder to the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone tall enough for both lists of the settings dialog
public class MediaSyncTest {
	/**
	 * The second server is started with media sync turned off, so the first test expects only the
	 * first to be offered as a target.
	 */
	FileServer server, other;
	/**
	 * Kept so resume() and recreate() can drive the activity's lifecycle after start().
	 */
	ActivityController<MainActivity> app;
	MainActivity main;
	/**
	 * Taken once in start(); rows(), toggle() and chooseTarget() all read from this dialog.
	 */
	Dialog settings;

	@After
	public void stop() {
		// Clearing the override first means a test that ended while work was held still leaves the
		// normal executor for the next test.
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (server != null)
			server.stop();
		if (other != null)
			other.stop();
		// The app keeps checking in the background (a timer, and the dialog's status poll): end both.
		if (main != null && main.getFragmentManager().findFragmentByTag("SyncSettingsDialog") != null)
			((SyncSettingsDialog) main.getFragmentManager().findFragmentByTag("SyncSettingsDialog")).stopRequested = true;
		// The manager lives in the AppState singleton, so it outlives this test's activity and its
		// timer would keep firing into later tests unless cancelled.
		MediaSyncManager sync = AppState.getInstance().mediaSyncManager;
		if (sync != null && sync.syncTimer != null)
			sync.syncTimer.cancel();
	}

	/**
	 * The DCIM/Camera folder is the default source folder; mkdirs creates it on first use, and a
	 * file of the same name is overwritten.
	 */
	static File camera(String name, String text) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	File onServer(String name) throws Exception {
		// onServer("") gives the device folder itself, which one test blocks with a plain file so
		// uploads into it fail.
		return new File(Screen.files(server), "MediaSync/Android-" + Build.BRAND + "-" + Build.MODEL + "/" + name);
	}

	/** Starts the app, adds an account on each server and opens the media sync settings. */
	void start(FileServer... servers) {
		// setup() takes the activity through create, start and resume. The account list already
		// holds one row, so after the i-th server it must hold i + 2 rows; two servers give 2 and
		// then 3.
		app = Robolectric.buildActivity(MainActivity.class).setup();
		main = app.get();
		Screen.idle();
		ListView accounts = main.findViewById(android.R.id.list);
		for (int i = 0; i < servers.length; i++) {
			// Only later accounts need the add-account menu item; the first is entered without it.
			if (i > 0)
				shadowOf(main).clickMenuItem(R.id.add_account_menu);
			Screen.idle();
			Screen.addAccount(Screen.url(servers[i]), "admin", "admin", "");
			int count = i + 2;
			assertTrue(Screen.waitFor(() -> accounts.getCount() == count));
		}
		shadowOf(main).clickMenuItem(R.id.mediasync_settings_menu);
		Screen.idle();
		settings = Screen.dialog();
	}

	/**
	 * Idling first lets pending list updates land before the texts are read.
	 */
	List<String> rows(int list) {
		Screen.idle();
		return Screen.texts(settings.findViewById(list));
	}

	/** Picks the target server among those the target dialog offers; returns what it offered. */
	List<String> chooseTarget() {
		// Each settings row shows two texts (label, value). Position 3 is therefore the Server
		// row: Camera uploads is 0, Source folder 1, Upload over Wi-Fi only 2.
		shadowOf((ListView) settings.findViewById(R.id.media_sync_view_setting)).performItemClick(3);
		Screen.idle();
		ListView targets = Screen.dialog().findViewById(R.id.media_sync_target_list);
		// The target list fills in asynchronously, so the wait is for at least one entry before
		// the texts are taken.
		assertTrue(Screen.waitFor(() -> targets.getCount() > 0));
		Screen.idle();
		List<String> offered = Screen.texts(targets);
		// Picks the first offered server; its texts are the account name and URL, e.g. "admin" and
		// the server's URL.
		shadowOf(targets).performItemClick(0);
		return offered;
	}

	/**
	 * Waits for the run to end as well as for the content, so a file still being written or a run
	 * still going is not taken as done. A read that throws just means "not yet".
	 */
	boolean synced(String name, String text) {
		return Screen.waitFor(() -> {
			try {
				return !AppState.getInstance().mediaSyncRunning && onServer(name).isFile()
						&& Files.readString(onServer(name).toPath()).equals(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void newCameraFilesGoIntoTheDeviceFolderOfTheChosenServer() throws Exception {
		server = Screen.startServer();
		other = Screen.startServer("mediasync=");
		camera("IMG_1.jpg", "first photo");
		Screen.network(true);
		start(server, other);
		assertEquals(List.of("Camera uploads", "ON", "Source folder", "Default", "Upload over Wi-Fi only", "ON", "Server",
				"Select", "Saving to"), rows(R.id.media_sync_view_setting).subList(0, 9));

		assertEquals(List.of("admin", Screen.url(server)), chooseTarget());
		assertTrue(synced("IMG_1.jpg", "first photo"));
		assertTrue(rows(R.id.media_sync_view_setting).toString(),
				rows(R.id.media_sync_view_setting).containsAll(List.of(Screen.url(server), "/MediaSync")));
		// Status rows alternate label and value. The last-upload time at index 7 is matched only
		// by its pattern because it depends on the clock.
		List<String> status = rows(R.id.media_sync_view_status);
		assertEquals(status.toString(), List.of("Status", "Idle", "Files checked", "0", "Sending:", "--", "Last upload"),
				status.subList(0, 7));
		assertTrue(status.get(7).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(List.of("Progress", "100 %"), status.subList(8, 10));
	}

	/** The first status row: the problem and its short text, or the idle status. */
	List<String> problem() {
		return rows(R.id.media_sync_view_status).subList(0, 2);
	}

	/**
	 * Uses the child index as the row position, which holds only while the list is not scrolled;
	 * the tall qualifiers keep every row on screen.
	 */
	void toggle(int row) {
		ListView list = settings.findViewById(R.id.media_sync_view_setting);
		list.getChildAt(row).findViewById(R.id.togglebutton).performClick();
	}

	/**
	 * Pausing then resuming starts a new sync run, which also refreshes the status shown.
	 */
	void resume() {
		app.pause().resume();
	}

	@Test
	public void withoutTargetWithoutWifiOrTurnedOffTheSyncWaitsAndSaysWhy() throws Exception {
		server = Screen.startServer();
		camera("IMG_1.jpg", "first photo");
		Screen.network(false);
		start(server);
		// With no target chosen the status names that first, before the missing network.
		assertEquals(List.of("Problem", "No server"), problem());
		chooseTarget();
		assertEquals(List.of("Problem", "Waiting for network"), problem());
		// Row 0 is Camera uploads; switching it off makes the next check report Disabled.
		toggle(0);
		resume();
		assertEquals(List.of("Problem", "Disabled"), problem());
		assertEquals(List.of("Camera uploads", "OFF", "Source folder", "Default", "Upload over Wi-Fi only", "ON"),
				rows(R.id.media_sync_view_setting).subList(0, 6));

		// Row 2 is Upload over Wi-Fi only. With it off, the run goes ahead although the network is
		// still switched off.
		toggle(2);
		toggle(0);
		assertTrue(synced("IMG_1.jpg", "first photo"));
		assertEquals(List.of("Status", "Idle"), problem());
		assertEquals(List.of("Camera uploads", "ON", "Source folder", "Default", "Upload over Wi-Fi only", "OFF"),
				rows(R.id.media_sync_view_setting).subList(0, 6));
	}

	@Test
	public void aFailedLoginOrAServerWithoutMediaSyncOrItsFolderStopsTheSync() throws Exception {
		server = Screen.startServer();
		camera("IMG_1.jpg", "first photo");
		Screen.network(false);
		start(server);
		chooseTarget();
		assertEquals(List.of("Problem", "Waiting for network"), problem());

		// Each restart changes one server setting, and each resume makes a new run meet it: first
		// a wrong password, then a missing folder, then media sync turned off.
		server = Screen.restart(server, "password=changed");
		Screen.network(true);
		resume();
		assertEquals(List.of("Problem", "Login failed"), problem());

		server = Screen.restart(server, "password=admin");
		// Files.delete removes only an empty directory; it is still empty here because no run has
		// got through yet.
		Files.delete(new File(Screen.files(server), "MediaSync").toPath());
		resume();
		assertEquals(List.of("Problem", "No media sync folder"), problem());

		server = Screen.restart(server, "mediasync=");
		resume();
		assertEquals(List.of("Problem", "Disabled on server"), problem());
	}

	@Test
	public void aLaterRunSendsOnlyFilesTheServerDoesNotHave() throws Exception {
		server = Screen.startServer();
		camera("IMG_1.jpg", "first photo");
		Screen.network(true);
		start(server);
		chooseTarget();
		assertTrue(synced("IMG_1.jpg", "first photo"));

		// Overwriting the server copy and then seeing it kept shows the next run skips files that
		// already exist rather than comparing contents.
		Files.writeString(onServer("IMG_1.jpg").toPath(), "kept on the server");
		camera("IMG_2.jpg", "second photo");
		resume();
		assertTrue(synced("IMG_2.jpg", "second photo"));
		assertEquals("kept on the server", Files.readString(onServer("IMG_1.jpg").toPath()));
	}

	@Test
	public void theCameraFolderIsChosenWithTheFolderChooserOrSetBackToDefault() throws Exception {
		server = Screen.startServer();
		camera("IMG_1.jpg", "first photo");
		File trips = new File(Environment.getExternalStorageDirectory(), "Trips");
		trips.mkdirs();
		Files.writeString(new File(trips, "IMG_9.jpg").toPath(), "trip photo");
		Screen.network(true);
		start(server);

		// Position 1 is the Source folder row; its dialog offers the default folder and a way into
		// the folder chooser.
		shadowOf((ListView) settings.findViewById(R.id.media_sync_view_setting)).performItemClick(1);
		Screen.idle();
		AlertDialog folder = (AlertDialog) Screen.dialog();
		assertTrue(Screen.texts(folder.getWindow().getDecorView()).containsAll(List.of("Camera folder", "Default")));
		// The negative button opens the folder chooser, where Screen.chooseFolder picks Trips.
		folder.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screen.idle();
		Screen.chooseFolder(main, "Trips");
		assertTrue(rows(R.id.media_sync_view_setting).contains(trips.getAbsolutePath()));

		chooseTarget();
		assertTrue(synced("IMG_9.jpg", "trip photo"));
		// IMG_1 stays unsent, which shows that only the chosen folder is read once it replaces the
		// default.
		assertTrue(!onServer("IMG_1.jpg").exists());

		shadowOf((ListView) settings.findViewById(R.id.media_sync_view_setting)).performItemClick(1);
		Screen.idle();
		folder = (AlertDialog) Screen.dialog();
		assertTrue(Screen.texts(folder.getWindow().getDecorView()).contains(trips.getAbsolutePath()));
		// The neutral button sets the source back to the default, and the next run then sends
		// IMG_1.
		folder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(synced("IMG_1.jpg", "first photo"));
		assertEquals(List.of("Source folder", "Default"), rows(R.id.media_sync_view_setting).subList(2, 4));
	}

	@Test
	public void aFileARunLeftUnsentIsSentByTheNextRun() throws Exception {
		server = Screen.startServer();
		camera("IMG_1.jpg", "first photo");
		// A plain file where the device folder should be makes the upload fail, leaving IMG_1
		// unsent until the file is removed.
		Files.writeString(onServer("").toPath(), "a file where the device folder goes"); // the server refuses the upload
		Screen.network(true);
		start(server);
		chooseTarget();
		// Waits only for the failed run to end before clearing the way, so the next resume starts
		// a fresh run.
		assertTrue(Screen.waitFor(() -> !AppState.getInstance().mediaSyncRunning));
		Files.delete(onServer("").toPath());
		resume();
		assertTrue(synced("IMG_1.jpg", "first photo"));

		camera("IMG_2.jpg", "second photo");
		resume();
		// The network drops after the run was started, so the status must turn to the waiting
		// problem and the photo go out on a later run.
		Screen.network(false); // Wi-Fi lost before the photo is sent
		assertEquals(List.of("Problem", "Waiting for network"), problem());
		Screen.network(true);
		resume();
		assertTrue(synced("IMG_2.jpg", "second photo"));
	}

	/**
	 * Background work captured by the overridden executor, released only by runHeld().
	 */
	final List<Runnable> held = new ArrayList<>();

	/** Resumes, which starts a run, and holds its background work back from its request with the tag on. */
	void holdAt(String tag) throws InterruptedException {
		// Every AsyncTask started from here on is added to held instead of being run.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		MediaSyncManager sync = AppState.getInstance().mediaSyncManager;
		HttpRequestTask before = sync.request;
		resume();
		// Skips the previous run's request by comparing it with before. Each round runs the held
		// work so the run moves on to its next request, for up to 20 rounds; the assert fails if
		// the tag was never reached.
		for (int i = 0; i < 20 && (sync.request == before || !sync.request.tag.equals(tag)); i++)
			runHeld();
		assertEquals(tag, sync.request.tag);
	}

	/** Runs the held background work, each on its own thread, then what it hands the main thread. */
	void runHeld() throws InterruptedException {
		// Iterates over a copy because held may change while the loop runs.
		for (Runnable r : new ArrayList<>(held)) {
			held.remove(r);
			Thread t = new Thread(r);
			t.start();
			// Waits at most 5 seconds per task; work that is still blocked after that is left
			// running.
			t.join(5000);
		}
		// Idling the main looper delivers the results the background work posted; any task started
		// from there goes into held for the next round.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aRunCutOffByTheServerLetsTheNextRunGo() throws Exception {
		server = Screen.startServer();
		camera("IMG_1.jpg", "first photo");
		Screen.network(true);
		start(server);
		chooseTarget();
		assertTrue(synced("IMG_1.jpg", "first photo"));

		camera("IMG_2.jpg", "second photo");
		holdAt("DOES_FILE_EXIST_TAG");
		// A check from the timer while a run is held must not start a second run, so held still
		// holds one task.
		AppState.getInstance().mediaSyncManager.runSync(); // the timer's check comes during the run
		assertEquals(1, held.size()); // and sends nothing more
		server.stop(); // the server goes down
		// Without the override, tasks started after the held one has finished run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		runHeld();
		server = Screen.restart(server);
		resume();
		assertTrue(synced("IMG_2.jpg", "second photo"));

		camera("IMG_3.jpg", "third photo");
		holdAt("DOES_FILE_EXIST_TAG");
		// The restart drops the server's sessions, so the held request meets a session that no
		// longer exists, and the next run must still go through.
		server = Screen.restart(server); // the server restarts: the run's session is gone
		ShadowPausedAsyncTask.overrideExecutor(null);
		runHeld();
		resume();
		assertTrue(synced("IMG_3.jpg", "third photo"));
	}

	@Test
	public void closingTheSettingsEndsTheirStatusPoll() throws Exception {
		app = Robolectric.buildActivity(MainActivity.class).setup();
		main = app.get();
		Screen.idle();
		// Captures the status poll that opening the settings dialog starts; this assumes it is the
		// first task started.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		shadowOf(main).clickMenuItem(R.id.mediasync_settings_menu);
		Screen.idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		Thread poll = new Thread(held.get(0));
		poll.start();
		// The poll must return within 3 seconds once the dialog was closed with the positive
		// button; a thread still alive means it kept polling.
		poll.join(3000);
		assertFalse(poll.isAlive());
	}

	@Test
	public void theHiddenServerChoiceStaysClosedWhenTheScreenTurns() throws Exception {
		server = Screen.startServer();
		Screen.network(true);
		start(server);
		shadowOf((ListView) settings.findViewById(R.id.media_sync_view_setting)).performItemClick(3);
		Screen.idle();
		// Hides the target dialog before the recreate; after it the top dialog must not hold the
		// target list.
		Screen.press(DialogInterface.BUTTON_POSITIVE); // Hide
		main = app.recreate().get();
		Screen.idle();
		assertEquals(null, Screen.dialog().findViewById(R.id.media_sync_target_list));
	}
}
