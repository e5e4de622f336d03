/*
 * Drives the start screen against a local file server started on a fresh copy of the sample. It
 * adds an account through the add-account dialog and waits for the account list to reach two rows.
 * It then opens the row at position 1 and checks that the server screen lists the sample's four
 * top-level folders and that the app's shared state holds the signed-in account.
 */
package com.talbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Issue 4: an account added in the app with the sample profile logs in and lists the sample. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {
	FileServer server;

	/**
	 * Runs after each test so the server the test started is stopped before the next one starts
	 * its own.
	 */
	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void sampleProfileLogsInAndListsTheSampleFolder() throws Exception {
		server = Screen.startServer();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		Screen.addAccount(Screen.url(server), "admin", "admin", "");
		ListView accounts = main.findViewById(android.R.id.list);
		// Two rows means the added account has appeared; the test then opens position 1, the row
		// it treats as that account.
		assertTrue(Screen.waitFor(() -> accounts.getCount() == 2));

		shadowOf(accounts).performItemClick(1);
		ServerActivity activity = Screen.next(main, ServerActivity.class);
		List<String> wanted = List.of("Documents", "Music", "Photos", "Videos");
		assertTrue(Screen.waitFor(() -> Screen.texts(activity.getWindow().getDecorView()).containsAll(wanted)));
		assertEquals("admin", AppState.getInstance().activeDevice.get("account"));
	}
}
