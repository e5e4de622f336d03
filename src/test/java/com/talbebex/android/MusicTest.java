/*
 * Tests the music library views, playlists and player of ServerActivity under Robolectric. Each
 * test writes songs into a temporary root, by rewriting the sample MP3 with its own ID3 tag or
 * copying it as it is. It then opens the stub server over that root or This Device, and drives the
 * screen through helpers for the left sections, tabs, rows, menu items and dialog buttons,
 * checking the texts shown. The player shadow records every data source handed to the player in
 * played, with a 3000 ms duration each, so tests check the order and URLs of what played and move
 * the clock on with play(). stop() pauses the screen and stops the server so nothing keeps polling
 * into later tests.
 */
package com.talbebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.database.DataSetObserver;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 8, jobs 17 and 18: the music library views, playlists and the player. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Relative to the working directory the tests run in.
	 */
	static final String SAMPLE = "stubs/sample/files/Music/Sample Artist/First Light/a440.mp3";
	FileServer server;
	ServerActivity a;
	/**
	 * A fresh temporary directory per test; open(1) serves it as the server's files.
	 */
	Path root;
	/** What the app handed to the player, in order (Robolectric's player takes any source). */
	List<String> played = new ArrayList<>();

	@Before
	public void media() throws IOException {
		root = Files.createTempDirectory("music");
		// Called for each data source given to the player. It reads the private dataSource field
		// by reflection and reports a 3000 ms duration, so play(3500) carries a song past its end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ReflectionHelpers.getField(ds, "dataSource"));
			return new ShadowMediaPlayer.MediaInfo(3000, 0);
		});
	}

	@After
	public void stop() {
		// A screen left open would go on polling remote commands into later tests.
		if (a != null)
			a.onPause();
		if (server != null)
			server.stop();
	}

	/** The sample song at path under root: with an ID3 title (and cover) when given, else untagged. */
	void song(String path, String title, byte[] cover) throws IOException {
		byte[] s = Files.readAllBytes(Paths.get(SAMPLE));
		ByteArrayOutputStream tag = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		if (title != null)
			frame(tag, "TIT2", ("\0" + title).getBytes(StandardCharsets.ISO_8859_1));
		if (cover != null)
			frame(tag, "APIC", ByteBuffer.allocate(14 + cover.length).put("\0image/jpeg\0\3\0".getBytes()).put(cover).array());
		int size = tag.size();
		if (size > 0)
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 127), (byte) (size >> 14 & 127), (byte) (size >> 7 & 127), (byte) (size & 127)});
		tag.writeTo(out);
		// Skips the sample's 10-byte header and its tag, taking the size from the last two 7-bit
		// size bytes only, so the sample's tag must be under 16384 bytes.
		out.write(s, 10 + s[8] * 128 + s[9], s.length - 10 - s[8] * 128 - s[9]);
		Path p = root.resolve(path);
		Files.createDirectories(p.getParent());
		Files.write(p, out.toByteArray());
	}

	/**
	 * Writes a frame as its 4-byte ID, the body length as a big-endian int, and two zero flag
	 * bytes (the rest of the 6-byte buffer after putInt), then the body.
	 */
	static void frame(ByteArrayOutputStream tag, String id, byte[] data) throws IOException {
		tag.write(id.getBytes());
		tag.write(ByteBuffer.allocate(6).putInt(data.length).array());
		tag.write(data);
	}

	/** Logs in to the stand-in server over root (index 1), or opens This Device (index 0). */
	void open(int account) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		ListView accounts = main.findViewById(android.R.id.list);
		// The account list has one row before the server's account is added, so two rows means the
		// login took; index 0 is This Device.
		if (account == 1) {
			server = Screen.startServer("root=" + root);
			Screen.addAccount(Screen.url(server), "admin", "admin", "");
			assertTrue(Screen.waitFor(() -> accounts.getCount() == 2));
		}
		shadowOf(accounts).performItemClick(account);
		a = Screen.next(main, ServerActivity.class);
		Screen.idle();
	}

	/**
	 * Picks a section of the left list; the tests use 0 for the file browser and 1 for the music
	 * library.
	 */
	void row(int section) {
		shadowOf(a.leftFragment.getListView()).performItemClick(section);
		Screen.idle();
	}

	/**
	 * The tabs the tests use: 0 playlists, 1 albums, 2 songs, 3 artists, 4 genres.
	 */
	void tab(int index) {
		a.musicTabs[index].performClick();
		Screen.idle();
	}

	ListView list() {
		return a.findViewById(R.id.right_fragment_container).findViewById(android.R.id.list);
	}

	void click(int position) {
		shadowOf(list()).performItemClick(position);
		Screen.idle();
	}

	List<String> shown() {
		return Screen.texts(a.findViewById(R.id.right_fragment_container));
	}

	/** Picks a shown item of the action bar's menu. */
	void menu(int id) {
		// The activity's menu is a private field, read by reflection; the visibility check keeps a
		// test from picking an item the user could not see.
		MenuItem item = ((Menu) ReflectionHelpers.getField(a, "menu")).findItem(id);
		assertTrue(item.getTitle() + " shown", item.isVisible());
		a.onOptionsItemSelected(item);
		Screen.idle();
	}

	void button(int which) {
		((AlertDialog) Screen.dialog()).getButton(which).performClick();
		Screen.idle();
	}

	/**
	 * Fills the generic text field of the open dialog and confirms it with the positive button.
	 */
	void type(String text) {
		((EditText) Screen.dialog().findViewById(R.id.generic_alert_text)).setText(text);
		button(DialogInterface.BUTTON_POSITIVE);
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	void tap(int id) {
		a.findViewById(id).performClick();
		Screen.idle();
	}

	/** Runs the player's clock on, for ms milliseconds. */
	void play(long ms) {
		// Moving the main looper's clock on drives the player shadow's progress and completion.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
		Screen.idle();
	}

	/** Clicks the row named name. */
	void click(String name) {
		// Matches the record's "name" field, not the text on screen, and fails if no row has it.
		for (int i = 0; i < list().getCount(); i++)
			if (name.equals(((Types.Record) list().getItemAtPosition(i)).get("name"))) {
				click(i);
				return;
			}
		throw new AssertionError(name + " not shown");
	}

	/** Untagged songs of the album Road by Band. */
	void songs(String... titles) throws IOException {
		for (String t : titles)
			song("Music/Band/Road/" + t + ".mp3", null, null);
	}

	/** Plays the songs of the first range of the Songs tab. */
	void playSongs() {
		// Section 1 is the library and tab 2 the songs, whose first range is then played whole.
		row(1);
		tab(2);
		click(0);
		menu(R.id.play_folder_songs);
	}

	boolean playing() {
		return a.playerFragment.mediaPlayer.isPlaying();
	}

	/** A finger's tap at (x, y) in v. */
	void touch(View v, float x, float y) {
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		play(300);
	}

	void bar(int id, float fraction) {
		View v = a.findViewById(id);
		// The touch goes across the track inside the padding: with width 200 and 10 px of padding
		// each side, fraction 0.1 gives 10 + 0.1 × 180 = 28.
		touch(v, v.getPaddingLeft() + fraction * (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight()), v.getHeight() / 2f);
	}

	void row(ListView list, int position) {
		View r = list.getChildAt(position);
		// Touches the centre of the child at position, which is the right row only while the list
		// is not scrolled.
		touch(list, r.getWidth() / 2f, r.getTop() + r.getHeight() / 2f);
	}

	void longPress(int position) {
		// Calls the long-click listener directly, with the position also passed as the id.
		list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(position), position, position);
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	String last() {
		// Fails when nothing has been played yet.
		return played.get(played.size() - 1);
	}

	@Test
	public void playlistsWithRecentlyAddedFirstAndSongsAddedToANewPlaylist() throws Exception {
		song("Music/Sample Artist/First Light/a440.mp3", "A440", null);
		song("Music/Band/Road/Night Drive.mp3", null, null);
		open(1);
		row(1);
		// A new library holds only the built-in Recently Added playlist.
		assertEquals(List.of("Recently Added"), shown());
		menu(R.id.newplaylist);
		type("Road trip");
		assertTrue(Screen.waitFor(() -> shown().equals(List.of("Recently Added", "Road trip"))));

		tab(2);
		click(0);
		// Each song shows two texts: the title, then artist, album and length. A440 comes from its
		// tag, Night Drive from its file name.
		assertEquals(List.of("A440", "Sample Artist | First Light | 0:02", "Night Drive", "Band | Road | 0:02"), shown());
		menu(R.id.songview_edit);
		// In edit mode the click ticks row 1 (Night Drive), which the positive button then adds to
		// the chosen playlist.
		click(1);
		menu(R.id.songview_addto_playlist);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast("Added to the playlist."));
		tab(0);
		click(1);
		assertEquals(List.of("Night Drive", "Band | Road | 0:02"), shown());
	}

	@Test
	public void aRecreatedScreenShowsTheAlbumsTabItWasOn() throws Exception {
		songs("Night Drive");
		open(1);
		row(1);
		tab(1);
		List<String> albums = shown();
		Bundle saved = new Bundle();
		// Saves state through the instrumentation, then rebuilds the screen from the same intent
		// and that bundle.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, saved);
		a.onPause();
		a = Robolectric.buildActivity(ServerActivity.class, a.getIntent()).setup(saved).get();
		assertTrue(Screen.waitFor(() -> shown().containsAll(albums)));
	}

	@Test
	public void theQueuePlaysInOrderAlsoWhileTheLibraryIsShownWithTheServersTags() throws Exception {
		song("Music/Band/Road/Night Drive.mp3", null, null);
		song("Music/Band/Road/b.mp3", "Open Sky", null);
		open(1);
		row(1);
		tab(1);
		click(0);
		menu(R.id.play_folder_songs);
		assertEquals(List.of("Night Drive", "Band", "Road"), List.of(text(R.id.song_name), text(R.id.artist_name), text(R.id.album_name)));
		// The stream URL carries the URL-encoded file name in the path, the full path as the
		// filepath parameter and then the auth token.
		assertTrue(last(), last().startsWith(Screen.url(server) + "/getaudio/Night%20Drive.mp3?filepath=%2FMusic%2FBand%2FRoad%2FNight%20Drive.mp3&authtoken="));
		assertTrue(playing());
		tap(R.id.showsonglist);
		assertEquals(View.VISIBLE, a.findViewById(R.id.songListView).getVisibility());
		// Switches the left section while the song plays, so the queue must move on without the
		// player being on screen.
		row(1);
		// 3500 ms is past the 3000 ms song, so b.mp3 is handed to the player next.
		play(3500);
		assertTrue(last(), last().contains("/b.mp3?"));
		// The second song was the last of the queue, so play stops after it.
		play(3500);
		assertFalse(playing());
		row(4);
		assertEquals("Open Sky", text(R.id.song_name));
		tap(R.id.prevImageButton);
		assertEquals("Night Drive", text(R.id.song_name));
		tap(R.id.nextImageButton);
		assertEquals("Open Sky", text(R.id.song_name));
		android.app.NotificationManager notes = a.getSystemService(android.app.NotificationManager.class);
		assertEquals("Open Sky", shadowOf(notes.getActiveNotifications()[0].getNotification()).getContentTitle());
		// Four sources in all: Night Drive, b.mp3, then Night Drive and b.mp3 again from previous
		// and next.
		assertEquals(4, played.size());
	}

	@Test
	public void localSongsOfAFolderPlayWithTheFilesOwnTags() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Path music = Paths.get(AppUtils.getDownloadsFolder(main), "Music");
		Files.createDirectories(music);
		Files.copy(Paths.get(SAMPLE), music.resolve("a440.mp3"));
		String path = music.resolve("a440.mp3").toString();
		// Tags for local files come from the metadata retriever, registered here under the plain
		// path, which is also the source the player receives.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample Artist");
		open(0);
		click("Music");
		menu(R.id.play_folder_songs);
		assertEquals(List.of("A440", "Sample Artist"), List.of(text(R.id.song_name), text(R.id.artist_name)));
		assertEquals(List.of(path), played);
	}

	@Test
	public void aLocalSongThatCannotBeReadPlaysUnderItsNameAndTheNextRowStillGetsItsTags() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Path music = Paths.get(AppUtils.getDownloadsFolder(main), "Music");
		Files.createDirectories(music);
		Files.copy(Paths.get(SAMPLE), music.resolve("a.mp3"));
		Files.copy(Paths.get(SAMPLE), music.resolve("b.mp3"));
		open(0);
		click("Music");
		Types.Record bad = (Types.Record) list().getItemAtPosition(0); // the one played first
		for (String source : new String[] {bad.get("path"), "file://" + bad.get("path")}) // as the device finds it unreadable
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source), new IllegalArgumentException());
		ShadowMediaMetadataRetriever.addMetadata("file://" + ((Types.Record) list().getItemAtPosition(1)).get("path"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		menu(R.id.play_folder_songs);
		assertEquals(bad.get("name"), text(R.id.song_name));
		tap(R.id.showsonglist);
		assertTrue(Screen.waitFor(() -> Screen.texts(a.findViewById(R.id.songListView)).contains("Band")));
	}

	@Test
	public void aQueueShownWhileTheServerIsDownIsNotRefreshedOverAndOver() throws Exception {
		songs("Night Drive", "Open Sky");
		open(1);
		row(1);
		tab(2);
		click(0);
		server.stop();
		menu(R.id.play_folder_songs);
		// Counts data-set changes of the queue's adapter. None may come in the 1000 ms after it is
		// shown with the server down.
		int[] changes = {0};
		((ListView) a.findViewById(R.id.songListView)).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		tap(R.id.showsonglist);
		play(1000);
		assertEquals(0, changes[0]);
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessRepeatAndShufflePicksAnotherSong() throws Exception {
		songs("Night Drive", "Open Sky", "Rain");
		open(1);
		playSongs();
		// Previous on the first song plays nothing new and leaves playback stopped.
		tap(R.id.prevImageButton);
		assertEquals(1, played.size());
		assertFalse(playing());
		tap(R.id.nextImageButton);
		tap(R.id.nextImageButton);
		assertEquals("Rain", text(R.id.song_name));
		// Next on the last song likewise plays nothing new.
		tap(R.id.nextImageButton);
		assertEquals(3, played.size());
		assertFalse(playing());
		// With repeat on, next wraps to the first song and previous back to the last: sources 4
		// and 5.
		tap(R.id.repeatImageButton);
		tap(R.id.nextImageButton);
		assertEquals("Night Drive", text(R.id.song_name));
		tap(R.id.prevImageButton);
		assertEquals("Rain", text(R.id.song_name));
		tap(R.id.shuffleImageButton);
		// Shuffle picks a song other than the current Rain, the sixth source.
		tap(R.id.nextImageButton);
		assertTrue(List.of("Night Drive", "Open Sky").contains(text(R.id.song_name)));
		assertEquals(6, played.size());
	}

	@Test
	public void anEmptyQueueIgnoresNextAndPreviousAndACallWhileNothingPlaysLeavesPlayWorking() throws Exception {
		songs("Night Drive");
		open(1);
		// Opens the player with an empty queue; none of the controls may hand anything to the
		// player.
		row(4);
		tap(R.id.repeatImageButton);
		tap(R.id.prevImageButton);
		tap(R.id.nextImageButton);
		tap(R.id.shuffleImageButton);
		tap(R.id.nextImageButton);
		tap(R.id.prevImageButton);
		tap(R.id.shuffleImageButton);
		assertTrue(played.isEmpty());
		playSongs();
		tap(R.id.nextImageButton); // the last song: stopped
		// A ringing call while nothing plays must not stop the play button from starting the song
		// again, the second source.
		shadowOf(a.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		tap(R.id.playImageButton);
		assertTrue(playing());
		assertEquals(2, played.size());
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void pauseResumesWhereItWasSeekMovesAndTheVolumeBarSetsTheVolume() throws Exception {
		songs("Night Drive");
		open(1);
		playSongs();
		// Pausing and playing again resumes the same source, so played still holds one entry.
		tap(R.id.playImageButton);
		assertFalse(playing());
		play(1000);
		tap(R.id.playImageButton);
		assertTrue(playing());
		assertEquals(1, played.size());
		play(2100);
		int at = a.playerFragment.mediaPlayer.getCurrentPosition();
		bar(R.id.mplayerSeekBar, 0.1f);
		// 10 % of the 3000 ms song is 300 ms, well before the position reached after 2100 ms.
		assertTrue(at + " -> " + a.playerFragment.mediaPlayer.getCurrentPosition(), a.playerFragment.mediaPlayer.getCurrentPosition() < 1000);
		AudioManager audio = a.getSystemService(AudioManager.class);
		// The far end of the volume bar sets the music stream to its maximum.
		bar(R.id.mplayerVolBar, 1f);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	@Config(qualifiers = "sw720dp-land")
	public void songListTapsPlayASongAndInEditModeTickSongsToRemove() throws Exception {
		songs("Night Drive", "Open Sky", "Rain");
		open(1);
		playSongs();
		ListView queue = a.findViewById(R.id.songListView);
		assertTrue(Screen.waitFor(() -> Screen.texts(queue).equals(List.of("Night Drive", "Band | Road | 0:02", "Open Sky", "Band | Road | 0:02", "Rain", "Band | Road | 0:02"))));
		assertTrue(a.getActionBar().isShowing()); // where the player's menu (Edit queue) is
		row(queue, 1);
		assertEquals("Open Sky", text(R.id.song_name));
		menu(R.id.edit_song_list);
		// In edit mode a row tap ticks the song instead of playing it; the ticked Night Drive is
		// then removed.
		row(queue, 0);
		menu(R.id.remove_songs);
		assertEquals(List.of("Open Sky", "Band | Road | 0:02", "Rain", "Band | Road | 0:02"), Screen.texts(queue));
		tap(R.id.nextImageButton); // the playing song kept its place
		assertEquals("Rain", text(R.id.song_name));

		menu(R.id.edit_song_list);
		row(queue, 0);
		menu(R.id.cancel_songs_edit);
		menu(R.id.edit_song_list);
		assertFalse(((CheckBox) queue.getChildAt(0).findViewById(R.id.item_checkbox)).isChecked()); // a cancel leaves no tick
		row(queue, 1);
		// Removing the playing song itself empties the current slot and stops play.
		menu(R.id.remove_songs); // the playing song itself
		assertEquals(List.of("Open Sky", "Band | Road | 0:02"), Screen.texts(queue));
		assertFalse(playing());
		// Add to playlist must still run with the current song removed.
		tap(R.id.add_to_playlist); // reads the current song
	}

	@Test
	public void aChosenBitrateIsAskedForAndSeekingWaitsForTheWholeStream() throws Exception {
		songs("Night Drive", "Open Sky");
		song("Music/Band/Road/Tide.ogg", null, null);
		open(1);
		playSongs();
		assertFalse(last(), last().contains("bitrate"));
		tap(R.id.music_settings);
		((BitrateDialog) a.getFragmentManager().findFragmentByTag("MUSIC_PLAYER_BITRATE_SPINNER_TAG")).spinner.setSelection(3);
		button(DialogInterface.BUTTON_POSITIVE);
		tap(R.id.nextImageButton);
		assertTrue(last(), last().contains("/Open%20Sky.mp3?") && last().endsWith("&bitrate=192"));
		play(2100);
		int at = a.playerFragment.mediaPlayer.getCurrentPosition();
		bar(R.id.mplayerSeekBar, 0.1f);
		// Seeking in a song streamed at a chosen bitrate does not move back, so the position is at
		// least where it was.
		assertTrue(a.playerFragment.mediaPlayer.getCurrentPosition() >= at);
		tap(R.id.music_settings);
		((BitrateDialog) a.getFragmentManager().findFragmentByTag("MUSIC_PLAYER_BITRATE_SPINNER_TAG")).spinner.setSelection(0);
		button(DialogInterface.BUTTON_POSITIVE);
		tap(R.id.nextImageButton);
		assertTrue(last(), last().contains("/Tide.ogg?") && last().endsWith("&bitrate=128"));
	}

	@Test
	public void songsComeInRangesOfFiftyAndALongPressQueuesASongOnlyBelowTheTop() throws Exception {
		// 51 songs make one range of 50 and one range of 1.
		for (int i = 1; i <= 51; i++)
			songs(String.format("Song %02d", i));
		open(1);
		row(1);
		menu(R.id.newplaylist);
		type("Mix");
		// At the top level a long press only toasts the row's name: the playlist here, the range
		// further on.
		longPress(1);
		assertEquals("Mix", toast());
		tab(2);
		// A range is labelled by the first three letters of its first and last titles, in
		// capitals.
		assertEquals(List.of("[SON] - [SON]", "50 Songs", "[SON] - [SON]", "1 Songs"), shown());
		longPress(1);
		assertEquals("Song 51 - Song 51", toast());
		click(1);
		assertEquals(List.of("Song 51", "Band | Road | 0:02"), shown());
		assertTrue(a.playerFragment.songQueue.isEmpty());
		// Only inside a range does a long press queue the song.
		longPress(0);
		assertEquals("Queued", toast());
		assertEquals("Song 51", a.playerFragment.songQueue.get(0).get("title"));
	}

	@Test
	public void genresLeadToAlbumsThenSongsAndArtistsToTheirSongs() throws Exception {
		Files.createDirectories(root.resolve("Music/Sample Artist/First Light"));
		Files.copy(Paths.get(SAMPLE), root.resolve("Music/Sample Artist/First Light/a440.mp3"));
		songs("Night Drive");
		song("Music/Other/Live/Rain.mp3", null, null);
		open(1);
		row(1);
		tab(4);
		// The sample song keeps its own tag, giving Ambient; the untagged songs go under Unknown.
		assertEquals(List.of("Ambient", "1 Songs", "Unknown", "2 Songs"), shown());
		click(1);
		List<String> albums = List.of("Live", "1 Songs", "Road", "1 Songs");
		assertEquals(albums, shown());
		click(1);
		assertEquals(List.of("Night Drive", "Band | Road | 0:02"), shown());
		// Back from an album's songs returns to the albums of the genre.
		a.onBackPressed();
		Screen.idle();
		assertEquals(albums, shown());
		tab(3);
		assertEquals(List.of("Band", "1 Songs", "Other", "1 Songs", "Sample Artist", "1 Songs"), shown());
		click(1);
		assertEquals(List.of("Rain", "Other | Live | 0:02"), shown());
	}

	@Test
	public void titleSearchFindsWholeWordsOrSaysNothingMatchedAndClosingItReturnsToTheRanges() throws Exception {
		songs("Morning Light", "Rock & Roll", "Rock Steady");
		open(1);
		row(1);
		tab(2);
		menu(R.id.menu_global_search);
		type("light");
		// "light" finds Morning Light as a whole word.
		assertEquals(List.of("Morning Light", "Band | Road | 0:02"), shown());
		menu(R.id.close_search_mode);
		List<String> ranges = List.of("[MOR] - [ROC]", "3 Songs");
		assertEquals(ranges, shown());
		menu(R.id.menu_global_search);
		// A phrase must match in full, so Rock Steady is not found.
		type("rock & roll");
		assertEquals(List.of("Rock & Roll", "Band | Road | 0:02"), shown());
		menu(R.id.close_search_mode);
		menu(R.id.menu_global_search);
		type("zzz");
		// With no match a toast names the query; closing search still returns to the ranges.
		assertEquals("No items match: zzz", toast());
		menu(R.id.close_search_mode);
		assertEquals(ranges, shown());
	}

	@Test
	public void thePlayersSongGoesToAPlaylistMadeInThePickerAndRecentlyAddedIsNewestFirst() throws Exception {
		songs("Night Drive", "Open Sky");
		// A modification time of zero makes Night Drive the oldest, so Recently Added lists Open
		// Sky first.
		Files.setLastModifiedTime(root.resolve("Music/Band/Road/Night Drive.mp3"), FileTime.fromMillis(0));
		open(1);
		playSongs();
		tap(R.id.add_to_playlist);
		// The neutral button opens the new-playlist entry; the name typed becomes the picker's
		// selection.
		button(DialogInterface.BUTTON_NEUTRAL);
		type("Faves");
		assertEquals("Faves", ((BitrateDialog) a.getFragmentManager().findFragmentByTag("ADDTO_PLAYLIST_TAG")).spinner.getSelectedItem());
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(a.getString(R.string.add_currentsong_toplaylist)));
		row(1);
		tab(0);
		// The refresh loads the playlist made from the player.
		menu(R.id.refresh);
		assertEquals(List.of("Recently Added", "Faves"), shown());
		click(1);
		assertEquals(List.of("Night Drive", "Band | Road | 0:02"), shown());
		a.onBackPressed();
		Screen.idle();
		click(0);
		assertEquals(List.of("Open Sky", "Band | Road | 0:02", "Night Drive", "Band | Road | 0:02"), shown());
	}

	@Test
	public void aPickerCancelledFromThePlayerLeavesOnlyTheTickedFileToDelete() throws Exception {
		songs("Night Drive", "Open Sky");
		open(1);
		playSongs();
		tap(R.id.add_to_playlist); // Night Drive, the current song
		// Cancels the picker for the current song; the file browser's edit mode must then have
		// only the ticked file to delete.
		button(DialogInterface.BUTTON_NEGATIVE);
		row(0);
		click("Music");
		click("Band");
		click("Road");
		menu(R.id.edit);
		click("Open Sky.mp3");
		menu(R.id.delete);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Screen.waitFor(() -> !Files.exists(root.resolve("Music/Band/Road/Open Sky.mp3"))));
		assertTrue(Files.exists(root.resolve("Music/Band/Road/Night Drive.mp3")));
	}

	@Test
	public void albumArtIsTheSongsOwnPicture() throws Exception {
		song("Music/Band/Road/Night Drive.mp3", "Night Drive", Files.readAllBytes(Paths.get("stubs/sample/files/Photos/testcard.jpg")));
		open(1);
		playSongs();
		ImageView art = a.findViewById(R.id.album_art);
		// Waits until the album art is a bitmap 160 pixels wide, decoded from the picture in the
		// song's APIC frame.
		assertTrue(Screen.waitFor(() -> art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 160));
	}

	@Test
	public void aFoldersSongsAreQueuedWithoutItsOtherFilesAndAFolderWithoutSongsSaysSo() throws Exception {
		songs("Night Drive", "Open Sky");
		Files.write(root.resolve("Music/Band/Road/notes.txt"), List.of("la"));
		Files.createDirectories(root.resolve("Documents"));
		open(1);
		click("Music");
		click("Band");
		click("Road");
		// notes.txt is left out, so exactly the two songs are queued and nothing plays yet.
		menu(R.id.queue_folder_songs);
		assertEquals("Queued 2 Songs", toast());
		assertEquals(2, a.playerFragment.songQueue.size());
		assertTrue(played.isEmpty());
		row(0);
		click("Documents");
		// The empty Documents folder has no songs, so playing it only shows the message.
		menu(R.id.play_folder_songs);
		assertEquals(a.getString(R.string.no_songs_found_msg), toast());
	}
}
