/*
 * The order matters: the server and the GPS fix are set before launch so that the first screen can
 * use them, and the server is stopped last, after any login. follow and show both let time pass,
 * in virtual looper time and in real sleeps, so that work on other threads can finish before a
 * screen is read.
 */
package com.melderel.tempur_au;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: launches the app in Robolectric with the stand-in server up and the
 * device's GPS near Sydney, prints the screen's texts and saves a screenshot under target/.
 * -Dserial=NNNN logs in first.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		startServer();
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location gps = new Location(LocationManager.GPS_PROVIDER);
		gps.setLatitude(-33.87);
		gps.setLongitude(151.21);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		Activity activity = follow(launch());
		show(activity, "screenshot.png");
		String serial = System.getProperty("serial");
		if (serial != null && activity.findViewById(R.id.edit_serialnum) != null) {
			((EditText) activity.findViewById(R.id.edit_serialnum)).setText(serial);
			touch(activity.findViewById(R.id.btnLogin), MotionEvent.ACTION_UP);
			// Gives the login up to 200 rounds of 20 ms, about four seconds, to finish the
			// activity; after that the run goes on with whatever is shown.
			for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
				idle();
				Thread.sleep(20);
			}
			show(follow(activity), "screenshot-main.png");
		}
		stopServer();
	}

	/** Follows the activities that a finishing one starts. */
	private static Activity follow(Activity activity) throws Exception {
		Intent next;
		// Stops as soon as an activity is not finishing or no further start was recorded.
		while (activity.isFinishing() && (next = shadowOf(app()).getNextStartedActivity()) != null)
			activity = start(next);
		return activity;
	}

	private static void show(Activity activity, String file) throws Exception {
		// About two seconds in all: idleFor advances the main looper's clock, while the sleep
		// gives other threads real time.
		for (int i = 0; i < 100; i++) {
			idleFor(20);
			Thread.sleep(20);
		}
		View decor = activity.getWindow().getDecorView();
		System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + texts(decor));
		// createBitmap throws on a zero width or height, so the decor view must already be laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must exist, or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/" + file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/" + file);
	}
}
