/*
 * Holds the enums and collection types shared across the app.
 */
package com.talbebex.android;

import java.util.ArrayList;
import java.util.HashMap;

public class Types {
	
	public enum HttpMethod {
		GET,
		POST,
		DOWNLOAD_FILE,
		UPLOAD
	}

	public enum WebshareLevel {
		NO_WEBSHARE,
		WEBSHARE,
		WEBSHAREPRO
	}

	public enum BrowseMode {
		FILES,
		MUSIC_PLAYLIST,
		MUSIC_ALBUM,
		MUSIC_SONGS,
		MUSIC_ARTIST,
		MUSIC_GENRE,
		PHOTOS,
		VIDEOS_RECENT,
		VIDEOS_BYDATE,
		VIDEOS_BYNAME,
		MUSIC_PLAYER,
		RECENT,
		FAVORITES,
		ABOUT,
	}

	public enum DeviceLayout {
		PHONE_LAYOUT,
		TABLET_LAYOUT,
	}

	public enum Mode {
		NORMAL,
		EDIT,
		PASTE,
		UPLOAD
	}

	/**
	 * String-to-string map for one item; in the code here, keys include "account", "server", "OS",
	 * "name", "path" and "dirpath".
	 */
	public static class Record extends HashMap<String, String> {
	}
	
	/**
	 * List of Record. It is also used for dialog option lists, not only for accounts.
	 */
	public static class RecordList extends ArrayList<Record> {
	}
	
	/**
	 * OK_CANCEL_MODE is the mode the accounts list uses for its delete confirmation.
	 */
	public enum DialogMode {
		OK_MODE,
		OK_CANCEL_MODE,
		OK_CHANGE_MODE,
		OK_CHANGE_DEFAULT_MODE,
	}

	public enum Action {
		NORMAL,
		SPLIT_SONG,
		ADD_PLAYLIST,
	}

}
