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

	public enum MenuSection {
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

	public enum LayoutType {
		PHONE_LAYOUT,
		TABLET_LAYOUT,
	}

	public enum FileAction {
		NORMAL,
		EDIT,
		PASTE,
		UPLOAD
	}

	/**
	 * String-to-string record. It holds account fields such as "account", "server" and "OS", and
	 * file fields such as "name" and "dirpath".
	 */
	public static class PropertyMap extends HashMap<String, String> {
	}
	
	/**
	 * List of PropertyMap. It is also used for dialog option lists, not only for accounts.
	 */
	public static class AccountList extends ArrayList<PropertyMap> {
	}
	
	public enum DialogMode {
		OK_MODE,
		OK_CANCEL_MODE,
		OK_CHANGE_MODE,
		OK_CHANGE_DEFAULT_MODE,
	}

	public enum SongMode {
		NORMAL,
		SPLIT_SONG,
		ADD_PLAYLIST,
	}

}
