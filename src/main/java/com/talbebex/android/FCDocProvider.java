/*
 * Exposes each stored account as a root of the Android storage access framework, and lists and
 * opens files held on that account's server over HTTP. Listing is asynchronous. The first
 * queryChildDocuments call starts a login or file-list request and returns an empty cursor marked
 * as loading. onResponse then stores the parsed entries in records and fires a change
 * notification, and the requery that follows fills rows from records. queryDocument and
 * openDocument match document IDs against the path field of those same records, so they find only
 * entries from the latest listing. Login state, the current account, the current path and the
 * notification target are shared instance fields, so the provider tracks one account and one
 * listing at a time.
 */
package com.talbebex.android;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class FCDocProvider extends DocumentsProvider implements
		HttpRequestTask.ResponseListener {

	static final private String[] rootProjection = { Root.COLUMN_ROOT_ID,
			Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE,
			Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID,
			Root.COLUMN_AVAILABLE_BYTES };

	static final private String[] documentProjection = { Document.COLUMN_DOCUMENT_ID,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
			Document.COLUMN_SIZE };
	/**
	 * Entries from the most recent successful file list, each with path, name, type, ext, fullsize
	 * and modifiedepoch fields. It is null before a listing arrives and after a failure.
	 */
	Types.RecordList records = null;
	/**
	 * True when the next queryChildDocuments must start a network request. onResponse and
	 * onLoginResult clear it so that the requery after notifyChange reads records, and that
	 * requery sets it back.
	 */
	boolean pendingFirstQuery = true;
	HttpRequestTask fileRequest;
	/**
	 * Root ID of the account last queried; a different root ID forces a fresh login.
	 */
	String lastDocumentId = "";
	/**
	 * Set by the first child query and notified by onResponse and onLoginResult, so those
	 * callbacks rely on that query having run first.
	 */
	Uri notifyUri;
	ContentResolver contentResolver;
	boolean loggedIn = false;
	AccountInfo account;
	String currentPath;
	/**
	 * Connection of the current download, kept in a field so that a new openDocument can
	 * disconnect an earlier one.
	 */
	HttpURLConnection con = null;

	/**
	 * Collects every stored preference whose key contains the account prefix and turns its value
	 * into a record through AccountInfo. Other entries are skipped, and an empty store yields an
	 * empty list.
	 */
	private Types.RecordList loadAccounts() {
		Types.RecordList accountList = new Types.RecordList();

		SharedPreferences prefs = getContext().getSharedPreferences("WEfewetg",
				Context.MODE_PRIVATE);
		SecurePreferences securePrefs = new SecurePreferences(getContext(), prefs);

		Map<String, String> preferences = securePrefs.getAll();

		if (!preferences.isEmpty()) {
			for (Map.Entry<String, String> entry : preferences.entrySet()) {
				if (entry.getKey().contains("TALBEBEX_ACCOUNT_KEY_PREFIX_")) {
					String value = entry.getValue();
					AccountInfo ai = new AccountInfo(value);
					Types.Record p = ai.toMap();
					accountList.add(p);

				}
			}
		}
		return accountList;
	}

	/**
	 * Forces the next child query to log in again and drops the listing of the previous account.
	 */
	void resetState() {
		loggedIn = false;
		records = null;
	}

	/**
	 * A null projection means the caller wants every column, so the full default set is used.
	 */
	private static String[] defaultRootProjection(String projection[]) {
		if (projection == null) {
			return rootProjection;
		} else {
			return projection;
		}
	}

	private static String[] defaultDocumentProjection(String projection[]) {
		if (projection == null) {
			return documentProjection;
		} else {
			return projection;
		}
	}

	/**
	 * MatrixCursor with a writable extras bundle, used to pass the loading flag back to the
	 * document UI.
	 */
	private static class ProjectionCursor extends MatrixCursor {
		public final Bundle extras = new Bundle();

		public ProjectionCursor(String[] fields) {
			super(fields);
		}

		@Override
		public Bundle getExtras() {
			return extras;
		}
	}

	@Override
	public Cursor queryRoots(String[] projection) {
		System.out.println("queryRoots :" + Arrays.toString(projection));
		ProjectionCursor result = new ProjectionCursor(
				defaultRootProjection(projection));

		SharedPreferences prefs = getContext().getSharedPreferences("WEfewetg",
				Context.MODE_PRIVATE);
		SecurePreferences securePrefs = new SecurePreferences(getContext(), prefs);

		// When the app's pin lock is on, null is returned instead of a cursor, so no account root
		// is offered.
		boolean pinlocked = securePrefs.getBoolean("IS_LOCKED", false);
		if (pinlocked == true) {
			System.out
					.println("Application is pinlocked : Disallowing document provider access");
			result.extras.putString("info", "Pin lock enabled. Cannot access files!");
			return null;
		}
		Types.RecordList accountList = loadAccounts();
		// One root per account. The serialized AccountInfo is both the root ID and the document
		// ID, so later calls can rebuild the account from the ID alone.
		for (int i = 0; i < accountList.size(); i++) {
			AccountInfo ai = new AccountInfo(accountList.get(i));
			RowBuilder row = result.newRow();

			row.add(Root.COLUMN_ROOT_ID, ai.serialize());
			row.add(Root.COLUMN_SUMMARY, ai.getServer());
			row.add(Root.COLUMN_TITLE,
					getContext().getString(R.string.app_name) + "("
							+ ai.getAccount() + ")");
			row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
			row.add(Root.COLUMN_DOCUMENT_ID, ai.serialize());
			row.add(Root.COLUMN_ICON, R.drawable.app_icon);
		}

		return result;
	}

	@Override
	public Cursor queryDocument(String docId, String[] projection) {
		System.out.println("queryDocument :  " + docId + " : "
				+ Arrays.toString(projection));
		ProjectionCursor result = new ProjectionCursor(
				defaultDocumentProjection(projection));
		// IDs containing the marker are account roots and are parsed back into the current
		// account. A root other than the last one resets login and listing, so the next child
		// query logs in to the new server.
		if (docId.contains("TALBEBEX_")) {
			if (!docId.equalsIgnoreCase(lastDocumentId))
				resetState();
			lastDocumentId = docId;
			account = new AccountInfo(docId);
			RowBuilder row = result.newRow();
			row.add(Document.COLUMN_DOCUMENT_ID, docId);
			row.add(Document.COLUMN_DISPLAY_NAME, docId);
			row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
			// RowBuilder.add by column name drops columns that are not in the projection, so the
			// icon appears only when the caller asked for it.
			row.add(Document.COLUMN_ICON, R.drawable.icon_folder);
		} else {
			// Other IDs are server paths, matched case-insensitively against the last listing.
			// With no listing or no match, the cursor stays empty.
			if (records != null) {
				for (int i = 0; i < records.size(); i++) {
					Types.Record r = records.get(i);
					if (r.get("path").equalsIgnoreCase(docId)) {
						System.out.println("Found record for " + docId);
						populateRow(result.newRow(), r);
						return result;
					}
				}
			}
		}
		return result;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId,
			String[] projection, String sortOrder) {
		System.out.println("queryChildDocuments :  " + parentDocumentId + " : "
				+ Arrays.toString(projection));
		ProjectionCursor result = new ProjectionCursor(
				defaultDocumentProjection(projection));

		// First pass of a two-pass load. The request runs in the background, and this call returns
		// an empty cursor flagged as loading that watches notifyUri, so the UI requeries once a
		// callback calls notifyChange.
		if (pendingFirstQuery) {

			notifyUri = DocumentsContract.buildChildDocumentsUri(
					"com.talbebex.android.documents", parentDocumentId);
			contentResolver = getContext().getContentResolver();
			result.setNotificationUri(contentResolver, notifyUri);

			Bundle extras = result.getExtras();
			extras.putBoolean(DocumentsContract.EXTRA_LOADING, true);

			// A root ID stands for the server's top folder, sent as an empty path; any other
			// parent ID is itself a server path.
			if (parentDocumentId.contains("TALBEBEX_")) {
				currentPath = "";
			} else {
				currentPath = parentDocumentId;
			}
			System.out.println("dDocuments : Login complete = " + loggedIn);
			if (!loggedIn) {
				login();
			} else {
				requestFileList();
			}
		} else {
			// Second pass, reached after a notification cleared pendingFirstQuery. Rows come from
			// the stored listing, which is empty after a failure, and the flag is set again so the
			// next navigation fetches afresh.
			if (records != null) {
				for (int i = 0; i < records.size(); i++) {
					Types.Record r = records.get(i);
					populateRow(result.newRow(), r);
				}
			}
			pendingFirstQuery = true;
		}

		return result;
	}

	private void requestFileList() {
		// The path is sent URI-encoded in the post body. The reply goes to the file-list branch of
		// onResponse because its tag is not the login tag.
		String url = account.getServer() + "/core/getfilelist";
		System.out.println("Getting file listing : " + url + " Path="
				+ currentPath);
		fileRequest = new HttpRequestTask(url, Types.HttpMethod.POST, this);
		fileRequest.tag = "GET_FILELIST_TAG";
		fileRequest.addPostParam("path", Uri.encode(currentPath));
		fileRequest.execute();
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode,
			CancellationSignal signal) throws FileNotFoundException {
		// Only one download connection is kept, so an earlier one is closed before a new open.
		if (con != null) {
			con.disconnect();
		}
		System.out.println("openDocument :  " + documentId);
		for (int i = 0; records != null && i < records.size(); i++) {
			Types.Record r = records.get(i);
			if (r.get("path").equalsIgnoreCase(documentId)) {
				System.out.println("Found record for " + documentId);
				// new File(name).getName() keeps only the last component, so a name such as
				// a/b.txt is cached as b.txt directly in the cache directory, replacing any file
				// of that name.
				String targetFileName = getContext().getCacheDir()
						.getAbsolutePath()
						+ File.separator
						+ new File(r.get("name")).getName();
				// The whole file is downloaded before a descriptor is returned; a failed download
				// or an unknown ID gives null.
				if (downloadFile(r, targetFileName) == true) {
					return ParcelFileDescriptor.open(new File(targetFileName),
							ParcelFileDescriptor.MODE_READ_ONLY);
				} else {
					break;
				}
			}
		}
		return null;
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType,
			String displayName) {

		System.out.println("createDocument: Parent id=" + parentDocumentId
				+ " Mimetype=" + mimeType + " Displayname = " + displayName);
		return "test";
	}

	@Override
	public boolean onCreate() {
		System.out.println("onCreate");
		// Another app's request may start the process without any activity: the session cookie
		// of the login must reach the file list and the download.
		CookieHandler.setDefault(SharedCookies.getInstance().cookieManager);
		return false;
	}

	/**
	 * Flags of 0 declare no write, delete, rename or thumbnail support. Directories get the
	 * directory MIME type and no size or date. Files get a type from their extension, or
	 * application/octet-stream when it is unknown, plus their size and modifiedepoch parsed as a
	 * long.
	 */
	private void populateRow(RowBuilder row, Types.Record r) {
		row.add(Document.COLUMN_DOCUMENT_ID, r.get("path"));
		row.add(Document.COLUMN_DISPLAY_NAME, r.get("name"));
		row.add(Document.COLUMN_SUMMARY, r.get("path"));
		row.add(Document.COLUMN_FLAGS, 0);
		if (r.get("type").equalsIgnoreCase("dir")) {
			row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
			row.add(Document.COLUMN_ICON, R.drawable.icon_folder);
		} else {
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					r.get("ext"));

			if (mime != null) {
				row.add(Document.COLUMN_MIME_TYPE, mime);
			} else {
				row.add(Document.COLUMN_MIME_TYPE, "application/octet-stream");
			}
			row.add(Document.COLUMN_ICON, R.drawable.icon_file);
			row.add(Document.COLUMN_SIZE, r.get("fullsize"));
			System.out.println("Mod = " + Long.parseLong(r.get("modifiedepoch")));
			row.add(Document.COLUMN_LAST_MODIFIED,
					Long.parseLong(r.get("modifiedepoch")));
		}

	}

	/**
	 * Accounts whose isadmin field is "0" use the guest endpoint with the user ID and the
	 * URI-encoded password. Others use the profile endpoint with the SHA-1 hex of the password. An
	 * exception while building the request reports a failed login at once. The returned boolean
	 * does not report the outcome; the real result arrives in onResponse.
	 */
	public boolean login() {
		try {
			Types.Record m = account.toMap();

			boolean guest = "0".equals(m.get("isadmin"));
			String loginURL = m.get("server") + (guest ? "/core/loginguest" : "/core/loginprofile");
			fileRequest = new HttpRequestTask(loginURL, Types.HttpMethod.POST, this);
			fileRequest.tag = "LOGIN_COMMAND_TAG";
			fileRequest.addPostParam(guest ? "userid" : "profile", Uri.encode(m.get("account")));
			fileRequest.addPostParam("password", guest ? Uri.encode(m.get("password"))
					: AppUtils.sha1Hex(m.get("password")));
			fileRequest.addPostParam("safemode", "0");
			fileRequest.addPostParam("autologin", "0");
			fileRequest = addClientInfo(fileRequest);
			fileRequest.execute();
		} catch (Exception pex) {
			onLoginResult(false);
		}
		return true;
	}

	/**
	 * Answers a secret-question challenge with the stored remote answer. The request keeps the
	 * login tag, so its reply goes through the same result handling as the first login attempt.
	 */
	public void authenticateSecretQuestion(String question) {
		Types.Record m = account.toMap();
		try {
			String loginURL = m.get("server") + "/core/authenticateprofile";
			fileRequest = new HttpRequestTask(loginURL,
					Types.HttpMethod.POST, this);

			fileRequest.tag = "LOGIN_COMMAND_TAG";
			fileRequest.addPostParam("password", AppUtils.sha1Hex(m
					.get("password")));
			fileRequest.addPostParam("secretqn", Uri.encode(question));
			fileRequest.addPostParam("secretans", Uri.encode(m
					.get("remoteans")));
			fileRequest.execute();
		} catch (Exception pex) {
			System.out.println("Exception " + pex.toString());
		}
	}



	/**
	 * On success the path is reset to the top folder before listing. On failure the listing and
	 * pendingFirstQuery are cleared before notifying, so the requery returns an empty list instead
	 * of retrying.
	 */
	public void onLoginResult(boolean ok) {
		loggedIn = ok;
		if (ok) {
			System.out.println("Login Complete - Getting files");
			currentPath = "";
			requestFileList();
		} else {
			records = null;
			pendingFirstQuery = false;
			contentResolver.notifyChange(notifyUri, null, false);
		}

	}

	private HttpRequestTask addClientInfo(HttpRequestTask command) {
		final String deviceId = Settings.Secure.getString(getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Only the 32-bit hashCode of the device ID is used, sign-extended into the high 64 bits
		// with zero low bits. A hashCode of 1 gives 00000000-0000-0001-0000-000000000000, and -1
		// gives ffffffff-ffff-ffff-0000-000000000000.
		UUID deviceGenId = new UUID(deviceId.hashCode(), 0);
		command.addPostParam("remote_client_id", deviceGenId.toString());
		command.addPostParam("remote_client_api_level", "3");
		String dispName = "Android" + "-" + Build.BRAND + "-" + Build.MODEL;
		System.out.println("RMC DISPLAYNAME = " + dispName);

		command.addPostParam("remote_client_disp_name", dispName);
		command.addPostParam("remote_client_os_type", "Android");
		// A missing version name is only logged, and the request still goes out without that
		// field.
		try {
			PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(), 0);
			command.addPostParam("remote_client_app_version", pInfo.versionName);
		} catch (Exception pex) {
			System.out.println("Exception " + pex.toString());
		}
		command.addPostParam("remote_client_os_version", "" + Build.VERSION.RELEASE);
		return command;
	}


	@Override
	public void onResponse(boolean status, HttpRequestTask request) {
		// Login replies are parsed as command elements. A result of 1 means logged in, 2 means a
		// secret question whose text is in message, and anything else or an unparsable body means
		// failure.
		if (request.tag.equalsIgnoreCase("LOGIN_COMMAND_TAG")) {
			XmlResponseParser p = new XmlResponseParser();
			try {
				p.parse(new ByteArrayInputStream(
						request.responseBuffer.toByteArray()), "command");
				Types.Record result = p.result.get(0);
				if (result.get("result").equalsIgnoreCase("1")) {
					onLoginResult(true);
				} else if (result.get("result").equalsIgnoreCase("2")) {
					// The question is answered automatically only when a remote answer is stored;
					// otherwise the login fails.
					if (account.toMap().get("remoteans").length() > 0)
						authenticateSecretQuestion(result.get("message"));
					else {
						System.out
								.println("Remote answer for question required : "
										+ result.get("message"));
						onLoginResult(false);
					}
				} else {
					System.out.println("Login failed: "
							+ request.responseBuffer.toString());
					onLoginResult(false);
				}
			} catch (Exception pex) {
				System.out.println(" Unknown Response for Tag: " + request.tag
						+ " Exception " + pex.toString());
				onLoginResult(false);
			}
		} else {
			// Any file-list reply first drops the old listing, so an error leaves the next requery
			// empty.
			records = null;
			// pendingFirstQuery is cleared only when the request reached the server. After a
			// connection failure it stays true, so the requery triggered by the notification below
			// starts another request.
			if (status) {
				pendingFirstQuery = false;
				XmlResponseParser parser = new XmlResponseParser();
				try {
					// Authentication and file-list failures are recognised by substrings of the
					// raw body before XML parsing, and they leave records null.
					if (fileRequest.responseBuffer.toString().contains(
							"<type>AuthenticationFailed</type>")
							|| fileRequest.responseBuffer.toString().contains(
									"<type>Authentication Failed</type>")) {
						System.out
								.println("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
					} else if (fileRequest.responseBuffer.toString().contains(
							"filelistfail")) {
						System.out
								.println("FileList::onNetworkCallComplete Auth failure detected and Retry failed as well. Returning error");
					} else {
						// Each entry element becomes one record. The return skips the shared
						// notification below, because this branch has already notified.
						parser.parse(new ByteArrayInputStream(
								fileRequest.responseBuffer.toByteArray()),
								"entry");
						System.out
								.println("FileList::onNetworkCallComplete Parse successfull. Number of elements = "
										+ parser.result.size());
						records = parser.result;
						System.out.println("Notify Doc providers that data is available");
						contentResolver.notifyChange(notifyUri, null, false);
						return;
					}
				} catch (Exception p) {
					System.out
							.println("FileList::onNetworkCallComplete Unknown response. Exception "
									+ p.toString());
				}
			} else {
				System.out
						.println("FileList::onNetworkCallComplete Server connection failed");
			}
			// Failure paths still notify, so the loading cursor is replaced by an empty requery.
			contentResolver.notifyChange(notifyUri, null, false);
		}
	}

	/**
	 * Fetches the file with a GET to the download endpoint, passing path and name as URI-encoded
	 * query parameters. The session cookie comes from the default CookieHandler installed in
	 * onCreate. setFollowRedirects is static and applies to every HttpURLConnection in the
	 * process, and any exception yields false.
	 */
	private boolean downloadFile(Types.Record file, String destFileName) {
		String targetFileName = destFileName;
		boolean downloadStatus = true;

		HttpURLConnection.setFollowRedirects(false);

		System.out.println("Download file : " + file.get("path") + "  ---> "
				+ targetFileName);
		try {
			Types.Record m = account.toMap();
			String urlString = m.get("server") + "/core/downloadfile";
			String urlParamsString = "?filepath=" + Uri.encode(file.get("path")) + "&filename="
					+ Uri.encode(file.get("name"));
			String completeURL = urlString + urlParamsString;
			URL url = new URL(completeURL);

			if (url.getProtocol().toLowerCase().equals("https")) {
				AppUtils.noop();
				con = (HttpsURLConnection) url.openConnection();
			} else {
				con = (HttpURLConnection) url.openConnection();
			}
			// Allows 60 s to connect and 120 s between reads.
			con.setConnectTimeout(60000);
			con.setReadTimeout(120000);
			InputStream in = con.getInputStream();
			downloadStatus = saveStream(in, targetFileName);
			in.close();
		} catch (Exception pex) {
			System.out.println("Download file:  contacting HOST " + pex.toString());
			downloadStatus = false;
		} finally {
			if (con != null)
				con.disconnect();
		}
		return downloadStatus;
	}

	/**
	 * Copies the stream to the local file in 256-byte chunks until read returns -1. It returns
	 * true only when writing, flushing and closing all succeed.
	 */
	private boolean saveStream(InputStream inStream, String localFileName) {
		BufferedOutputStream bOut = null;
		try {
			bOut = new BufferedOutputStream(
					new FileOutputStream(localFileName));
			byte[] buf = new byte[256];

			int bytesRead = 0;
			while ((bytesRead = inStream.read(buf)) >= 0) {
				bOut.write(buf, 0, bytesRead);
			}
			bOut.flush();
			bOut.close();
			System.out.println("Download file: saveStream: Response saved successfully");

			return true;
		} catch (Exception pex) {
			System.out.println("Download file: saveStream: Exception reading stream :" + pex.toString());
		}
		return false;
	}
}
