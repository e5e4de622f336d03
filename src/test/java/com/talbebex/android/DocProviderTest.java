/*
 * Exercises FCDocProvider, the app's documents provider, as another app reaches it through a
 * ContentResolver with no activity running. Each test writes accounts straight into the encrypted
 * preferences in the form the add-account dialog saves them, builds the provider, then queries
 * roots and child documents by URI. Folder listings are asynchronous: the first query returns an
 * empty cursor flagged as loading, a change notification follows, and a second query returns the
 * entries. children() checks these steps in that order. A root's document ID is the serialized
 * account; the other document IDs are server paths such as "/Documents".
 */
package com.talbebex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.Settings;

import com.talbebex.stubserver.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 23: another app lists the accounts as roots, browses a server and opens a file. */
@RunWith(RobolectricTestRunner.class)
public class DocProviderTest {
	/**
	 * The provider authority that every URI in these tests is built on.
	 */
	static final String AUTHORITY = "com.talbebex.android.documents";
	/**
	 * Every server saveAccount started; stop() halts them all.
	 */
	final List<FileServer> servers = new ArrayList<>();
	ContentResolver resolver;

	@Before
	public void freshProcess() {
		// Another app's request starts the process without any of the app's activities, which
		// are what set the cookie handler otherwise.
		CookieHandler.setDefault(null);
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// A device always has an ANDROID_ID (the provider names the client by it); Robolectric's has none.
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// Emptying the preferences means the only roots are the accounts this test saves, which
		// the root count of 1 depends on.
		prefs().edit().clear().commit();
	}

	@After
	public void stop() {
		servers.forEach(FileServer::stop);
	}

	SecurePreferences prefs() {
		// Opens the file the app uses through SecurePreferences, so values written here are
		// encrypted as the app writes them.
		return new SecurePreferences(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getSharedPreferences("WEfewetg", 0));
	}

	/** Starts a server and saves an account on it as the add-account dialog leaves it. */
	String saveAccount(String answer, String... settings) throws Exception {
		FileServer server = Screen.startServer(settings);
		servers.add(server);
		Types.Record m = new Types.Record();
		m.put("account", "admin");
		m.put("server", Screen.url(server));
		m.put("password", "admin");
		m.put("remoteans", answer);
		m.put("OS", "TALBEBEX_LINUX");
		m.put("isadmin", "1");
		AccountInfo info = new AccountInfo(m);
		prefs().edit().putString("TALBEBEX_ACCOUNT_KEY_PREFIX_admin" + info.getServer(), info.serialize()).commit();
		return info.serialize();
	}

	Cursor query(Uri uri) {
		// The null cast selects the Bundle overload of query.
		return resolver.query(uri, null, (Bundle) null, null);
	}

