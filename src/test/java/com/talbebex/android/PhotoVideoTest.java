/*
 * Robolectric tests of the photo viewer and the video player. login() copies sample photos and
 * videos into a new temporary tree, moves some file times back, serves the tree with a FileServer
 * and logs in. Helpers then click rows of the left sections list, find the visible GridView, open
 * entries by name and pick up the intents that screens start. The create listener set in setUp
 * collects every MediaPlayer in the order it was made, and some tests set a media info provider
 * that records data sources or whether a file is open. The lock tests store a pattern in
 * SecurePreferences and drive the activity lifecycle to check that LockPatternActivity is started.
 */
package com.talbebex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.talbebex.stubserver.FileServer;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Jobs 19 and 20: photos by month in the photo viewer, and videos in the video player. */
@RunWith(RobolectricTestRunner.class)
public class PhotoVideoTest {
	/**
	 * Relative paths, so the tests must run from the directory that holds stubs/sample.
	 */
	static final Path CARD = Path.of("stubs/sample/files/Photos/testcard.jpg"), CLIP = Path.of("stubs/sample/files/Videos/testsrc.mp4");
	/**
	 * Set by login() or startServer and stopped after each test only when set.
	 */
	FileServer server;
	Path files;
	/** What the media players were given, and the players. */
	List<String> sources = new ArrayList<>();
	/**
	 * Filled by the create listener in setUp, in creation order, so players.get(1) is the player
	 * made when the mode changes or playback restarts.
	 */
	List<MediaPlayer> players = new ArrayList<>();

	/** FileProvider keeps the folders of the JVM's first test in a static cache; each test has its own. */
	@Before
	public void setUp() {
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		// The listener stays set for the whole test, so every player created by any screen lands
		// in players.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void stop() {
		if (server != null)
			server.stop();
	}

	/** Logs in to a server with two photos of this month (b.jpg the older) and one of March 2020, a video of now and one of then. */
	ServerActivity login() throws Exception {
		// A fresh directory on each call, so the server root holds only the files copied here.
		files = Files.createTempDirectory("media");
		Files.createDirectories(files.resolve("Photos"));
		Files.createDirectories(files.resolve("Videos"));
		for (String name : new String[] {"a.jpg", "b.jpg", "old.jpg"})
			Files.copy(CARD, files.resolve("Photos/" + name));
		// Moves old.jpg back to the fixed older time that the months grid shows as "March 2020".
		files.resolve("Photos/old.jpg").toFile().setLastModified(1584000000000L);
		// Makes b.jpg one second older than a.jpg, so in this month's grid a.jpg is at position 0
		// and b.jpg at position 1. openMonth(activity, 1) therefore opens b.jpg as "( 2 of 2 )".
		files.resolve("Photos/b.jpg").toFile().setLastModified(files.resolve("Photos/a.jpg").toFile().lastModified() - 1000);
		Files.copy(CLIP, files.resolve("Videos/testsrc.mp4"));
		Files.copy(CLIP, files.resolve("Videos/clip.m4v"));
		// With clip.m4v older, the default video listing is testsrc.mp4 then clip.m4v, and the
		// vtab3 order reverses it.
		files.resolve("Videos/clip.m4v").toFile().setLastModified(1584000000000L);
		// The root argument points the server at the temporary tree.
		server = Screen.startServer("root=" + files);

		ServerActivity activity = Screen.login(server);
		// Returns only once the files section lists the Photos folder, so later clicks see a
		// loaded screen.
		assertTrue(Screen.waitFor(() -> shown(activity).contains("Photos")));
		return activity;
	}

	/** Photos: the months, this month's grid, and the viewer on the photo at that position. */
	ActivityController<PhotoViewerActivity> openMonth(ServerActivity activity, int photo) {
		// Row 2 of the sections list is the photos section, which groups photos by month.
		section(activity, 2);
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so the 1 is added before it goes to monthName; month index
		// 2, for example, becomes monthName(3, locale).
		String month = AppUtils.monthName(now.get(Calendar.MONTH) + 1, Locale.getDefault()) + " " + now.get(Calendar.YEAR);
		assertTrue(Screen.waitFor(() -> shown(activity).containsAll(List.of(month, "2 Photos", "March 2020", "1 Photos"))));
		GridView months = grid(activity);
		assertTrue(shown(activity).indexOf(month) < shown(activity).indexOf("March 2020")); // newest first
		// Newest first, so cell 0 is the current month with its two photos.
		shadowOf(months).performItemClick(0);
		// The grid must be a new instance, not only two cells, because the months grid also has
		// two cells.
		assertTrue(Screen.waitFor(() -> grid(activity) != months && grid(activity).getCount() == 2));
		shadowOf(grid(activity)).performItemClick(photo);
		// Robolectric records the started intent but does not launch the activity, so the viewer
		// is built here from that intent.
		return Robolectric.buildActivity(PhotoViewerActivity.class, started(activity, PhotoViewerActivity.class)).setup();
	}

