/*
 * Checks the start screen and the local This Device account under Robolectric. Each test builds
 * MainActivity and runs queued work with Screen.idle. Most then tap account row 0, the only row on
 * a first start, and follow the ServerActivity it starts. Together they cover the first-start list
 * and add-account dialog, browsing the downloads folder with the sections menu, a new-folder
 * dialog that survives recreation, and the downloads folder's permissions.
 */
package com.talbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

/** Jobs 1 and 4: the start screen, and "This Device" browsing the downloads folder. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartListsThisDeviceAndOpensTheAddAccountDialog() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		// On a first start This Device is the only account, and the add-account dialog opens by
		// itself.
		assertEquals(List.of("This Device"), Screen.texts(main.findViewById(android.R.id.list)));
		assertTrue(Screen.texts(Screen.dialog().getWindow().getDecorView()).contains("Add account"));
	}

	@Test
	public void thisDeviceBrowsesTheDownloadsFolderWithTheSectionsMenu() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		// Files are made before the account opens so the first listing already includes them.
		File downloads = new File(AppUtils.getDownloadsFolder(main));
		downloads.mkdirs();
		new FileOutputStream(new File(downloads, "notes.txt")).close();
		new File(downloads, "Trips").mkdir();

		ListView accounts = main.findViewById(android.R.id.list);
		shadowOf(accounts).performItemClick(0);
		ServerActivity server = Screen.next(main, ServerActivity.class);
		Screen.idle();

		// Tapping This Device switches the app to local mode.
		assertTrue(AppState.getInstance().localMode);
		List<String> shown = Screen.texts(server.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("notes.txt"));
		assertTrue(shown.toString(), shown.contains("Trips"));
		assertTrue(shown.toString(), shown.contains("Files"));
		// The sliding menu starts open on this screen.
		assertTrue(server.getSlidingMenu().isMenuShowing());

		// About has no account to show here, and opens with what it has.
		shadowOf((ListView) server.findViewById(R.id.menu_frame_two).findViewById(android.R.id.list)).performItemClick(8);
		Screen.idle();
		assertTrue(Screen.texts(server.findViewById(R.id.right_fragment_container)).containsAll(List.of("App version", "1.0")));
	}

	@Test
	public void theNewFolderDialogOutlivesARecreatedScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		// Built from the started intent with a controller, rather than Screen.next, so the test
		// can recreate it.
		ActivityController<ServerActivity> c = Robolectric.buildActivity(ServerActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Screen.idle();
		shadowOf(c.get()).clickMenuItem(R.id.create_new_folder);
		Screen.idle();
		c.recreate();
		Screen.idle();
		// After recreation the dialog must be back with its title and both buttons, in this text
		// order.
		assertEquals(List.of("Create folder", "Cancel", "OK"), Screen.dialogTexts());
	}

	@Test
	public void theDownloadsFolderIsOnlyTheAppsOwn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		Screen.next(main, ServerActivity.class);
		Path downloads = new File(AppUtils.getDownloadsFolder(main)).toPath();
		// Polls because the folder is made after the screen opens. rwx------ lets only the app's
		// own user read, write or list it, and an IOException, such as a folder not yet made,
		// counts as not yet.
		assertTrue(Screen.waitFor(() -> {
			try {
				return Files.getPosixFilePermissions(downloads).equals(PosixFilePermissions.fromString("rwx------"));
			} catch (IOException e) {
				return false;
			}
		}));
	}
}
