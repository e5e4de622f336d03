/*
 * Stands in for the file server the app talks to (the "server" address of an account): a small
 * working server over a folder of real files, written from the app's own calls. It runs on the
 * JDK's HTTP server, on 127.0.0.1 only. What a renderer or transcoder would do is not rebuilt:
 * video caps say there is no transcoded copy and no live stream, thumbnails exist for images and
 * for songs with an embedded picture,
 * a bitrate is served as the original, a job is accepted but nothing converts it.
 *
 * Start: new FileServer(sampleDirOrSettingsFile, port).start() (port 0 picks a free one), or
 * java -cp target/classes com.talbebex.stubserver.FileServer stubs/sample 8080
 * Settings: server.properties beside the sample (stubs/sample/server.properties tells its keys).
 * The files root is "/" to the app; paths are "/Documents/welcome.txt", a root entry's dirpath is "".
 *
 * Answers are XML read by XmlResponseParser: <root><item><field>text</field>...</item>...</root>.
 * A command answer is <commands><command><result>1|0</result><message/></command></commands>.
 * Without a live session (cookie "sid<port>", or authtoken=<token> from getauthurl) a call marked
 * S answers <command><type>AuthenticationFailed</type>...: XML with 200, a file call with 401.
 *
 * Call (GET or POST, parameters from query and form)  | parameters                  | answer
 * /                                                  |                             | 302 to http://localhost:<port>/ui/core/index.html
 * /core/getauthenticationinfo                        |                             | info: profile (admin name), OS
 * /core/loginprofile                                 | profile, password (SHA-1)   | command: 1 + cookie; 2 + question; 0
 * /core/authenticateprofile                          | password, secretqn, secretans| command: 1 + cookie; 0
 * /core/loginguest                                   | userid, password            | command: 1 + cookie; 0
 * /core/logout                                       |                             | command 1, session ended
 * /core/getpluginlaunchlist                          |                             | plugin: name
 * /core/getsystemstatus                              |                             | status: apilevel OS displayname indexingenabled indexingfunctionlevel mediasync mediasyncstorepath rmclevel needsupdate appversion
 * S /core/getrmccommands                             | remote_client_id            | rmc_command: rid remote_command_id message
 * S /core/ackrmccommands                             | command_rids (a#b)          | command 1, those commands gone
 * S /core/getfilelist                                | path                        | entry: name path dirpath type(dir|file) ext size fullsize modified modifiedepoch; or command type filelistfail
 * S /core/getfavoritesinnamedlist                    | name (Recent)               | entry (recently downloaded or uploaded)
 * S /core/getallfavoritelists                        | type (favorites|playlist)   | favoritelist: id name type count
 * S /core/addfavoritelist                            | name, type                  | command 1, message = id
 * S /core/setfavorite                                | name (path), id             | command
 * S /core/replacefavoritelist                        | id, count, addonly, name1.. | command
 * S /core/getfavoritesinlist                         | id                          | entry (songs for a playlist)
 * S /app/explorer/createfolder                       | path, name                  | command
 * S /app/explorer/renameormove                       | fromname, toname            | command
 * S /app/explorer/copyfile                           | path, name, copyto          | command (copies at once)
 * S /app/explorer/copyfilestatus                     |                             | command result 0 (no copy running)
 * S /app/explorer/deletefile                         | path, name                  | command
 * S /app/explorer/fileexists                         | file                        | command 1, message 1|0
 * S /upload                                          | path; multipart file parts  | 200 "OK"
 * S /core/downloadfile, /download, /download/<name>  | filepath, filename          | the file (Range honoured)
 * S /getaudio/<name>                                 | filepath, bitrate (ignored) | the file
 * S /core/getauthurl                                 |                             | text "authtoken=<token>"
 * S /core/startjob                                   | path                        | command
 * S /app/webshare/quickshare, /app/websharepro/..    | sharelocation               | share: shareid sharelocation shareurl
 * /share/<id>                                        |                             | the shared file, or a folder's names
 * S /core/getfsthumbimage                            | name, width, height         | JPEG of an image or of a song's own picture; 404 otherwise
 * S /core/getmetadatainfo                            | name                        | metadata: title artist album genre duration
 * S /app/indexer/getindexeddata                      | group (audio|photo|video), type (song|photo|video|album|artist|genre|yearmonthtaken|splitsongs), filter, filtervalue, orderby (mdate), sort (desc), start (from 1), count
 *                                                    |                             | entry: a file entry + type SONG (title artist album genre duration) | PICTURE (yeartaken monthtaken yearmonthtaken) | VIDEO;
 *                                                    |                             | groups: type album|artist|genre|PHOTO_YEARMONTH, name, <type>, count, path, ext (+ yeartaken monthtaken yearmonthtakencount);
 *                                                    |                             | splitsongs: name startname endname startoffset count
 * S /app/indexer/searchtitle                         | searchfor                   | entry (songs whose title holds it)
 * S /core/getvideocaps                               | name                        | caps: canhttplivestream 0, xcoded 0, xcodedpath
 * /core/getcustomimage                               | type                        | the logo file; 404 without one
 * Songs' tags come from their ID3v2 frames, else title = file name, album = folder, artist = the
 * folder above it; a photo's month is its file's month. Favorites, sessions, shares and the
 * remote-command queue live in memory.
 */