	@Test
	public void photosByMonthOpenTheViewerThatPagesDownloadsAndCopiesAShareLink() throws Exception {
		// Photo 1 is b.jpg, the older of the two in this month.
		PhotoViewerActivity viewer = openMonth(login(), 1).get();
		Screen.idle();
		ViewPager pager = viewer.findViewById(R.id.pager);
		assertEquals(List.of(1, "( 2 of 2 )", "b.jpg"), List.of(pager.getCurrentItem(), page(viewer), viewer.getActionBar().getTitle()));
		// Both pages must hold a drawable before paging, so the images are loaded.
		assertTrue(Screen.waitFor(() -> shownPhotos(pager) == 2));
		pager.setCurrentItem(0);
		Screen.idle();
		assertEquals(List.of("( 1 of 2 )", "a.jpg"), List.of(page(viewer), viewer.getActionBar().getTitle()));

		// The download goes to Photos/a.jpg under the downloads folder; equal lengths mean the
		// copy is complete.
		shadowOf(viewer).clickMenuItem(R.id.download_photo);
		File saved = new File(AppUtils.getDownloadsFolder(viewer), "Photos/a.jpg");
		assertTrue(Screen.waitFor(() -> saved.length() == files.resolve("Photos/a.jpg").toFile().length()));
		// Hide the transfer status, which else polls on into the next tests.
		((AlertDialog) Screen.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Choice 1 copies the link to the clipboard.
		shareLink(viewer, 1);
		String link = viewer.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
		// Opens the link without any session, so its bytes matching a.jpg show the link serves the
		// file on its own.
		try (InputStream in = new URL(link).openStream()) {
			assertArrayEquals(Files.readAllBytes(files.resolve("Photos/a.jpg")), in.readAllBytes());
		}
		// Choice 0 starts a chooser, and its inner SEND intent carries the same link at the end of
		// its text after a space.
		shareLink(viewer, 0);
		Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(List.of(Intent.ACTION_SEND, true), List.of(send.getAction(), send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link)));
	}

