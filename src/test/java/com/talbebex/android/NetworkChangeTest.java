/*
 * Robolectric tests that log in while the network is reported as mobile data, then switch it to
 * Wi-Fi and back and check which server address the app uses. Each switch changes the network
 * state with Screen.network and then sends a CONNECTIVITY_ACTION broadcast from the main activity.
 * The first test opens a folder after the switch and reads the active address and its "LAN" or
 * "WAN" label from section row 8. The second stops the server while on Wi-Fi and expects the
 * account's address back. Each test sets server, and stop() reads it after the test.
 */
package com.talbebex.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 9: on Wi-Fi the server's LAN address is logged into and used; on mobile data the account's. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
	FileServer server;

	@After
	public void stop() {
		// Dereferences server without a null check, so each test must start the server before
		// anything can fail.
		server.stop();
	}

	/** The list of the server screen's files section. */
	static ListView files(ServerActivity activity) {
		// Gives an empty new ListView when the right container has no list fragment with a view
		// yet, so Screen.texts finds nothing and a waitFor condition stays false instead of
		// throwing.
		android.app.Fragment shown = activity.getFragmentManager().findFragmentById(R.id.right_fragment_container);
		return shown instanceof android.app.ListFragment && shown.getView() != null
				? ((android.app.ListFragment) shown).getListView() : new ListView(activity);
	}

	@Test
	public void onWifiRequestsGoToTheLanAddressAndOnMobileDataBackToTheAccounts() throws Exception {
		server = Screen.startServer();
		Screen.network(false);
		ServerActivity activity = Screen.login(server);
		ListView sections = activity.leftFragment.getListView();
		assertTrue(Screen.waitFor(() -> Screen.texts(files(activity)).contains("Documents")));

		Screen.network(true);
		// The state is set to Wi-Fi before the broadcast, so whatever handles the broadcast sees
		// the new network.
		AppState.getInstance().mainActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		String lan = "http://localhost:" + server.getPort();
		assertTrue(Screen.waitFor(() -> lan.equals(AppState.getInstance().getActiveUrl())));
		// Opening a folder after the switch shows that requests reach the server through the
		// localhost address.
		shadowOf(files(activity)).performItemClick(0);
		assertTrue(Screen.waitFor(() -> Screen.texts(files(activity)).containsAll(List.of("Reports", "welcome.txt"))));
		// Row 8 of the sections list shows the active address and its label; row 0 goes back to
		// the files.
		shadowOf(sections).performItemClick(8);
		Screen.idle();
		assertTrue(Screen.texts(activity.getWindow().getDecorView()).containsAll(List.of(lan, "LAN")));
		shadowOf(sections).performItemClick(0);
		Screen.idle();

		Screen.network(false);
		AppState.getInstance().mainActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Screen.idle();
		shadowOf(sections).performItemClick(8);
		Screen.idle();
		// Screen.url(server) is the account's address, which comes back with the "WAN" label on
		// mobile data.
		assertTrue(Screen.texts(activity.getWindow().getDecorView()).containsAll(List.of(Screen.url(server), "WAN")));
	}

	@Test
	public void aWifiWhereTheServerDoesNotAnswerLeavesTheLanAddress() throws Exception {
		server = Screen.startServer();
		Screen.network(false);
		Screen.login(server);
		Screen.network(true);
		AppState.getInstance().mainActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Screen.waitFor(() -> AppState.getInstance().getActiveUrl().startsWith("http://localhost:")));

		// With the server stopped, the next broadcast finds no answer at the LAN address, and the
		// active URL falls back to the account's address.
		server.stop();
		AppState.getInstance().mainActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Screen.waitFor(() -> Screen.url(server).equals(AppState.getInstance().getActiveUrl())));
	}
}
