/*
 * Covers the app lock, the global settings dialog and the rate prompt on MainActivity. Lock tests
 * set a pattern through settings row 0, then answer pattern screens with Screen.drawPattern. That
 * helper pauses the activity, draws on LockPatternActivity and hands the result back. patternAsked
 * drains the activity's started-for-result queue, so each call sees only requests made since the
 * last one. The rate-prompt tests instrument AppRateHelper so its clock follows ShadowSystemClock,
 * and reset AppInit's done field to stand for a new process launch.
 */
package com.talbebex.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.os.Environment;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talbebex.stubserver.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** Issue 5, jobs 6, 7 and the rate prompt of job 1: app lock, global settings, rating. */
@RunWith(RobolectricTestRunner.class)
public class LockSettingsTest {
	/**
	 * Controller of the latest MainActivity; start() replaces it.
	 */
	ActivityController<MainActivity> start;

	MainActivity start() {
		start = Robolectric.buildActivity(MainActivity.class).setup();
		Screen.idle();
		return start.get();
	}

	/** Opens settings and clicks a row of its list; returns the rows' texts. */
	List<String> settingsRow(int row) {
		shadowOf(start.get()).clickMenuItem(R.id.global_settings_menu);
		Screen.idle();
		ListView list = Screen.dialog().findViewById(R.id.settings_list_view);
		List<String> rows = Screen.texts(list);
		shadowOf(list).performItemClick(row);
		Screen.idle();
		return rows;
	}

	boolean patternAsked() {
		return Screen.patternAsked(start.get()) != null;
	}

	/** Sets the pattern 0,1,2,5 through settings -> manage app lock. */
	void setLock() {
		start();
		settingsRow(0);
		assertTrue(Screen.dialogTexts().containsAll(List.of("Manage app lock", "No app lock is set. Set a pattern to lock the app.")));
		Screen.press(BUTTON_POSITIVE);
		assertTrue(Screen.drawPattern(start, "0,1,2,5", "0,1,2,5").isFinishing());
		assertFalse(patternAsked());
	}

	@Test
	public void lockSetInSettingsIsAskedForWhenTheStartScreenComesBack() {
		setLock();
		// Pausing and then restarting the screen, as when the app comes back to the front, must
		// ask for the pattern.
		start.pause().stop().restart().resume();
		assertTrue(Screen.drawPattern(start, "0,1,2,5").isFinishing());
		assertFalse(patternAsked());
	}

	@Test
	public void changeAndTurnOffFirstAskForTheOldPattern() {
		setLock();
		settingsRow(0);
		assertTrue(Screen.dialogTexts().containsAll(List.of("The app is locked with a pattern.", "Change", "Turn off")));
		// The positive button (Change) asks for the old pattern first, then the new one twice.
		Screen.press(BUTTON_POSITIVE);
		Screen.drawPattern(start, "0,1,2,5");
		Screen.drawPattern(start, "6,7,8,5", "6,7,8,5");
		assertFalse(patternAsked());
		start.pause().stop().restart().resume();
		assertTrue(Screen.drawPattern(start, "6,7,8,5").isFinishing());

		settingsRow(0);
		// The neutral button (Turn off) also asks for the current pattern before confirming that
		// the lock is off.
		Screen.press(BUTTON_NEUTRAL);
		Screen.drawPattern(start, "6,7,8,5");
		assertEquals(List.of("Alert", "The app lock is now off.", "OK"), Screen.dialogTexts());
		start.pause().stop().restart().resume();
		assertFalse(patternAsked());
	}

	@Test
	public void aWrongPatternOrBackKeepsTheAccountsHiddenOnStart() {
		setLock();
		start.pause().stop().destroy();
		start();
		// A wrong pattern leaves the pattern screen open, and the accounts list is never created.
		Activity lock = Screen.drawPattern(start, "0,1,2,3");
		assertFalse(lock.isFinishing());
		assertNull(start.get().findViewById(android.R.id.list));

		start();
		ShadowActivity.IntentForResult asked = Screen.patternAsked(start.get());
		start.pause().stop();
		// A cancelled result stands for Back; on resume the list stays absent, and drawPattern
		// finds a fresh request.
		shadowOf(start.get()).receiveResult(asked.intent, Activity.RESULT_CANCELED, null); // Back on the pattern screen
		start.restart().resume();
		assertNull(start.get().findViewById(android.R.id.list));
		Screen.drawPattern(start, "0,1,2,5"); // asked again
		assertEquals(List.of("This Device"), Screen.texts(start.get().findViewById(android.R.id.list)));
	}

