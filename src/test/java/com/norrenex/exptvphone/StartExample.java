/*
 * Drives the launcher screen twice under Robolectric with native graphics. Between the two starts
 * it waits until the first start has written an image to external storage. It then renders the
 * second ads screen and, after three simulated seconds, renders the home screen that the ads
 * screen started, writing each as a PNG.
 */
package com.norrenex.exptvphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the launcher as a person starts it twice. The first start shows the bundled
 * ads and caches the portal's; the second shows those, then moves on to the home screen. The
 * screens reached are saved as target/ads.png and target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		Robolectric.buildActivity(AdvertisementActivity.class).setup();
		// Blocks until the file is non-empty; waitFor keeps idling the main looper meanwhile and
		// fails after 20 seconds.
		TestApp.waitFor(() -> new File(Environment.getExternalStorageDirectory(), "2.png").length() > 0);
		Activity ads = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		save(ads, "target/ads.png");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The home screen is built from the intent the ads screen started, so it receives whatever
		// that intent carries.
		Activity home = Robolectric.buildActivity(HomeActivity.class,
				shadowOf(ads).getNextStartedActivity()).setup().get();
		save(home, "target/home.png");
	}

	private static void save(Activity activity, String path) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The size comes from the decor view's layout after setup(); a zero width or height would
		// make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path);
	}
}
