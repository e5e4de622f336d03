/*
 * Static helpers shared by the Android client, grouped around three jobs: choosing the server list
 * command, URL and grouping for a browse mode and depth, managing the local downloads tree, and
 * opening, sharing and preference lookups. queueDownload ties several together: it resolves the
 * downloads folder from shared preferences, picks a media subfolder from the file extension,
 * checks the resolved path stays inside it, then hands a TransferItem to the shared
 * TransferManager. Many helpers read AppState's singleton, whose mainActivity or serverActivity
 * must be set before preferences, connectivity or sharing helpers are called. The subfolder names
 * used by createDownloadFolders and queueDownload must stay in step.
 */
package com.talbebex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.xmlpull.v1.XmlPullParserException;

import com.talbebex.android.Types.BrowseMode;
import com.talbebex.android.Types.Record;
import com.talbebex.android.TransferManager.TransferItem;
import com.talbebex.android.TransferManager.TransferType;

public class AppUtils {

	/**
	 * Hashes the string's bytes in the platform default charset and returns the 20-byte SHA-1
	 * digest as 40 lowercase hex characters via toHex.
	 */
	public static String sha1Hex(final String string)
			throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash = md.digest(string.getBytes());
		return toHex(sha1hash);
	}

	/**
	 * Month is 1-based, so month 1 reads index 0 of the locale's month names; 0 or values above
	 * the array length throw ArrayIndexOutOfBoundsException.
	 */
	public static String monthName(final int month, final Locale locale) {
		String[] months = new DateFormatSymbols(locale).getMonths();
		return months[month - 1];
	}

	/**
	 * Formats each byte as two hex digits; Formatter treats a negative byte as unsigned, so -1
	 * becomes "ff" rather than a sign-extended value.
	 */
	static private String toHex(byte[] bytes) {

		Formatter formatter = new Formatter();
		for (byte b : bytes)
			formatter.format("%02x", b);
		return formatter.toString();
	}

	static final HostnameVerifier TRUST_ALL_HOSTS = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * The extension is passed without its dot, as getExtension returns it; comparison ignores
	 * case, and null yields false. These three lists decide which subfolder queueDownload picks.
	 */
	public static boolean isImageExtension(String ext) {
		if (ext == null)
			return false;
		return (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
				|| ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("cr2")
				|| ext.equalsIgnoreCase("crw") || ext.equalsIgnoreCase("pef")
				|| ext.equalsIgnoreCase("arw") || ext.equalsIgnoreCase("nef")
				|| ext.equalsIgnoreCase("gif") || ext.equalsIgnoreCase("raf"));
	}

	public static boolean isAudioExtension(String ext) {
		if (ext == null)
			return false;
		return (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("flac")
				|| ext.equalsIgnoreCase("aac") || ext.equalsIgnoreCase("wma")
				|| ext.equalsIgnoreCase("m4a") || ext.equalsIgnoreCase("wav")
				|| ext.equalsIgnoreCase("m4b") || ext.equalsIgnoreCase("ogg"));
	}

	public static boolean isVideoExtension(String ext) {
		if (ext == null)
			return false;
		return (ext.equalsIgnoreCase("mov") || ext.equalsIgnoreCase("mp4")
				|| ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mpg")
				|| ext.equalsIgnoreCase("mpeg") || ext.equalsIgnoreCase("vob")
				|| ext.equalsIgnoreCase("mkv") || ext.equalsIgnoreCase("wmv")
				|| ext.equalsIgnoreCase("xvid") || ext.equalsIgnoreCase("flv")
				|| ext.equalsIgnoreCase("divx") || ext.equalsIgnoreCase("swf")
				|| ext.equalsIgnoreCase("3gp") || ext.equalsIgnoreCase("mts")
				|| ext.equalsIgnoreCase("m2ts") || ext.equalsIgnoreCase("m4v"));

	}

	/**
	 * The extension found by getExtension carries no dot, so the dot stays in the base part
	 * handled by shortenNameWithSuffix.
	 */
	public static String shortenName(final String file_name,
									 final int maxSize) {
		String extension = getExtension(file_name);
		return shortenNameWithSuffix(file_name, extension, maxSize);
	}

	/**
	 * ext is used as a regular expression anchored at the end, so metacharacters in it are
	 * interpreted. Example: "longfilename.txt", ext "txt", maxSize 8 gives base "longfilename."
	 * (13 chars), size 2, result "lo" + ".." + "ame." + "txt" = "lo..ame.txt". maxSize must be at
	 * least 6 or substring gets a negative index.
	 */
	public static String shortenNameWithSuffix(final String file_name,
											   final String ext, final int maxSize) {
		String nameWithoutExt = file_name.replaceAll(ext + "$", "");
		if (nameWithoutExt.length() <= maxSize) {
			return file_name;
		}
		// Six characters are set aside for the two dots and the four-character tail, so the prefix
		// plus these equals maxSize.
		int size = maxSize - 6;
		return nameWithoutExt.substring(0, size) + ".."
				+ nameWithoutExt.substring(nameWithoutExt.length() - 4) + ext;
	}

	/**
	 * Returns the text after the last dot; with no dot lastIndexOf gives -1, so the whole name
	 * comes back as the extension.
	 */
	public static String getExtension(final String file_name) {

		return file_name.substring(file_name.lastIndexOf(".") + 1,
				file_name.length());
	}

	/**
	 * Flat view overrides the mode. Only FAVORITES and MUSIC_PLAYLIST at level 0 answer
	 * "favoritelist"; every other listed mode and level answers "entry", and a mode not listed
	 * answers null.
	 */
	public static String getListCommandName(final BrowseMode viewId,
											final int level) {
		// Check if flat view is selected
		if (AppState.getInstance().flatView) {
			return "entry";
		}
		if (viewId == BrowseMode.FILES) {
			return "entry";
		} else if (viewId == BrowseMode.RECENT) {
			return "entry";
		} else if (viewId == BrowseMode.MUSIC_ALBUM
				|| viewId == BrowseMode.MUSIC_ARTIST
				|| viewId == BrowseMode.MUSIC_GENRE
				|| viewId == BrowseMode.MUSIC_SONGS) {
			return "entry";
		} else if (viewId == BrowseMode.PHOTOS) {
			return "entry";
		} else if (viewId == BrowseMode.VIDEOS_RECENT
				|| viewId == BrowseMode.VIDEOS_BYNAME
				|| viewId == BrowseMode.VIDEOS_BYDATE) {
			return "entry";

		} else if (viewId == BrowseMode.FAVORITES
				|| viewId == BrowseMode.MUSIC_PLAYLIST) {
			System.out.println("Util::getFileListCmdForView Level=" + level);
			if (level == 0)
				return "favoritelist";
			else if (level == 1)
				return "entry";
			else
				return "entry";
		}

		return null;

	}

	/**
	 * Tells whether a list at this mode and depth is treated as grouped. Levels are 0-based: music
	 * album, artist, song and playlist lists switch to grouped from level 2, genre from level 3,
	 * photos only at level 0, favorites from level 2, and files, recent and video lists always.
	 */
	public static boolean isGroupedLevel(BrowseMode mode, int level) {

		if (mode == BrowseMode.FILES) {
			return true;
		} else if (mode == BrowseMode.RECENT) {
			return true;
		} else if (mode == BrowseMode.MUSIC_ALBUM
				|| mode == BrowseMode.MUSIC_ARTIST
				|| mode == BrowseMode.MUSIC_SONGS
				|| mode == BrowseMode.MUSIC_PLAYLIST) {

			if ((level == 0) || (level == 1))
				return false;
			else
				return true;

		} else if (mode == BrowseMode.MUSIC_GENRE) {
			if (level > 2)
				return true;
			else
				return false;

		} else if (mode == BrowseMode.PHOTOS) {

			if (level == 0)
				return true;
			else
				return false;

		} else if (mode == BrowseMode.VIDEOS_BYDATE
				|| mode == BrowseMode.VIDEOS_RECENT
				|| mode == BrowseMode.VIDEOS_BYNAME) {
			return true;

		} else if (mode == BrowseMode.FAVORITES) {
			if (level == 0)
				return false;
			if (level == 1)
				return false;
			else
				return true;
		} else {
			System.out.println("Util::getFileListCmdForView Uknown View ID!");
			return false;
		}

	}

	/**
	 * Returns a server-relative path whose query often ends with "=" so the caller appends a type,
	 * filter, id or search term. MUSIC_PLAYLIST at level 2 or deeper leaves url null, and an
	 * unlisted mode also returns null.
	 */
	public static String getFileListUrl(BrowseMode mode, int level) {

		String url = null;

		if (mode == BrowseMode.FILES) {

			url = "/core/getfilelist";

		} else if (mode == BrowseMode.RECENT) {

			url = "/core/getfavoritesinnamedlist?name=Recent";

		} else if (mode == BrowseMode.MUSIC_ALBUM
				|| mode == BrowseMode.MUSIC_ARTIST) {
			if (level == 0) {
				url = "/app/indexer/getindexeddata?group=audio&type=";
			} else {
				url = "/app/indexer/getindexeddata?group=audio&type=song&filter=";
			}

		} else if (mode == BrowseMode.MUSIC_GENRE) {

			if (level == 0) {
				url = "/app/indexer/getindexeddata?group=audio&type=";
			} else if (level == 1) {
				url = "/app/indexer/getindexeddata?group=audio&type=album&filter=";
			} else {
				url = "/app/indexer/getindexeddata?group=audio&type=song&filter=";
			}

		} else if (mode == BrowseMode.MUSIC_SONGS) {

			// Song lists depend on shared search state, so the same mode and level can give two
			// different URLs.
			if (AppState.getInstance().searchActive) {
				url = "/app/indexer/searchtitle?searchfor=";
			} else {
				url = "/app/indexer/getindexeddata?group=audio&type=";
			}

		} else if (mode == BrowseMode.MUSIC_PLAYLIST) {
			if (level == 0) {
				url = "/core/getallfavoritelists?type=playlist";
			} else if (level == 1) {
				url = "/core/getfavoritesinlist?id=";
			}

		} else if (mode == BrowseMode.PHOTOS) {

			if (level == 0) {
				url = "/app/indexer/getindexeddata?group=photo&type=yearmonthtaken";
			} else {
				url = "/app/indexer/getindexeddata?group=photo&type=photo&filter=yearmonthtaken&filtervalue=";
			}

		} else if (mode == BrowseMode.VIDEOS_RECENT) {
			url = "/app/indexer/getindexeddata?group=video&type=video&orderby=mdate&sort=desc&start=1&count=25";
		} else if (mode == BrowseMode.VIDEOS_BYDATE) {
			url = "/app/indexer/getindexeddata?group=video&type=video&orderby=mdate&sort=desc";
		} else if (mode == BrowseMode.VIDEOS_BYNAME) {
			url = "/app/indexer/getindexeddata?group=video&type=video";
		} else if (mode == BrowseMode.FAVORITES) {
			if (level == 0) {
				url = "/core/getallfavoritelists?type=favorites";
			} else if (level == 1) {
				url = "/core/getfavoritesinlist?id=";
			} else {
				url = "/core/getfilelist";
			}

		} else {
			System.out.println("Util::getFileListCmdForView Uknown View ID!");
			return null;
		}

		return url;

	}

	/**
	 * Parses the buffered response for "command" elements and reads the "result" value of the
	 * first one; only a case-insensitive "1" counts as success, and XML or I/O errors fall through
	 * to false.
	 */
	public static boolean isSuccessResponse(final HttpRequestTask result) {

		XmlResponseParser parser = new XmlResponseParser();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(result.responseBuffer.toByteArray());
		try {
			parser.parse(inputStream, "command");

			if (parser.result.get(0).get("result").equalsIgnoreCase("1")) {
				return true;
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Same parse as isSuccessResponse, returning the first command's "message" value; a parse
	 * error returns an empty string instead.
	 */
	public static String getResponseMessage(final HttpRequestTask result) {

		XmlResponseParser parser = new XmlResponseParser();
		ByteArrayInputStream inputStream = new ByteArrayInputStream(result.responseBuffer.toByteArray());
		try {
			parser.parse(inputStream, "command");
			return parser.result.get(0).get("message");

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return "";
	}

	/**
	 * Fills the parent in both directions and centres text vertically only; horizontal alignment
	 * is left unchanged.
	 */
	public static void applyFillCenter(TextView view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		view.setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * Both views share one params object, width filling the parent and height wrapping content,
	 * with text pushed to the top and bottom respectively.
	 */
	public static void applyStackedLayout(TextView topView, TextView bottomView) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		topView.setLayoutParams(params);
		topView.setGravity(Gravity.TOP);

		bottomView.setLayoutParams(params);
		bottomView.setGravity(Gravity.BOTTOM);

	}

	public static void noop() {

	}

	/**
	 * Covers the epub type separately so openFile and shareFile have a second guess after the
	 * name-based lookup; any other extension yields null.
	 */
	static public String getEpubMimeType(String extension) {

		if ("epub".equalsIgnoreCase(extension)) {
			return "application/epub+zip";
		}

		return null;
	}

	/**
	 * Preferences are read through mainActivity, or serverActivity when it is null, not through
	 * the context argument, so one of them must be set. A stored non-empty folder wins; otherwise
	 * the path is "Downloads" under the app's external files dir, or under internal storage when
	 * external storage is unavailable. The result has no trailing separator.
	 */
	public static String getDownloadsFolder(Context context) {

		String downloads_folder = "";

		Context prefsContext = AppState.getInstance().mainActivity;
		if (prefsContext == null) {
			prefsContext = AppState.getInstance().serverActivity;
		}
		SharedPreferences settings = prefsContext.getSharedPreferences("Wexfgearq",
				Context.MODE_PRIVATE);
		downloads_folder = settings.getString("GLOBAL_DOWNLOADS_FOLDER", "");
		if (downloads_folder != null && downloads_folder.length() > 0) {
			return downloads_folder;

		} else {

			if (context.getExternalFilesDir(null) != null) {
				downloads_folder = context.getExternalFilesDir(null)
						+ File.separator + "Downloads";
			} else {
				downloads_folder = context.getFilesDir() + File.separator
						+ "Downloads";
			}

			return downloads_folder;
		}

	}

	/**
	 * The folder itself is removed too, so createDownloadFolders must run again before downloads
	 * are queued.
	 */
	public static void clearDownloads(Context context) {

		String folder = getDownloadsFolder(context);
		File downloadsFolder = new File(folder);
		if (downloadsFolder.exists()) {
			deleteRecursively(downloadsFolder);
		} else {
			return;
		}

	}

	/**
	 * Depth-first: children are deleted before their directory, because a directory must be empty
	 * before delete succeeds. Failures from delete are ignored.
	 */
	public static void deleteRecursively(File file) {

		if (file.isDirectory()) {
			for (File fileIterator : file.listFiles()) {
				deleteRecursively(fileIterator);
			}
		}
		file.delete();
	}

	/**
	 * mkdir creates one level only, so the downloads folder is made before its four subfolders; a
	 * missing parent makes mkdir fail. chmod 700 limits access to the owning user, and mkdir
	 * failures are only logged.
	 */
	public static void createDownloadFolders(Context context) {

		String folder = getDownloadsFolder(context);
		File downloadsFolder = new File(folder);
		if (!downloadsFolder.exists()) {
			downloadsFolder.mkdir();
		}

		String document_folder = folder + File.separator + "Documents";
		String music_folder = folder + File.separator + "Music";
		String photos_folder = folder + File.separator + "Photos";
		String videos_folder = folder + File.separator + "Videos";
		try {
			Runtime.getRuntime().exec("chmod 700 " + folder);
			Runtime.getRuntime().exec("chmod 700 " + document_folder);
			Runtime.getRuntime().exec("chmod 700 " + music_folder);
			Runtime.getRuntime().exec("chmod 700 " + photos_folder);
			Runtime.getRuntime().exec("chmod 700 " + videos_folder);
		} catch (IOException e) {
			e.printStackTrace();
		}

		File folder_obj = null;
		try {
			folder_obj = new File(document_folder);
			if (folder_obj.exists() == false) {
				if (folder_obj.mkdir() == false) {
					System.out.println(folder_obj.getName()
							+ " could not be created");
				}
			}

			folder_obj = new File(music_folder);
			if (folder_obj.exists() == false) {
				if (folder_obj.mkdir() == false) {
					System.out.println(folder_obj.getName()
							+ " could not be created");
				}
			}

			folder_obj = new File(photos_folder);
			if (folder_obj.exists() == false) {
				if (folder_obj.mkdir() == false) {
					System.out.println(folder_obj.getName()
							+ " could not be created");
				}
			}

			folder_obj = new File(videos_folder);
			if (folder_obj.exists() == false) {
				if (folder_obj.mkdir() == false) {
					System.out.println(folder_obj.getName()
							+ " could not be created");
				}
			}
		} catch (Exception e) {
			System.out.println(folder_obj.getName()
					+ " could not be created with Exception " + e.toString());
		}

	}

	/**
	 * Picks the power of 1024 from the base-1024 logarithm and keeps one decimal. Example: 1536
	 * gives log ratio about 1.06, digitGroups 1, 1536/1024 = 1.5, so "1.5 KB". Zero and negatives
	 * give "0" without a unit.
	 */
	public static String formatFileSize(long size) {
		if (size <= 0)
			return "0";
		final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
		DecimalFormat decimalFormat = new DecimalFormat("#,##0.#");
		return decimalFormat.format(size / Math.pow(1024, digitGroups)) + " "
				+ units[digitGroups];
	}

	/**
	 * Defaults to the Documents subfolder and switches to Music, Photos or Videos by the record's
	 * extension, matching the folders createDownloadFolders makes.
	 */
	public static void queueDownload(Record record) {
		TransferItem download = AppState.getInstance().transferManager.new TransferItem();
		download.type = TransferType.DOWNLOAD;
		String folder = AppUtils.getDownloadsFolder(AppState.getInstance().serverActivity)
				+ File.separator + "Documents";

		String extension = record.get("ext");
		if (AppUtils.isAudioExtension(extension)) {
			folder = AppUtils.getDownloadsFolder(AppState.getInstance().serverActivity)
					+ File.separator + "Music";
		} else if (AppUtils.isImageExtension(extension)) {
			folder = AppUtils.getDownloadsFolder(AppState.getInstance().serverActivity)
					+ File.separator + "Photos";
		} else if (AppUtils.isVideoExtension(extension)) {
			folder = AppUtils.getDownloadsFolder(AppState.getInstance().serverActivity)
					+ File.separator + "Videos";
		}

		String localPath = folder + File.separator
				+ record.get("name");
		// A name such as "../x" would resolve outside the chosen subfolder; such records are
		// logged and not queued.
		if (!isInsideFolder(new File(folder), new File(localPath))) {
			System.out.println("Download path outside downloads folder: "
					+ localPath);
			return;
		}
		download.localPath = localPath;
		download.params = record;
		AppState.getInstance().transferManager.enqueue(download);
	}

	/**
	 * Compares canonical paths, which resolves ".." and links. The trailing separator stops a
	 * sibling such as ".../Music2/a" from matching base ".../Music". Any IOException is treated as
	 * outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void openFile(Record record, Activity activity) {
		String mimeType = URLConnection.guessContentTypeFromName(record
				.get("name"));
		if (mimeType == null) {
			mimeType = AppUtils.getEpubMimeType(record.get("ext"));
		}
		if (mimeType == null) {
			mimeType = "*/*";
		}
		String path = record.get("path");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = FileProvider.getUriForFile(activity,
				activity.getPackageName() + ".FileProvider", new File(path));

		intent.setDataAndType(uri, mimeType);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.open_with) + "..."));
	}

	/**
	 * MIME type falls back as in openFile. The content URI is built with serverActivity's context
	 * and package, so serverActivity must be set even when another activity is passed.
	 */
	public static void shareFile(Record record, Activity activity) {

		String path = record.get("path");

		String mimeType = URLConnection.guessContentTypeFromName(record
				.get("name"));
		if (mimeType == null) {
			mimeType = AppUtils.getEpubMimeType(record.get("ext"));
		}

		if (mimeType == null) {
			mimeType = "*/*";
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				"A File has been sent to you!");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "Hi, \n"
				+ " A File has been to you emailed via Filecrate.  \n"
				+ " \n www.filecrate.example");

		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = FileProvider.getUriForFile(AppState.getInstance().serverActivity,
				AppState.getInstance().serverActivity.getPackageName() + ".FileProvider", new File(
						path));
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType(mimeType);
		activity.startActivity(Intent.createChooser(shareIntent, "Send file"));

	}

	/**
	 * bold true selects Roboto-Regular and false Roboto-Thin, both loaded from the assets folder;
	 * a new Typeface is created each call.
	 */
	public static void applyRobotoFont(Activity activity, TextView view,
									   boolean bold) {
		if (bold) {
			Typeface font = Typeface.createFromAsset(activity.getAssets(),
					"Roboto-Regular.ttf");
			view.setTypeface(font);
		} else {
			Typeface font = Typeface.createFromAsset(activity.getAssets(),
					"Roboto-Thin.ttf");
			view.setTypeface(font);
		}
	}

	/**
	 * Same font choice as the TextView overload, applied to an EditText.
	 */
	public static void applyRobotoFont(Activity activity,
									   EditText editText, boolean bold) {

		if (bold) {
			Typeface font = Typeface.createFromAsset(activity.getAssets(),
					"Roboto-Regular.ttf");
			editText.setTypeface(font);
		} else {
			Typeface font = Typeface.createFromAsset(activity.getAssets(),
					"Roboto-Thin.ttf");
			editText.setTypeface(font);
		}
	}

	/**
	 * Uses mainActivity's connectivity service; with no active network the info is null and the
	 * result is false.
	 */
	public static boolean isOnWifi() {
		ConnectivityManager connectivityManager = (ConnectivityManager) AppState.getInstance().mainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null
				&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;

		}
		return false;
	}

	/**
	 * An empty stored value means the setting was never written, so "1" is saved synchronously and
	 * true returned; "1" means enabled and any other value disabled.
	 */
	public static boolean isMediaSyncEnabled() {

		SharedPreferences settings = AppState.getInstance().mainActivity.getSharedPreferences(
				"Wexfgearq", Context.MODE_PRIVATE);
		String value = settings.getString("MEDIA_SYNC_ENABLED", "");
		if (value.equalsIgnoreCase("")) {
			// Enable sync by default
			settings.edit().putString("MEDIA_SYNC_ENABLED", "1").commit();
			return true;
		} else if (value.equalsIgnoreCase("1"))
			return true;
		return false;

	}

	/**
	 * Returns "--" when no upload time has been stored yet.
	 */
	public static String getMediaSyncLastUpload() {

		SharedPreferences settings = AppState.getInstance().mainActivity.getSharedPreferences(
				"Wexfgearq", Context.MODE_PRIVATE);
		return settings.getString("MEDIA_SYNC_LAST_UPLOAD", "--");

	}

	/**
	 * An empty stored target is reported as null so callers can test for an unset target.
	 */
	public static String getMediaSyncTarget() {

		SharedPreferences settings = AppState.getInstance().mainActivity.getSharedPreferences(
				"Wexfgearq", Context.MODE_PRIVATE);
		String target = settings.getString("MEDIA_SYNC_TARGET", "");
		if (target.equalsIgnoreCase("")) {
			return null;
		} else
			return target;

	}

	/**
	 * Defaults the same way as isMediaSyncEnabled: an unset value is saved as "1", making
	 * Wi-Fi-only the default.
	 */
	public static boolean isMediaSyncWifiOnly() {

		SharedPreferences settings = AppState.getInstance().mainActivity.getSharedPreferences(
				"Wexfgearq", Context.MODE_PRIVATE);
		String value = settings.getString("MEDIA_SYNC_WIFI_ONLY", "");
		if (value.equalsIgnoreCase("")) {
			// Sync over Wi-Fi only by default
			settings.edit().putString("MEDIA_SYNC_WIFI_ONLY", "1").commit();
			return true;
		} else if (value.equalsIgnoreCase("1"))
			return true;
		return false;

	}

	/**
	 * Opens the system details screen for this app's package, addressed by a "package:" URI.
	 */
	public static void openAppSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

}