	/** Share link, then the choice at that place (0 send, 1 copy) and OK. */
	static void shareLink(PhotoViewerActivity viewer, int choice) {
		// Remembers the dialog already shown, so the wait matches only a new share dialog that
		// offers the send_link text.
		Dialog before = Screen.dialog();
		shadowOf(viewer).clickMenuItem(R.id.share_photo);
		assertTrue(Screen.waitFor(() -> Screen.dialog() != before && Screen.dialog() != null
				&& shown(Screen.dialog()).contains(viewer.getString(R.string.send_link))));
		AlertDialog d = (AlertDialog) Screen.dialog();
		((android.widget.Spinner) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0)).setSelection(choice, false);
		// The spinner choice is set without firing its listener, and OK then acts on it.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screen.idle();
	}

	@Test
	public void openWithAndSendHandThePhotoOnTheLockIsAskedOnReturnAndAGonePhotoEndsInErrors() throws Exception {
		ActivityController<PhotoViewerActivity> controller = openMonth(login(), 0);
		PhotoViewerActivity viewer = controller.get();
		((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
		Screen.idle();
		byte[] b = Files.readAllBytes(files.resolve("Photos/b.jpg"));
		// Open with and Email both start a chooser whose target reads b.jpg's bytes through the
		// content resolver.
		shadowOf(viewer).clickMenuItem(R.id.open_with_photo);
		assertArrayEquals(b, chosen(viewer, Intent.ACTION_VIEW));
		shadowOf(viewer).clickMenuItem(R.id.email_photo);
		assertArrayEquals(b, chosen(viewer, Intent.ACTION_SEND));

		// The user has a lock set; the other app had the front, then the viewer comes back.
		SecurePreferences lock = new SecurePreferences(viewer, viewer.getSharedPreferences("WEfewetg", 0));
		// Sets a lock and its pattern in the same preferences file, so returning to the viewer
		// must ask for the pattern.
		lock.edit().putBoolean("IS_LOCKED", true).commit();
		lock.edit().putString("LOCK_PATTERN", "0,1,2,5").commit();
		// Running through stop and restart makes the viewer come back from the background, which
		// triggers the lock check.
		controller.pause().stop().restart().start().resume();
		// The pattern the user set is handed to the pattern screen in the _Pattern extra.
		Intent ask = started(viewer, LockPatternActivity.class);
		assertEquals("0,1,2,5", ask.getStringExtra(LockPatternActivity._Pattern));
		controller.pause();
		shadowOf(viewer).receiveResult(ask, Activity.RESULT_CANCELED, null); // Back on the pattern screen
		controller.resume();
		ask = started(viewer, LockPatternActivity.class); // asked again
		controller.pause();
		// Builds the real pattern screen and clicks the cells by tag in the pattern's order 0, 1,
		// 2, 5, then ok, so it finishes with RESULT_OK.
		LockPatternActivity screen = Robolectric.buildActivity(LockPatternActivity.class, ask).setup().get();
		for (String tag : new String[] {"cell0", "cell1", "cell2", "cell5", "ok"})
			screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		controller.resume();
		Screen.idle();
		// After the pattern is accepted, resuming starts nothing more and the viewer is still on
		// b.jpg.
		assertNull(shadowOf(viewer).getNextStartedActivity());
		assertEquals(List.of(1, "( 2 of 2 )"), List.of(((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem(), page(viewer)));

		// With b.jpg gone from the server, both Open with and Email show their error dialogs and
		// start no activity.
		Files.delete(files.resolve("Photos/b.jpg"));
		shadowOf(viewer).clickMenuItem(R.id.open_with_photo);
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && shown(Screen.dialog()).contains(viewer.getString(R.string.failed_open_with))));
		Screen.dialog().dismiss();
		shadowOf(viewer).clickMenuItem(R.id.email_photo);
		assertTrue(Screen.waitFor(() -> Screen.dialog() != null && shown(Screen.dialog()).contains(viewer.getString(R.string.failed_email))));
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void thisDeviceShowsPhotosAndPlaysVideosFromTheDownloadsFolder() throws Exception {
		// The first row of the main list opens the ServerActivity for files already on this
		// device.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		File downloads = new File(AppUtils.getDownloadsFolder(main));
		new File(downloads, "Photos").mkdirs();
		new File(downloads, "Videos").mkdirs();
		// Five files, of which only a.jpg, b.jpg and c.jpg are photos.
		for (String name : new String[] {"a.jpg", "b.jpg", "notes.txt", "c.jpg", "readme.md"})
			Files.copy(CARD, new File(downloads, "Photos/" + name).toPath());
		File clip = new File(downloads, "Videos/testsrc.mp4");
		Files.copy(CLIP, clip.toPath());
		shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
		ServerActivity activity = Screen.next(main, ServerActivity.class);
		Screen.idle();

		section(activity, 2);
		openNamed(activity, "Photos");
		// The folder grid shows all five entries, text files included.
		assertTrue(Screen.waitFor(() -> names(activity).size() == 5));
		// The grid's last photo: the viewer gets the photos only, so its place moves up by the
		// other files before it (in any listing order one of the two is).
		String last = names(activity).stream().filter(n -> n.endsWith(".jpg")).reduce((x, y) -> y).get();
		openNamed(activity, last);
		ActivityController<PhotoViewerActivity> controller =
				Robolectric.buildActivity(PhotoViewerActivity.class, started(activity, PhotoViewerActivity.class)).setup();
		PhotoViewerActivity viewer = controller.get();
		Screen.idle();
		// The viewer gets only the three photos, so the last one is "( 3 of 3 )".
		assertEquals(List.of(last, "( 3 of 3 )"), List.of(viewer.getActionBar().getTitle(), page(viewer)));
		Menu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		// For local photos only Email is offered; Share link and Download are not in the menu.
		assertEquals(List.of(true, false, false), List.of(menu.findItem(R.id.email_photo) != null,
				menu.findItem(R.id.share_photo) != null, menu.findItem(R.id.download_photo) != null));
		assertTrue(Screen.waitFor(() -> shownPhotos(viewer.findViewById(R.id.pager)) >= 2));
		shadowOf(viewer).clickMenuItem(R.id.email_photo);
		// Every copy has CARD's bytes, so the sent photo can be checked against CARD whichever it
		// is.
		assertArrayEquals(Files.readAllBytes(CARD), chosen(viewer, Intent.ACTION_SEND));
		// The viewer is closed before the video part so its work does not run on alongside.
		controller.pause().stop().destroy();

		List<Boolean> opened = new ArrayList<>();
		// Records, each time a player asks for media info, whether this process holds the clip
		// open; [true] later means one player was asked and the local file was open then.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(isOpen(clip));
			return new ShadowMediaPlayer.MediaInfo(30000, 0);
		});
		section(activity, 3);
		openNamed(activity, "Videos");
		openNamed(activity, "testsrc.mp4");
		VideoPreviewActivity video = Screen.next(activity, VideoPreviewActivity.class);
		// Calls each surface callback with the view's holder, telling the player screen its
		// surface now exists.
		for (SurfaceHolder.Callback c : shadowOf((SurfaceView) video.videoView).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(video.videoView.getHolder());
		assertTrue(Screen.waitFor(() -> !players.isEmpty() && players.get(0).isPlaying()));
		assertEquals(List.of(true), opened);
		assertTrue(shown(video).containsAll(List.of("testsrc.mp4", video.getString(R.string.playback_original))));
		// Auto and original are enabled; live stream and optimized are not.
		assertEquals(List.of(true, true, false, false), modes(video));
		mode(1); // the surface is there already
		// A mode change makes a second player, which must play too.
		assertTrue(Screen.waitFor(() -> players.size() == 2 && players.get(1).isPlaying()));
	}

	@Test
	public void videosByTabPlayTheOriginalThroughTheAuthUrlPauseSeekAndHideTheirControls() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Reads the private dataSource field by reflection, adding one URL per player in
			// order.
			sources.add(ReflectionHelpers.getField(source, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(30000, 0);
		});
		ServerActivity activity = login();
		section(activity, 3);
		assertTrue(Screen.waitFor(() -> names(activity).equals(List.of("testsrc.mp4", "clip.m4v"))));
		activity.findViewById(R.id.vtab3).performClick();
		assertTrue(Screen.waitFor(() -> names(activity).equals(List.of("clip.m4v", "testsrc.mp4"))));
		activity.findViewById(R.id.vtab2).performClick();
		assertTrue(Screen.waitFor(() -> names(activity).equals(List.of("testsrc.mp4", "clip.m4v"))));
		openNamed(activity, "testsrc.mp4");
		VideoPreviewActivity video = Screen.next(activity, VideoPreviewActivity.class);
		assertTrue(Screen.waitFor(() -> !players.isEmpty() && players.get(0).isPlaying()));
		assertTrue(shown(video).containsAll(List.of("testsrc.mp4", video.getString(R.string.playback_original))));
		String url = sources.get(0);
		// The URL holds the file path and name in the query plus an authtoken, so the player needs
		// no cookie.
		assertTrue(url, url.startsWith(Screen.url(server)
				+ "/download/testsrc.mp4?filepath=%2FVideos%2Ftestsrc.mp4&filename=testsrc.mp4&authtoken="));
		// The URL alone (no session cookie) serves the original file.
		assertArrayEquals(Files.readAllBytes(CLIP), HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofByteArray()).body());
		// The stand-in's caps offer no live stream and no optimized copy.
		assertEquals(List.of(true, true, false, false), modes(video));

		View pause = video.findViewById(R.id.talbebex_pause_button);
		// Each click flips the current player between paused and playing.
		pause.performClick();
		assertTrue(!players.get(0).isPlaying());
		pause.performClick();
		assertTrue(players.get(0).isPlaying());
		pause.performClick(); // a mode chosen while paused plays
		// Item 1 is the original mode in the order that modes() reads.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(
				ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1));
		// Changing the mode while paused makes a second player and starts it.
		assertTrue(Screen.waitFor(() -> players.size() == 2 && players.get(1).isPlaying()));
		pause.performClick();
		assertTrue(!players.get(1).isPlaying());
		pause.performClick();
		assertTrue(players.get(1).isPlaying());
		assertTrue(sources.get(1).startsWith(Screen.url(server) + "/download/testsrc.mp4?"));

		// Three seconds of idle time let the seek bar take the duration, 30000 ms from the
		// MediaInfo.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		SeekBar seek = video.findViewById(R.id.videoseekBar);
		assertEquals(30000, seek.getMax());
		// A touch at half the width asks for about 30000 / 2 = 15000 ms; the check allows 2000 ms
		// either way.
		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue("" + players.get(1).getCurrentPosition(), Math.abs(players.get(1).getCurrentPosition() - 15000) < 2000);

		View names = video.findViewById(R.id.name_bar);
		assertEquals(View.VISIBLE, names.getVisibility());
		// After 11 seconds without touches the name and details bars are hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(List.of(View.GONE, View.GONE), List.of(names.getVisibility(), video.findViewById(R.id.details_bar).getVisibility()));
		// A touch on the video shows the bars again.
		touch(video.findViewById(R.id.video_view), MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.VISIBLE, names.getVisibility());
	}

	@Test
	public void theVideoPlayerAsksForTheLockOnReturnAndAfterABackAndLeavesTheNextPhotoViewerAsking() throws Exception {
		ServerActivity activity = login();
		section(activity, 3);
		openNamed(activity, "testsrc.mp4");
		ActivityController<VideoPreviewActivity> video = Robolectric.buildActivity(VideoPreviewActivity.class,
				started(activity, VideoPreviewActivity.class)).setup();
		SecurePreferences lock = new SecurePreferences(activity, activity.getSharedPreferences("WEfewetg", 0));
		lock.edit().putBoolean("IS_LOCKED", true).commit();
		lock.edit().putString("LOCK_PATTERN", "0,1,2,5").commit();
		// Setting the lock after the screen opened does not ask yet; the check starts on return
		// from the background.
		AppState.getInstance().skipLock = false; // as left by earlier tests' screens that were never paused
		video.pause().stop().restart().start().resume(); // another app had the front
		Intent ask = started(video.get(), LockPatternActivity.class);
		video.pause();
		shadowOf(video.get()).receiveResult(ask, Activity.RESULT_CANCELED, null); // Back on the pattern screen
		video.resume();
		ask = started(video.get(), LockPatternActivity.class); // asked again
		video.pause();
		shadowOf(video.get()).receiveResult(ask, Activity.RESULT_OK, null); // the right pattern
		video.resume();
		assertNull(shadowOf(video.get()).getNextStartedActivity()); // not asked twice
		// Back closes the player screen; the next viewer must still ask for the lock after it.
		video.get().onBackPressed();
		video.pause().stop().destroy();

		ActivityController<PhotoViewerActivity> viewer = openMonth(activity, 0);
		viewer.pause().stop().restart().start().resume();
		// started throws if the new viewer did not start the pattern screen on its return.
		started(viewer.get(), LockPatternActivity.class);
	}

	@Test
	public void aSeekOrModeBeforeTheFirstPlayerACallWhilePausedAndARotationPlayAndAFailedCheckSaysSo() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ServerActivity activity = login();
		section(activity, 3);
		openNamed(activity, "testsrc.mp4");
		// AsyncTasks queue in this executor and run only on runAll, so the test controls when each
		// request finishes.
		PausedExecutorService requests = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(requests);
		ActivityController<VideoPreviewActivity> c = Robolectric.buildActivity(VideoPreviewActivity.class,
				started(activity, VideoPreviewActivity.class)).setup();
		requests.runAll(); // the caps; the auth request they send waits
		Screen.idle();
		SeekBar seek = c.get().findViewById(R.id.videoseekBar);
		// The seek and the mode are chosen while no player exists yet.
		touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 2);
		touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2);
		modes(c.get());
		mode(1);
		requests.runAll();
		// Restores the default executor so later tasks run without runAll.
		ShadowPausedAsyncTask.overrideExecutor(null);
		Screen.idle();
		// The early seek and mode still end in exactly one player, which plays.
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		View pause = c.get().findViewById(R.id.talbebex_pause_button);
		pause.performClick();
		// A ringing call while paused does not stop the next click from resuming playback in a new
		// player.
		shadowOf(c.get().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		pause.performClick();
		assertTrue(Screen.waitFor(() -> players.size() == 2 && players.get(1).isPlaying()));
		// Each recreation makes a new player that starts playing, the third here.
		c.recreate();
		assertTrue(Screen.waitFor(() -> players.size() == 3 && players.get(2).isPlaying()));
		// With the server stopped, the recreated screen fails its check and shows the
		// video_play_fail toast, not a dialog.
		server.stop();
		c.recreate();
		assertTrue(Screen.waitFor(() -> ShadowToast.showedToast(c.get().getString(R.string.video_play_fail))));
		assertNull(Screen.dialog());
	}

	static void mode(int index) {
		// Uses the latest popup menu, so modes() or another click must have opened the mode menu
		// first.
		Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(m.getItem(index));
		Screen.idle();
	}

	static List<String> shown(Object screen) {
		// Anything that is not an Activity is cast to Dialog, so other types throw
		// ClassCastException.
		return Screen.texts(screen instanceof Activity ? ((Activity) screen).getWindow().getDecorView()
				: ((Dialog) screen).getWindow().getDecorView());
	}

	static String page(PhotoViewerActivity viewer) {
		// The page text such as "( 2 of 2 )" is the title of the viewer's pageInfoItem.
		return viewer.pageInfoItem.getTitle().toString();
	}

	static void section(ServerActivity activity, int row) {
		// Rows of the sections list: 2 is photos and 3 is videos in these tests.
		shadowOf(activity.leftFragment.getListView()).performItemClick(row);
		Screen.idle();
	}

	static GridView grid(Activity activity) {
		return grid(activity.getWindow().getDecorView());
	}

	static GridView grid(View v) {
		// Depth-first, returning the first GridView that is shown, or null when there is none.
		if (v instanceof GridView && v.isShown())
			return (GridView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (grid(((ViewGroup) v).getChildAt(i)) != null)
				return grid(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** The names of the entries of the shown grid. */
	static List<String> names(Activity activity) {
		List<String> out = new ArrayList<>();
		// Yields an empty list when no grid is shown; each cell's adapter item is a Types.Record
		// whose "name" field is read.
		for (int i = 0; grid(activity) != null && i < grid(activity).getCount(); i++)
			out.add(((Types.Record) grid(activity).getAdapter().getItem(i)).get("name"));
		return out;
	}

	/** Clicks the grid cell of the entry with that name. */
	static void openNamed(ServerActivity activity, String name) {
		// Waits for the name to appear, then clicks its position, so a slow listing does not click
		// a wrong cell.
		assertTrue(name, Screen.waitFor(() -> names(activity).contains(name)));
		shadowOf(grid(activity)).performItemClick(names(activity).indexOf(name));
		Screen.idle();
	}

	/** How many pages of the pager show a photo. */
	static int shownPhotos(ViewPager pager) {
		int n = 0;
		// Counts only pages the pager holds as children, each expected to be an ImageView; any
		// other child type throws.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((ImageView) pager.getChildAt(i)).getDrawable() != null)
				n++;
		return n;
	}

	static Intent started(Activity from, Class<?> type) {
		Intent i;
		// Consumes started intents until one targets the given class; the ones it skips are gone
		// for later calls.
		while ((i = shadowOf(from).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
				return i;
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The photo a chooser hands to the other app, as that app reads it. */
	static byte[] chosen(Activity a, String action) throws Exception {
		// The chooser's inner intent must be the given action with type image/jpeg.
		assertTrue(Screen.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		Intent inner = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(List.of(action, "image/jpeg"), List.of(inner.getAction(), inner.getType()));
		// SEND carries the photo in EXTRA_STREAM and VIEW in the data URI; both are read through
		// the content resolver as the receiving app would.
		Uri uri = action.equals(Intent.ACTION_SEND) ? inner.getParcelableExtra(Intent.EXTRA_STREAM) : inner.getData();
		try (InputStream in = a.getContentResolver().openInputStream(uri)) {
			return in.readAllBytes();
		}
	}

	/** Which playback modes (auto, original, live stream, optimized) the mode menu offers. */
	static List<Boolean> modes(VideoPreviewActivity video) {
		// Clicking the mode button opens the popup; its items 0 to 3 are auto, original, live
		// stream and optimized.
		video.findViewById(R.id.talbebex_playback_mode).performClick();
		Menu m = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		return List.of(m.getItem(0).isEnabled(), m.getItem(1).isEnabled(), m.getItem(2).isEnabled(), m.getItem(3).isEnabled());
	}

	/** Whether this process holds the file open (Linux). */
	static boolean isOpen(File f) {
		// Each entry of /proc/self/fd is a link to an open file; listFiles gives null where that
		// folder does not exist, and then the result is false.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (File fd : fds == null ? new File[0] : fds)
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(f.toPath().toAbsolutePath()))
					return true;
			} catch (Exception e) {
				// Not a link to a file.
			}
		return false;
	}

	static void touch(View v, int action, float x) {
		// The event is placed at the view's vertical middle, with 0 as its down time.
		MotionEvent e = MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