package com.talbebex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class FileServer {

	private interface Call {
		void run(Req q) throws IOException;
	}

	private record Session(String id, String token, String user) {
	}

	private static class FavList {
		String id, name, type;
		List<String> paths = new ArrayList<>();
	}

	private static final Set<String> AUDIO = Set.of("mp3", "flac", "aac", "wma", "m4a", "wav", "m4b", "ogg");
	private static final Set<String> PHOTO = Set.of("jpg", "jpeg", "png", "cr2", "crw", "pef", "arw", "nef", "gif", "raf");
	private static final Set<String> VIDEO = Set.of("mov", "mp4", "avi", "mpg", "mpeg", "vob", "mkv", "wmv", "xvid", "flv",
			"divx", "swf", "3gp", "mts", "m2ts", "m4v");
	private static final Set<String> OPEN = Set.of("/core/getauthenticationinfo", "/core/loginprofile", "/core/authenticateprofile",
			"/core/loginguest", "/core/logout", "/core/getpluginlaunchlist", "/core/getsystemstatus", "/core/getcustomimage", "/share");
	private static final Set<String> FILE_CALLS = Set.of("/upload", "/core/downloadfile", "/download", "/getaudio", "/core/getfsthumbimage");
	private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	private static final Map<String, String> ID3_FIELDS = Map.of("TIT2", "title", "TPE1", "artist", "TALB", "album", "TCON", "genre");

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Properties settings = new Properties();
	private final File settingsDir;
	private final File root;
	private final Map<String, Call> calls = new HashMap<>();
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final List<FavList> favLists = new ArrayList<>();
	private final LinkedList<String> recent = new LinkedList<>();
	private final Map<String, String> shares = new LinkedHashMap<>();
	private final Map<String, String[]> rmcQueue = new LinkedHashMap<>();
	private int nextId = 1;

	/**
	 * Serves the folder named by a settings file, or by the server.properties in the given folder
	 * (the files root is its "root" key, "files" by default, relative to the settings file).
	 */
	public FileServer(File sampleDirOrSettings, int port) throws IOException {
		File file = sampleDirOrSettings.isDirectory() ? new File(sampleDirOrSettings, "server.properties") : sampleDirOrSettings;
		settingsDir = file.getAbsoluteFile().getParentFile();
		if (file.exists()) {
			try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				settings.load(in);
			}
		}
		root = settingsDir.toPath().resolve(set("root", "files")).toFile().getCanonicalFile();
		if (!set("mediasync", "").isEmpty())
			resolve(set("mediasync", "")).mkdirs();
		settings.stringPropertyNames().stream().filter(k -> k.matches("rmc\\.\\d+"))
				.sorted(Comparator.comparingInt(k -> Integer.parseInt(k.substring(4)))).forEach(k -> {
					String[] v = settings.getProperty(k).trim().split("\\s+", 2);
					rmcQueue.put(k.substring(4), new String[] {v[0], v.length > 1 ? v[1] : ""});
				});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(pool);
		server.createContext("/", this::handle);

		calls.put("/core/getauthenticationinfo", q -> xml(q, "authenticationinfo", "info",
				List.of(rec("profile", set("profile", "admin"), "OS", set("os", "TALBEBEX_LINUX")))));
		calls.put("/core/loginprofile", this::loginProfile);
		calls.put("/core/authenticateprofile", this::authenticateProfile);
		calls.put("/core/loginguest", this::loginGuest);
		calls.put("/core/logout", this::logout);
		calls.put("/core/getpluginlaunchlist", q -> xml(q, "plugins", "plugin", Arrays.stream(set("plugins", "").split(","))
				.map(String::trim).filter(s -> !s.isEmpty()).map(s -> rec("name", s)).collect(Collectors.toList())));
		calls.put("/core/getsystemstatus", this::systemStatus);
		calls.put("/core/getrmccommands", this::rmcCommands);
		calls.put("/core/ackrmccommands", this::ackRmcCommands);
		calls.put("/core/getfilelist", this::fileList);
		calls.put("/core/getfavoritesinnamedlist", this::namedList);
		calls.put("/core/getallfavoritelists", this::favoriteLists);
		calls.put("/core/addfavoritelist", this::addFavoriteList);
		calls.put("/core/setfavorite", this::setFavorite);
		calls.put("/core/replacefavoritelist", this::replaceFavoriteList);
		calls.put("/core/getfavoritesinlist", this::favoritesInList);
		calls.put("/app/explorer/createfolder", this::createFolder);
		calls.put("/app/explorer/renameormove", this::renameOrMove);
		calls.put("/app/explorer/copyfile", this::copyFile);
		calls.put("/app/explorer/copyfilestatus", q -> command(q, 0, "No copy running"));
		calls.put("/app/explorer/deletefile", this::deleteFile);
		calls.put("/app/explorer/fileexists", q -> {
			File f = resolve(q.get("file"));
			command(q, 1, f != null && f.exists() ? "1" : "0");
		});
		calls.put("/upload", this::upload);
		calls.put("/core/downloadfile", q -> download(q, true));
		calls.put("/download", q -> download(q, false));
		calls.put("/getaudio", q -> download(q, false));
		calls.put("/core/getauthurl", q -> send(q, 200, "text/plain", ("authtoken=" + q.session.token()).getBytes(StandardCharsets.UTF_8)));
		calls.put("/core/startjob", q -> {
			File f = resolve(q.get("path"));
			if (f != null && f.isFile())
				command(q, 1, "Job accepted for " + vpath(f));
			else
				command(q, 0, "No such file");
		});
		calls.put("/app/webshare/quickshare", this::quickShare);
		calls.put("/app/websharepro/quickshare", this::quickShare);
		calls.put("/share", this::share);
		calls.put("/core/getfsthumbimage", this::thumbnail);
		calls.put("/core/getmetadatainfo", q -> {
			File f = resolve(q.get("name"));
			Map<String, String> tags = f != null && f.isFile() && AUDIO.contains(ext(f.getName())) ? tags(f) : rec();
			xml(q, "metadatainfo", "metadata", List.of(tags));
		});
		calls.put("/app/indexer/getindexeddata", this::indexedData);
		calls.put("/app/indexer/searchtitle", this::searchTitle);
		calls.put("/core/getvideocaps", q -> xml(q, "videocaps", "caps",
				List.of(rec("name", q.get("name"), "canhttplivestream", "0", "xcoded", "0", "xcodedpath", ""))));
		calls.put("/core/getcustomimage", q -> {
			File logo = set("logo", "").isEmpty() ? null : settingsDir.toPath().resolve(set("logo", "")).toFile();
			if (logo != null && logo.isFile())
				sendFile(q, logo);
			else
				send(q, 404, "text/plain", "No custom image".getBytes(StandardCharsets.UTF_8));
		});
	}

	public void start() {
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** args: the sample folder (or its settings file) and the port. */
	public static void main(String[] args) throws IOException {
		FileServer s = new FileServer(new File(args.length > 0 ? args[0] : "stubs/sample"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		s.start();
		System.out.println("File server stand-in: " + s.root + " on " + s.base() + " (Ctrl-C ends it)");
	}

	/////////////////////////////// Requests ///////////////////////////////

	private class Req {
		final HttpExchange ex;
		final Map<String, String> p = new HashMap<>();
		final byte[] body;
		Session session;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			form(ex.getRequestURI().getRawQuery());
			body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || !type.startsWith("multipart/"))
				form(new String(body, StandardCharsets.UTF_8));
			for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String c : header.split(";"))
					if (c.trim().startsWith(cookieName() + "="))
						session = sessions.get(c.trim().substring(cookieName().length() + 1));
			if (session == null && p.containsKey("authtoken"))
				session = sessions.values().stream().filter(s -> s.token().equals(p.get("authtoken"))).findFirst().orElse(null);
		}

		private void form(String s) {
			if (s == null)
				return;
			for (String pair : s.split("&")) {
				int i = pair.indexOf('=');
				if (!pair.isEmpty())
					p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}

		String get(String key) {
			return p.getOrDefault(key, "");
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Req q = new Req(ex);
			String path = ex.getRequestURI().getPath();
			if (path.equals("/")) {
				// NetworkChangeReceiver reads this redirect as the server's LAN address: this same
				// server under the name localhost, so that its session cookie stays apart.
				ex.getResponseHeaders().set("Location", "http://localhost:" + getPort() + "/ui/core/index.html");
				ex.sendResponseHeaders(302, -1);
				return;
			}
			String key = path;
			for (String prefix : new String[] {"/download/", "/getaudio/", "/share/"})
				if (path.startsWith(prefix))
					key = prefix.substring(0, prefix.length() - 1);
			Call call = calls.get(key);
			if (call == null)
				send(q, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else if (q.session == null && !OPEN.contains(key))
				send(q, FILE_CALLS.contains(key) ? 401 : 200, "text/xml; charset=utf-8", xmlText("commands", "command",
						List.of(rec("type", "AuthenticationFailed", "result", "0", "message", "No live session")))
						.getBytes(StandardCharsets.UTF_8));
			else
				call.run(q);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (IOException alreadySent) {
				// The answer had begun; closing the exchange ends it.
			}
		} finally {
			ex.close();
		}
	}

	/////////////////////////////// Profiles and status ///////////////////////////////

	private void loginProfile(Req q) throws IOException {
		if (!q.get("profile").equalsIgnoreCase(set("profile", "admin")) || !q.get("password").equalsIgnoreCase(sha1(set("password", ""))))
			command(q, 0, "Invalid profile or password");
		else if (!set("secretquestion", "").isEmpty())
			command(q, 2, set("secretquestion", ""));
		else
			login(q, set("profile", "admin"));
	}

	private void authenticateProfile(Req q) throws IOException {
		if (!q.get("password").equalsIgnoreCase(sha1(set("password", "")))
				|| !q.get("secretans").trim().equalsIgnoreCase(set("secretanswer", "").trim()))
			command(q, 0, "Incorrect answer");
		else
			login(q, set("profile", "admin"));
	}

	private void loginGuest(Req q) throws IOException {
		String user = q.get("userid"), password = settings.getProperty("guest." + user);
		// A server whose OS key makes the app log everyone in as a guest takes the admin here too.
		boolean admin = user.equalsIgnoreCase(set("profile", "admin")) && q.get("password").equals(set("password", ""));
		if (admin || (password != null && password.equals(q.get("password"))))
			login(q, user);
		else
			command(q, 0, "Invalid user or password");
	}

	private void login(Req q, String user) throws IOException {
		Session s = new Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), user);
		sessions.put(s.id(), s);
		q.ex.getResponseHeaders().add("Set-Cookie", cookieName() + "=" + s.id() + "; Path=/");
		command(q, 1, "Logged in");
	}

	private void logout(Req q) throws IOException {
		if (q.session != null)
			sessions.remove(q.session.id());
		q.ex.getResponseHeaders().add("Set-Cookie", cookieName() + "=; Path=/; Max-Age=0");
		command(q, 1, "Logged out");
	}

	private void systemStatus(Req q) throws IOException {
		String sync = set("mediasync", "");
		Map<String, String> status = rec("apilevel", set("apilevel", "2"), "OS", set("os", "TALBEBEX_LINUX"),
				"displayname", q.session == null ? "" : q.session.user(), "indexingenabled", set("indexing", "1"),
				"indexingfunctionlevel", set("indexing", "1"), "mediasync", sync.isEmpty() ? "0" : "1", "mediasyncstorepath", sync,
				"needsupdate", set("needsupdate", "0"), "appversion", set("appversion", "1.0.0"));
		if (!set("rmclevel", "").isEmpty())
			status.put("rmclevel", set("rmclevel", ""));
		xml(q, "systemstatus", "status", List.of(status));
	}

	private synchronized void rmcCommands(Req q) throws IOException {
		List<Map<String, String>> list = new ArrayList<>();
		rmcQueue.forEach((rid, c) -> list.add(rec("rid", rid, "remote_command_id", c[0], "message", c[1])));
		xml(q, "rmc_commands", "rmc_command", list);
	}

	private synchronized void ackRmcCommands(Req q) throws IOException {
		for (String rid : q.get("command_rids").split("#"))
			rmcQueue.remove(rid);
		command(q, 1, "Acknowledged");
	}

	/////////////////////////////// Files ///////////////////////////////

	private void fileList(Req q) throws IOException {
		File dir = resolve(q.get("path"));
		if (dir == null || !dir.isDirectory()) {
			xml(q, "commands", "command", List.of(rec("type", "filelistfail", "result", "0", "message", "No such folder")));
			return;
		}
		File[] files = dir.listFiles();
		Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(f -> f.getName().toLowerCase()));
		xml(q, "entries", "entry", Arrays.stream(files).map(this::entry).collect(Collectors.toList()));
	}

	private void createFolder(Req q) throws IOException {
		File dir = resolve(q.get("path")), f = resolve(q.get("path") + "/" + q.get("name"));
		if (dir == null || !dir.isDirectory() || f == null || f.equals(dir))
			command(q, 0, "Invalid folder");
		else if (f.exists())
			command(q, 0, "A file or folder of that name exists");
		else
			command(q, f.mkdir() ? 1 : 0, f.exists() ? "Folder created" : "Could not create the folder");
	}

	private void renameOrMove(Req q) throws IOException {
		File from = resolve(q.get("fromname")), to = resolve(q.get("toname"));
		if (from == null || to == null || from.equals(root) || !from.exists())
			command(q, 0, "No such file or folder");
		else if (to.exists())
			command(q, 0, "A file or folder of that name exists");
		else {
			try {
				Files.move(from.toPath(), to.toPath());
				command(q, 1, "Moved");
			} catch (IOException e) {
				command(q, 0, "Could not move: " + e.getMessage());
			}
		}
	}

	private void copyFile(Req q) throws IOException {
		File from = resolve(q.get("path") + "/" + q.get("name")), dir = resolve(q.get("copyto"));
		File to = from == null || dir == null ? null : new File(dir, from.getName());
		if (to == null || from.equals(root) || !from.exists() || !dir.isDirectory())
			command(q, 0, "No such file or folder");
		else if (to.exists() || to.toPath().startsWith(from.toPath()))
			command(q, 0, "Cannot copy onto itself or an existing name");
		else {
			try (Stream<Path> walk = Files.walk(from.toPath())) {
				for (Path p : walk.collect(Collectors.toList()))
					Files.copy(p, to.toPath().resolve(from.toPath().relativize(p)));
				command(q, 1, "Copied");
			} catch (IOException e) {
				command(q, 0, "Could not copy: " + e.getMessage());
			}
		}
	}

	private void deleteFile(Req q) throws IOException {
		File f = resolve(q.get("path") + "/" + q.get("name"));
		if (f == null || f.equals(root) || !f.exists()) {
			command(q, 0, "No such file or folder");
			return;
		}
		try (Stream<Path> walk = Files.walk(f.toPath())) {
			for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.delete(p);
			command(q, 1, "Deleted");
		} catch (IOException e) {
			command(q, 0, "Could not delete: " + e.getMessage());
		}
	}

	/** Saves each file part of a multipart body into the folder "path"; answers 200 "OK". */
	private void upload(Req q) throws IOException {
		File dir = resolve(q.get("path"));
		String type = q.ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (dir == null || !dir.isDirectory() || !b.find()) {
			send(q, 400, "text/plain", "Bad upload".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = q.body;
		// The first delimiter has no line break before it; starting at -2 lets one search find all.
		int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
		while (at >= -2) {
			int start = at + delimiter.length;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headEnd < 0 ? -1 : indexOf(body, delimiter, headEnd + 4);
			if (next < 0)
				break;
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, start, headEnd - start, StandardCharsets.UTF_8));
			File f = name.find() ? resolve(q.get("path") + "/" + new File(name.group(1).replace('\\', '/')).getName()) : null;
			if (f != null && !f.equals(dir)) {
				Files.write(f.toPath(), Arrays.copyOfRange(body, headEnd + 4, next));
				addRecent(f);
			}
			at = next;
		}
		send(q, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private void download(Req q, boolean recentToo) throws IOException {
		File f = resolve(q.get("filepath"));
		if (f == null || !f.isFile()) {
			send(q, 404, "text/plain", "No such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (recentToo)
			addRecent(f);
		sendFile(q, f);
	}

	private synchronized void quickShare(Req q) throws IOException {
		File f = resolve(q.get("sharelocation"));
		if (f == null || !f.exists()) {
			command(q, 0, "No such file or folder");
			return;
		}
		String id = shares.entrySet().stream().filter(e -> e.getValue().equals(vpath(f))).map(Map.Entry::getKey).findFirst()
				.orElse(Integer.toString(nextId++));
		shares.put(id, vpath(f));
		xml(q, "shares", "share", List.of(rec("shareid", id, "sharelocation", vpath(f), "shareurl", base() + "/share/" + id)));
	}

	private void share(Req q) throws IOException {
		String path;
		synchronized (this) {
			path = shares.get(q.ex.getRequestURI().getPath().substring("/share/".length()));
		}
		File f = path == null ? null : resolve(path);
		if (f != null && f.isFile())
			sendFile(q, f);
		else if (f != null && f.isDirectory())
			send(q, 200, "text/plain; charset=utf-8", String.join("\n", f.list()).getBytes(StandardCharsets.UTF_8));
		else
			send(q, 404, "text/plain", "No such share".getBytes(StandardCharsets.UTF_8));
	}

	private void thumbnail(Req q) throws IOException {
		File f = resolve(q.get("name"));
		BufferedImage image = f == null || !f.isFile() ? null
				: PHOTO.contains(ext(f.getName())) ? ImageIO.read(f) : AUDIO.contains(ext(f.getName())) ? cover(f) : null;
		if (image == null) {
			send(q, 404, "text/plain", "No thumbnail".getBytes(StandardCharsets.UTF_8));
			return;
		}
		double scale = Math.min(1, Math.min(number(q.get("width"), 600) / (double) image.getWidth(),
				number(q.get("height"), 600) / (double) image.getHeight()));
		BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		send(q, 200, "image/jpeg", out.toByteArray());
	}

	/////////////////////////////// Favorites ///////////////////////////////

	private synchronized void namedList(Req q) throws IOException {
		FavList list = favLists.stream().filter(l -> l.name.equalsIgnoreCase(q.get("name"))).findFirst().orElse(null);
		List<String> paths = q.get("name").equalsIgnoreCase("Recent") ? recent : list == null ? List.of() : list.paths;
		xml(q, "entries", "entry", records(paths, false));
	}

	private synchronized void favoriteLists(Req q) throws IOException {
		String type = q.get("type").isEmpty() ? "favorites" : q.get("type");
		xml(q, "favoritelists", "favoritelist", favLists.stream().filter(l -> l.type.equalsIgnoreCase(type))
				.map(l -> rec("id", l.id, "name", l.name, "type", l.type, "count", "" + l.paths.size())).collect(Collectors.toList()));
	}

	private synchronized void addFavoriteList(Req q) throws IOException {
		String type = q.get("type").isEmpty() ? "favorites" : q.get("type");
		if (q.get("name").trim().isEmpty() || favLists.stream().anyMatch(l -> l.type.equals(type) && l.name.equalsIgnoreCase(q.get("name")))) {
			command(q, 0, "A list of that name exists");
			return;
		}
		FavList list = new FavList();
		list.id = Integer.toString(nextId++);
		list.name = q.get("name");
		list.type = type;
		favLists.add(list);
		command(q, 1, list.id);
	}

	private synchronized void setFavorite(Req q) throws IOException {
		FavList list = favList(q.get("id"));
		File f = resolve(q.get("name"));
		if (list == null || f == null || !f.exists()) {
			command(q, 0, "No such list or file");
			return;
		}
		if (!list.paths.contains(vpath(f)))
			list.paths.add(vpath(f));
		command(q, 1, "Added");
	}

	private synchronized void replaceFavoriteList(Req q) throws IOException {
		FavList list = favList(q.get("id"));
		if (list == null) {
			command(q, 0, "No such list");
			return;
		}
		if (!q.get("addonly").equals("1"))
			list.paths.clear();
		for (int i = 1; i <= number(q.get("count"), 0); i++) {
			File f = resolve(q.get("name" + i));
			if (f != null && f.exists() && !list.paths.contains(vpath(f)))
				list.paths.add(vpath(f));
		}
		command(q, 1, "Saved");
	}

	private synchronized void favoritesInList(Req q) throws IOException {
		FavList list = favList(q.get("id"));
		xml(q, "entries", "entry", list == null ? List.of() : records(list.paths, list.type.equals("playlist")));
	}

	private FavList favList(String id) {
		return favLists.stream().filter(l -> l.id.equals(id)).findFirst().orElse(null);
	}

	/** The entries of the paths that still exist; songs of a playlist as the indexer gives them. */
	private List<Map<String, String>> records(List<String> paths, boolean media) {
		return paths.stream().map(this::resolve).filter(f -> f != null && f.exists()).map(f -> media ? media(f) : entry(f))
				.collect(Collectors.toList());
	}

	private synchronized void addRecent(File f) {
		recent.remove(vpath(f));
		recent.addFirst(vpath(f));
		if (recent.size() > 20)
			recent.removeLast();
	}

	/////////////////////////////// Indexer ///////////////////////////////

	private void indexedData(Req q) throws IOException {
		if (!set("indexing", "1").equals("1")) {
			command(q, 0, "Indexing is off");
			return;
		}
		String group = q.get("group"), type = q.get("type"), filter = q.get("filter");
		boolean audio = group.equals("audio");
		List<Map<String, String>> items = index(audio ? AUDIO : group.equals("photo") ? PHOTO : VIDEO);
		if (!filter.isEmpty())
			items.removeIf(r -> !q.get("filtervalue").equalsIgnoreCase(r.get(filter)));
		Comparator<Map<String, String>> byName = Comparator.comparing((Map<String, String> r) -> r.get(audio ? "title" : "name").toLowerCase());
		Comparator<Map<String, String>> byDate = Comparator.comparingLong((Map<String, String> r) -> Long.parseLong(r.get("modifiedepoch")));
		// Photos come oldest first (then by name), as the app shows them reversed.
		Comparator<Map<String, String>> order = q.get("orderby").equals("mdate") ? byDate
				: group.equals("photo") ? byDate.thenComparing(byName) : byName;
		items.sort(q.get("sort").equals("desc") ? order.reversed() : order);
		List<Map<String, String>> out = new ArrayList<>();
		if (type.equals("splitsongs")) {
			for (int i = 0; i < items.size(); i += 50) {
				List<Map<String, String>> range = items.subList(i, Math.min(i + 50, items.size()));
				String first = range.get(0).get("title"), last = range.get(range.size() - 1).get("title");
				out.add(rec("type", "splitsongs", "name", first + " - " + last, "startname", first, "endname", last,
						"startoffset", "" + (i + 1), "count", "" + range.size()));
			}
		} else if (Set.of("album", "artist", "genre", "yearmonthtaken").contains(type)) {
			TreeMap<String, List<Map<String, String>>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (Map<String, String> r : items)
				groups.computeIfAbsent(r.get(type), k -> new ArrayList<>()).add(r);
			boolean months = type.equals("yearmonthtaken");
			for (Map.Entry<String, List<Map<String, String>>> e : groups.entrySet()) {
				Map<String, String> first = e.getValue().get(0);
				Map<String, String> g = rec("type", months ? "PHOTO_YEARMONTH" : type, "name", e.getKey(), type, e.getKey(),
						"count", "" + e.getValue().size(), "path", first.get("path"), "ext", first.get("ext"));
				if (type.equals("album"))
					g.put("artist", first.get("artist"));
				if (months) {
					g.put("yeartaken", first.get("yeartaken"));
					g.put("monthtaken", first.get("monthtaken"));
					g.put("yearmonthtakencount", "" + e.getValue().size());
				}
				out.add(g);
			}
		} else {
			int start = Math.max(1, number(q.get("start"), 1)) - 1, count = number(q.get("count"), Integer.MAX_VALUE);
			out = items.subList(Math.min(start, items.size()), (int) Math.min((long) start + count, items.size()));
		}
		xml(q, "entries", "entry", out);
	}

	private void searchTitle(Req q) throws IOException {
		List<Map<String, String>> songs = index(AUDIO);
		songs.removeIf(r -> !r.get("title").toLowerCase().contains(q.get("searchfor").toLowerCase()));
		songs.sort(Comparator.comparing((Map<String, String> r) -> r.get("title").toLowerCase()));
		xml(q, "entries", "entry", songs);
	}

	private List<Map<String, String>> index(Set<String> exts) throws IOException {
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			return walk.filter(Files::isRegularFile).map(Path::toFile).filter(f -> exts.contains(ext(f.getName()))).map(this::media)
					.collect(Collectors.toList());
		}
	}

	private Map<String, String> entry(File f) {
		String name = f.getName();
		return rec("name", name, "path", vpath(f), "dirpath", vpath(f.getParentFile()), "type", f.isDirectory() ? "dir" : "file",
				"ext", f.isDirectory() ? "" : name.substring(name.lastIndexOf('.') + 1), "size", size(f.length()),
				"fullsize", "" + f.length(), "modified", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(f.lastModified())),
				"modifiedepoch", "" + f.lastModified());
	}

	private Map<String, String> media(File f) {
		Map<String, String> r = entry(f);
		String ext = ext(f.getName());
		if (AUDIO.contains(ext)) {
			r.put("type", "SONG");
			r.putAll(tags(f));
		} else if (PHOTO.contains(ext)) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(f.lastModified());
			r.put("type", "PICTURE");
			r.put("yeartaken", "" + c.get(Calendar.YEAR));
			r.put("monthtaken", "" + (c.get(Calendar.MONTH) + 1));
			r.put("yearmonthtaken", String.format("%d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1));
		} else if (VIDEO.contains(ext)) {
			r.put("type", "VIDEO");
		}
		return r;
	}

	/** Title, artist, album, genre from the ID3v2 frames, else from the names; an MP3's duration. */
	private Map<String, String> tags(File f) {
		String name = f.getName();
		File album = f.getParentFile(), artist = album.getParentFile();
		boolean inAlbum = !album.equals(root), inArtist = inAlbum && !artist.equals(root);
		Map<String, String> t = rec("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name,
				"artist", inArtist ? artist.getName() : "Unknown Artist", "album", inAlbum ? album.getName() : "Unknown Album",
				"genre", "Unknown", "duration", "");
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[10];
			long audioStart = 0;
			if (in.read(h) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
				int size = syncSafe(h, 6);
				audioStart = 10 + size;
				byte[] tag = new byte[Math.min(size, 1 << 20)];
				in.readFully(tag);
				for (int i = 0; h[3] >= 3 && i + 10 <= tag.length && tag[i] != 0;) {
					String id = new String(tag, i, 4, StandardCharsets.ISO_8859_1);
					int len = h[3] >= 4 ? syncSafe(tag, i + 4) : ByteBuffer.wrap(tag, i + 4, 4).getInt();
					if (len <= 0 || i + 10 + len > tag.length)
						break;
					if (ID3_FIELDS.containsKey(id) && len > 1) {
						Charset cs = new Charset[] {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE,
								StandardCharsets.UTF_8}[tag[i + 10] & 3];
						String value = new String(tag, i + 11, len - 1, cs).trim();
						if (!value.isEmpty())
							t.put(ID3_FIELDS.get(id), value);
					}
					i += 10 + len;
				}
			}
			if (ext(name).equals("mp3"))
				t.put("duration", mp3Duration(in, audioStart));
		} catch (IOException e) {
			// A short or unreadable file keeps the names' values.
		}
		return t;
	}

	/** A song's own picture: the image of its ID3v2 APIC frame (album art), or null. */
	private static BufferedImage cover(File f) throws IOException {
		byte[] b = Files.readAllBytes(f.toPath());
		int end = b.length >= 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3' && b[3] >= 3 ? Math.min(b.length, 10 + syncSafe(b, 6)) : 0;
		for (int i = 10; i + 10 <= end && b[i] != 0;) {
			int len = b[3] >= 4 ? syncSafe(b, i + 4) : ByteBuffer.wrap(b, i + 4, 4).getInt(), stop = i + 10 + len;
			if (len > 0 && stop <= end && new String(b, i, 4, StandardCharsets.ISO_8859_1).equals("APIC")) {
				// Text encoding, MIME type, 0, picture type, description ending in 0 (00 in UTF-16), data.
				int wide = b[i + 10] == 1 || b[i + 10] == 2 ? 2 : 1, p = indexOf(b, new byte[1], i + 11) + 2;
				while (p + wide <= stop && (b[p] != 0 || b[p + wide - 1] != 0))
					p += wide;
				p += wide;
				return p < stop ? ImageIO.read(new java.io.ByteArrayInputStream(b, p, stop - p)) : null;
			}
			i = len > 0 ? stop : end;
		}
		return null;
	}

	/** From the first MPEG audio layer III frame: its Xing/Info frame count, else its bitrate. */
	private static String mp3Duration(RandomAccessFile in, long start) throws IOException {
		byte[] b = new byte[8192];
		in.seek(start);
		int n = in.read(b);
		for (int i = 0; i + 48 < n; i++) {
			int version = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3, bitrate = (b[i + 2] >> 4) & 15, rateIndex = (b[i + 2] >> 2) & 3;
			if ((b[i] & 0xFF) != 0xFF || (b[i + 1] & 0xE0) != 0xE0 || layer != 1 || version == 1 || bitrate == 0 || bitrate == 15
					|| rateIndex == 3)
				continue;
			boolean mpeg1 = version == 3, mono = ((b[i + 3] >> 6) & 3) == 3;
			int rate = new int[] {44100, 48000, 32000}[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
			int x = i + 4 + (mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
			String xing = new String(b, x, 4, StandardCharsets.ISO_8859_1);
			long seconds = (xing.equals("Xing") || xing.equals("Info")) && (b[x + 7] & 1) != 0
					? (long) ByteBuffer.wrap(b, x + 8, 4).getInt() * (mpeg1 ? 1152 : 576) / rate
					: (in.length() - start - i) * 8 / ((mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[bitrate] * 1000L);
			return seconds / 60 + ":" + String.format("%02d", seconds % 60);
		}
		return "";
	}

	/////////////////////////////// Helpers ///////////////////////////////

	/** The file of a path as the app writes it ("" and "/" are the root); null outside the root. */
	private File resolve(String path) {
		File f = root;
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.equals(".."))
				return null;
			if (!part.isEmpty() && !part.equals("."))
				f = new File(f, part);
		}
		return f;
	}

	private String vpath(File f) {
		String rel = root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
		return rel.isEmpty() ? "" : "/" + rel;
	}

	private void sendFile(Req q, File f) throws IOException {
		long length = f.length(), from = 0, to = length - 1;
		String type = URLConnection.guessContentTypeFromName(f.getName());
		q.ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
		q.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = q.ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
		boolean partial = m.matches() && length > 0 && !(m.group(1) + m.group(2)).isEmpty();
		if (partial) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, length - Long.parseLong(m.group(2)));
			} else {
				from = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					to = Math.min(to, Long.parseLong(m.group(2)));
			}
			if (from > to) {
				q.ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
				q.ex.sendResponseHeaders(416, -1);
				return;
			}
			q.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
		}
		q.ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1 == 0 ? -1 : to - from + 1);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = q.ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[65536];
			for (long left = to - from + 1; left > 0;) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	private void send(Req q, int status, String type, byte[] body) throws IOException {
		q.ex.getResponseHeaders().set("Content-Type", type);
		q.ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			q.ex.getResponseBody().write(body);
	}

	private void xml(Req q, String rootTag, String itemTag, List<Map<String, String>> items) throws IOException {
		send(q, 200, "text/xml; charset=utf-8", xmlText(rootTag, itemTag, items).getBytes(StandardCharsets.UTF_8));
	}

	private void command(Req q, int result, String message) throws IOException {
		xml(q, "commands", "command", List.of(rec("result", "" + result, "message", message)));
	}

	private static String xmlText(String rootTag, String itemTag, List<Map<String, String>> items) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + rootTag + ">\n");
		for (Map<String, String> item : items) {
			sb.append('<').append(itemTag).append('>');
			item.forEach((k, v) -> sb.append('<').append(k).append('>').append(v == null ? "" : v.replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;")).append("</").append(k).append('>'));
			sb.append("</").append(itemTag).append(">\n");
		}
		return sb.append("</").append(rootTag).append(">\n").toString();
	}

	private static Map<String, String> rec(String... keysAndValues) {
		Map<String, String> r = new LinkedHashMap<>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2)
			r.put(keysAndValues[i], keysAndValues[i + 1]);
		return r;
	}

	private String set(String key, String fallback) {
		return settings.getProperty(key, fallback).trim();
	}

	private String cookieName() {
		// One name a port, so that two servers on 127.0.0.1 keep their own sessions.
		return "sid" + getPort();
	}

	private String base() {
		return "http://127.0.0.1:" + getPort();
	}

	private static String ext(String name) {
		return name.substring(name.lastIndexOf('.') + 1).toLowerCase();
	}

	private static String size(long bytes) {
		if (bytes <= 0)
			return "0";
		int unit = (int) (Math.log10(bytes) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit)) + " " + new String[] {"B", "KB", "MB", "GB", "TB"}[unit];
	}

	private static int number(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static int syncSafe(byte[] b, int at) {
		return (b[at] & 0x7F) << 21 | (b[at + 1] & 0x7F) << 14 | (b[at + 2] & 0x7F) << 7 | (b[at + 3] & 0x7F);
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
