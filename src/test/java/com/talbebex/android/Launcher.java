package com.talbebex.android;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talbebex.stubserver.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the program as a user would, with Robolectric as its host: the stand-in file server on
 * a copy of stubs/sample, then MainActivity. Prints the texts of the start screen and saves it as
 * target/start-screen.png. Not a test: the test command does not run it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		FileServer server = Screen.startServer();
		System.out.println("Stand-in file server: " + Screen.url(server) + " (profile admin, password admin)");

		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screen.idle();
		View screen = activity.getWindow().getDecorView();
		System.out.println("Start screen: " + Screen.texts(screen));
		Dialog dialog = Screen.dialog();
		if (dialog != null)
			System.out.println("Dialog: " + Screen.texts(dialog.getWindow().getDecorView()));

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			canvas.translate((screen.getWidth() - d.getWidth()) / 2f, (screen.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screen.png");
		server.stop();
	}
}
