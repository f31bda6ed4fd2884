/*
 * Runs the app's start as a device would and reports the screen it ends on. It emulates a fixed
 * 360x640dp xhdpi screen with native graphics, starts Server and builds the package's launch
 * activity. TestContent.settle polls that first activity until it starts another one, which is
 * then built and given time for its background work. The visible texts of that screen are printed,
 * and its decor view is rendered to a PNG. warmUpImageDecoding has to run before anything can
 * decode images off the main thread.
 */
package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Server;

/**
 * The start example (not a test; run with `mvn -B -q test -Dtest=Start`): Robolectric plays the
 * device. It starts the server stand-in, launches the manifest's launcher activity, lets it
 * download the content and open the root screen, then prints that screen with its visible texts
 * and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	@Test
	public void start() throws Exception {
		// Called first, before Server or any activity can start an image loader thread.
		warmUpImageDecoding();
		Server.start();
		Application app = RuntimeEnvironment.getApplication();
		// The class comes from the manifest's launcher entry rather than a fixed class, so the run
		// follows whatever the package declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// A one-element array lets the anonymous Runnable store the intent, because it may only
		// capture effectively final locals.
		final Intent[] next = new Intent[1];
		TestContent.settle(new Runnable() {
			public void run() {
				next[0] = shadowOf(splash).getNextStartedActivity();
				// Throwing AssertionError tells settle to keep polling; after 100 rounds settle
				// returns anyway and next[0] stays null.
				if (next[0] == null)
					throw new AssertionError();
			}
		});
		// Reached when the first activity started nothing within settle's ten seconds; the run
		// reports this and returns instead of failing.
		if (next[0] == null) {
			System.out.println("The start stayed on " + splash.getClass().getSimpleName());
			return;
		}
		Activity root = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
		// Settled on both sides of the sleep: first for work the root posts at once, then for
		// results such as icon downloads that finish during the sleep.
		TestContent.settle(null);
		Thread.sleep(2000); // the launcher's icons arrive from the server
		TestContent.settle(null);

		StringBuilder texts = new StringBuilder();
		texts(root.getWindow().getDecorView(), texts);
		System.out.println("Screen: " + root.getClass().getName());
		System.out.println("Texts: " + texts);

		View decor = root.getWindow().getDecorView();
		// The decor view must already be laid out, because createBitmap throws on a zero width or
		// height.
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		// A relative path, so the file is written under target in the working directory of the
		// run.
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	/** The native graphics library must first decode a file on the main thread, before any image loader thread does. */
	public static void warmUpImageDecoding() throws Exception {
		File f = File.createTempFile("warmup", ".png");
		FileOutputStream out = new FileOutputStream(f);
		// A 1x1 PNG is enough to make the decoder run once.
		Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		BitmapFactory.decodeFile(f.getPath());
		// The temporary file is deleted; only the side effect of the decode matters.
		f.delete();
	}

	private static void texts(View v, StringBuilder sb) {
		// A view that is not VISIBLE cuts off its whole subtree, so texts inside hidden containers
		// are left out.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++)
				texts(((ViewGroup) v).getChildAt(k), sb);
	}
}