	/**
	 * Reads the cursor to its end and closes it, so a cursor passed here cannot be read again.
	 */
	static List<String> column(Cursor c, String name) {
		List<String> out = new ArrayList<>();
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndexOrThrow(name)));
		c.close();
		return out;
	}

	/** Lists a folder as the system's file picker does: loading, change notification, entries. */
	List<String> children(String docId) {
		query(DocumentsContract.buildDocumentUri(AUTHORITY, docId)).close();
		Uri uri = DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId);
		// A one-element array lets the observer set the flag that the waitFor lambda reads.
		boolean[] changed = { false };
		ContentObserver observer = new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		};
		// The observer is registered before the first query so the notification sent when loading
		// ends cannot be missed.
		resolver.registerContentObserver(uri, false, observer);
		Cursor first = query(uri);
		assertTrue(first.getExtras().getBoolean(DocumentsContract.EXTRA_LOADING));
		assertEquals(0, first.getCount());
		// Waits up to ten seconds for the notification. The query after it returns the loaded
		// names.
		assertTrue(Screen.waitFor(() -> changed[0]));
		resolver.unregisterContentObserver(observer);
		return column(query(uri), Document.COLUMN_DISPLAY_NAME);
	}

	@Test
	public void anotherAppBrowsesTheAccountAndOpensAFileFromTheCache() throws Exception {
		String saved = saveAccount("");
		Robolectric.buildContentProvider(FCDocProvider.class).create();

		Cursor roots = query(DocumentsContract.buildRootsUri(AUTHORITY));
		assertTrue(roots.moveToFirst());
		assertEquals(1, roots.getCount());
		// The root's title carries the account name, and its summary is the server URL.
		assertEquals("Talbebex(admin)", roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)));
		assertEquals(Screen.url(servers.get(0)), roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_SUMMARY)));
		String root = roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_DOCUMENT_ID));
		assertEquals(saved, root);

		assertEquals(List.of("Documents", "MediaSync", "Music", "Photos", "Videos"), children(root));
		assertEquals(List.of("Reports", "shopping-list.txt", "welcome.txt"), children("/Documents"));

		Cursor welcome = query(DocumentsContract.buildDocumentUri(AUTHORITY, "/Documents/welcome.txt"));
		assertTrue(welcome.moveToFirst());
		assertEquals("text/plain", welcome.getString(welcome.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)));
		// The server serves a temporary copy of stubs/sample, so the original file gives the
		// expected size and bytes.
		File served = new File("stubs/sample/files/Documents/welcome.txt");
		assertEquals(served.length(), welcome.getLong(welcome.getColumnIndexOrThrow(Document.COLUMN_SIZE)));

		// Opening the document for reading fetches it from the server; the file is then left in
		// the app's cache directory under its own name.
		try (ParcelFileDescriptor fd = resolver.openFileDescriptor(
				DocumentsContract.buildDocumentUri(AUTHORITY, "/Documents/welcome.txt"), "r");
				FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
			assertArrayEquals(Files.readAllBytes(served.toPath()), in.readAllBytes());
		}
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "welcome.txt").exists());
	}

	@Test
	public void appLockHidesEveryRoot() throws Exception {
		saveAccount("");
		prefs().edit().putBoolean("IS_LOCKED", true).commit();
		Robolectric.buildContentProvider(FCDocProvider.class).create();
		// With IS_LOCKED set, the roots query returns null rather than an empty cursor.
		assertNull(query(DocumentsContract.buildRootsUri(AUTHORITY)));
	}

	@Test
	public void anotherRootLogsInAnewAndAnswersItsSecretQuestion() throws Exception {
		String first = saveAccount("");
		// The second server's root is files/Documents, so its top level is the Documents entries
		// plus MediaSync. Its login answers the secret question from the saved answer "blue".
		String second = saveAccount("blue", "root=files/Documents", "secretquestion=Favourite colour?",
				"secretanswer=blue");
		Robolectric.buildContentProvider(FCDocProvider.class).create();

		List<String> roots = column(query(DocumentsContract.buildRootsUri(AUTHORITY)),
				Root.COLUMN_DOCUMENT_ID);
		assertTrue(roots.containsAll(List.of(first, second)));
		assertEquals(List.of("Documents", "MediaSync", "Music", "Photos", "Videos"), children(first));
		assertEquals(List.of("MediaSync", "Reports", "shopping-list.txt", "welcome.txt"), children(second));
	}

	@Test
	public void aGuestRootListsItsFilesAndARefusedLoginEndsTheLoading() throws Exception {
		// The guest and wrong-password accounts are built from the saved one but never stored.
		// They are queried only through their document IDs, which carry the whole account.
		Types.Record m = new AccountInfo(saveAccount("")).toMap();
		m.put("account", "guest");
		m.put("password", "guest");
		m.put("isadmin", "0");
		String guest = new AccountInfo(m).serialize();
		m.put("password", "wrong");
		String refused = new AccountInfo(m).serialize();
		Robolectric.buildContentProvider(FCDocProvider.class).create();

		assertEquals(List.of("Documents", "MediaSync", "Music", "Photos", "Videos"), children(guest));
		// A refused login still ends the loading with a notification, and the listing is empty.
		assertEquals(List.of(), children(refused));
	}

	@Test
	public void aRootWhoseServerIsDownEndsTheLoading() throws Exception {
		String root = saveAccount("");
		// The server is stopped before the provider is built, so the listing must end empty
		// instead of staying in the loading state.
		servers.get(0).stop();
		Robolectric.buildContentProvider(FCDocProvider.class).create();
		assertEquals(List.of(), children(root));
	}
}
