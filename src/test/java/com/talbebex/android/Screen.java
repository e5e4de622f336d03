package com.talbebex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbebex.stubserver.FileServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * What the launcher and the tests share: the stand-in server on a copy of the sample, the main
 * looper run until idle, and the texts a user sees on a screen.
 */
class Screen {

	/** Starts the stand-in server on a fresh copy of stubs/sample, with extra settings lines. */
	static FileServer startServer(String... settings) throws IOException {
		Path copy = Files.createTempDirectory("sample");
		Path from = new File("stubs/sample").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = copy.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to);
			}
		}
		if (settings.length > 0)
			Files.write(copy.resolve("server.properties"), List.of(settings),
					java.nio.file.StandardOpenOption.APPEND);
		FileServer server = new FileServer(copy.toFile(), 0);
		server.start();
		return server;
	}

	static String url(FileServer server) {
		return "http://127.0.0.1:" + server.getPort();
	}

	/** Runs the main looper until it is idle, letting background tasks finish in between. */
	static void idle() {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, for ten seconds at most. */
	static boolean waitFor(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return done.getAsBoolean();
	}

	/** Waits for from to start an activity of the given class, and starts it. */
	static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
		android.content.Intent[] found = new android.content.Intent[1];
		waitFor(() -> {
			android.content.Intent i;
			while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()))
					found[0] = i;
			return found[0] != null;
		});
		if (found[0] == null)
			throw new AssertionError("no " + type.getSimpleName() + " started");
		return org.robolectric.Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** Fills the open add-account dialog as a user would and signs in. */
	static void addAccount(String server, String account, String password, String answer) {
		android.app.AlertDialog d = (android.app.AlertDialog) dialog();
		((android.widget.EditText) d.findViewById(R.id.server_url)).setText(server);
		((android.widget.EditText) d.findViewById(R.id.account)).setText(account);
		((android.widget.EditText) d.findViewById(R.id.password)).setText(password);
		((android.widget.EditText) d.findViewById(R.id.remote_answer)).setText(answer);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The texts of the shown views below root, in order. */
	static List<String> texts(View root) {
		List<String> out = new ArrayList<>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts of the dialog on top. */
	static List<String> dialogTexts() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the alert dialog on top. */
	static void press(int button) {
		((android.app.AlertDialog) dialog()).getButton(button).performClick();
		idle();
	}

	/**
	 * Takes the lock-pattern screen the activity asked for (pausing the activity as Android does),
	 * draws each pattern ("0,1,2,5") and presses OK; once the screen closes, hands its result back
	 * and resumes the activity. Returns the pattern screen.
	 */
	static android.app.Activity drawPattern(org.robolectric.android.controller.ActivityController<?> c, String... patterns) {
		android.app.Activity a = (android.app.Activity) c.get();
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = patternAsked(a);
		if (asked == null)
			throw new AssertionError("no pattern screen asked for");
		c.pause().stop();
		android.app.Activity lock = org.robolectric.Robolectric.buildActivity(
				group.pals.android.lib.ui.lockpattern.LockPatternActivity.class, asked.intent).setup().get();
		View screen = lock.getWindow().getDecorView();
		for (String p : patterns) {
			for (String cell : p.split(","))
				screen.findViewWithTag("cell" + cell).performClick();
			screen.findViewWithTag("ok").performClick();
		}
		if (lock.isFinishing()) {
			shadowOf(a).receiveResult(asked.intent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
			c.restart().resume();
			idle();
		}
		return lock;
	}

	/** The lock-pattern screen the activity asked for since the last look, or null. */
	static org.robolectric.shadows.ShadowActivity.IntentForResult patternAsked(android.app.Activity a) {
		for (org.robolectric.shadows.ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
			if (String.valueOf(i.intent.getComponent()).contains("LockPatternActivity"))
				return i;
		}
		return null;
	}

	/** Adds the sample admin account on the start screen, logs in and waits for the root list. */
	static ServerActivity login(FileServer server) {
		MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		addAccount(url(server), "admin", "admin", "");
		android.widget.ListView accounts = main.findViewById(android.R.id.list);
		waitFor(() -> accounts.getCount() == 2);
		shadowOf(accounts).performItemClick(1);
		ServerActivity activity = next(main, ServerActivity.class);
		waitFor(() -> texts(activity.getWindow().getDecorView()).contains("Documents"));
		return activity;
	}

	/** The folder of real files the server serves (in its temp copy). */
	static File files(FileServer server) throws ReflectiveOperationException {
		java.lang.reflect.Field root = FileServer.class.getDeclaredField("root");
		root.setAccessible(true);
		return (File) root.get(server);
	}

	/** Stops the server and starts it again on its port and files, with extra settings lines. */
	static FileServer restart(FileServer server, String... settings) throws Exception {
		File copy = files(server).getParentFile();
		server.stop();
		Files.write(copy.toPath().resolve("server.properties"), List.of(settings), java.nio.file.StandardOpenOption.APPEND);
		FileServer again = new FileServer(copy, server.getPort());
		again.start();
		return again;
	}

	/** Makes Wi-Fi (or else mobile data) the active network. */
	static void network(boolean wifi) {
		int type = wifi ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE;
		shadowOf((android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						type, 0, true, android.net.NetworkInfo.State.CONNECTED));
	}

	/** Picks a folder by name in the folder chooser the activity started, confirms and hands back. */
	static void chooseFolder(android.app.Activity from, String name) {
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		DirectoryChooserActivity chooser = org.robolectric.Robolectric.buildActivity(DirectoryChooserActivity.class, asked.intent).setup().get();
		android.widget.ListView folders = chooser.findViewById(R.id.directoryList);
		shadowOf(folders).performItemClick(texts(folders).indexOf(name));
		chooser.findViewById(R.id.btnConfirm).performClick();
		shadowOf(from).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}
}