	@Test
	public void backOnThePatternScreenKeepsTheServerScreenAsking() throws Exception {
		FileServer server = Screen.startServer();
		ServerActivity screen = Screen.login(server);
		// The lock is switched on directly in the preferences after login, so only the resume path
		// can ask for it.
		SecurePreferences prefs = new SecurePreferences(screen, screen.getSharedPreferences("WEfewetg", 0));
		prefs.edit().putBoolean("IS_LOCKED", true).commit();
		prefs.edit().putString("LOCK_PATTERN", "0,1,2,5").commit();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		AppState.getInstance().skipLockCheck = false; // as left by earlier tests' screens that were never paused
		instrumentation.callActivityOnPause(screen); // another app has the front, then the screen comes back
		instrumentation.callActivityOnResume(screen);
		ShadowActivity.IntentForResult asked = Screen.patternAsked(screen);
		instrumentation.callActivityOnPause(screen);
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		instrumentation.callActivityOnResume(screen);
		// After Back on the pattern screen, the next resume asks again.
		assertNotNull(Screen.patternAsked(screen));
		instrumentation.callActivityOnPause(screen);
		server.stop();
	}

	@Test
	public void downloadsFolderIsShownAndChangedThroughTheFolderChooser() {
		MainActivity main = start();
		// Music is created in external storage so the folder chooser can list it.
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		assertTrue(settingsRow(1).containsAll(List.of("Manage app lock", "Download folder", "App version: 1.0")));
		assertEquals(List.of("Downloads Folder", AppUtils.getDownloadsFolder(main), "Change", "OK"), Screen.dialogTexts());
		// The negative button (Change) starts the folder chooser, which chooseFolder takes from
		// the activity's started-for-result queue.
		Screen.press(BUTTON_NEGATIVE);

		Screen.chooseFolder(main, "Music");

		assertEquals(music.getAbsolutePath(), AppUtils.getDownloadsFolder(main));
		settingsRow(1);
		assertTrue(Screen.dialogTexts().contains(music.getAbsolutePath()));
	}

	static Dialog ratePrompt() {
		// ShadowDialog keeps every dialog ever shown, so only a showing dialog with a ratenow view
		// counts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.ratenow) != null)
				return d;
		return null;
	}

	@Test
	@Config(instrumentedPackages = "com.talbebex.android.AppRateHelper") // its clock is the test's
	public void ratePromptAppearsAtTheTenthLaunchOverThreeDays() throws Exception {
		// AppInit's done field is cleared by reflection so each pass counts as a new launch.
		java.lang.reflect.Field counted = AppInit.class.getDeclaredField("done");
		counted.setAccessible(true);
		for (int launch = 1; launch <= 10; launch++) {
			// The clock moves three days after the first launch, so the tenth launch is the first
			// to meet both the count and the time.
			if (launch == 2)
				ShadowSystemClock.advanceBy(Duration.ofDays(3));
			counted.set(null, false); // a launch starts a new process
			Robolectric.buildActivity(MainActivity.class).setup();
			Robolectric.buildActivity(MainActivity.class).setup(); // made again in the same process: not a launch
			assertEquals(launch == 10, ratePrompt() != null);
		}
	}

	@Test
	@Config(instrumentedPackages = "com.talbebex.android.AppRateHelper")
	public void ratePromptWaitsThreeDaysAndRemindsOrStopsAsAnswered() {
		MainActivity main = start();
		for (int launch = 1; launch <= 11; launch++) {
			// Ten calls without time passing show nothing; the prompt appears at the eleventh,
			// three days on.
			if (launch == 11)
				ShadowSystemClock.advanceBy(Duration.ofDays(3));
			AppRateHelper.checkAndShow(main);
			assertEquals(launch == 11, ratePrompt() != null);
		}
		ratePrompt().findViewById(R.id.remindme).performClick();
		// After "remind me" the prompt returns on the fifth call, and after "do not show" ten
		// calls bring nothing.
		for (int launch = 6; launch <= 10; launch++) {
			AppRateHelper.checkAndShow(main);
			assertEquals(launch == 10, ratePrompt() != null);
		}
		ratePrompt().findViewById(R.id.donotshow).performClick();
		for (int launch = 0; launch < 10; launch++)
			AppRateHelper.checkAndShow(main);
		assertNull(ratePrompt());
	}

	@Test
	@Config(instrumentedPackages = "com.talbebex.android.AppRateHelper")
	public void rateNowWithoutAnAppStoreClosesThePromptForGood() {
		MainActivity main = start();
		// checkActivities(true) makes startActivity fail when nothing handles the intent, as on a
		// device without an app store.
		shadowOf(main.getApplication()).checkActivities(true);
		AppRateHelper.checkAndShow(main);
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		// At most ten calls are made, stopping as soon as the prompt is shown.
		for (int launch = 1; launch <= 10 && ratePrompt() == null; launch++)
			AppRateHelper.checkAndShow(main);
		ratePrompt().findViewById(R.id.ratenow).performClick();
		// With no store to open, "rate now" closes the prompt, and later calls never bring it
		// back.
		assertNull(ratePrompt());
		for (int launch = 0; launch < 10; launch++)
			AppRateHelper.checkAndShow(main);
		assertNull(ratePrompt());
	}
}
