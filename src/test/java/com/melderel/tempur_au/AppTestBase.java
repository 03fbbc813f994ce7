package com.melderel.tempur_au;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.BluetoothLeService;
import com.sun.net.httpserver.HttpServer;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * What the host does around the app in tests and in the start: the stand-in server, the app
 * launched from its manifest, taps, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static HttpServer server;

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void startServer() throws IOException {
		if (server == null)
			server = StubServer.start(80, new File("stubs/data.json"));
	}

	protected static void stopServer() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	protected static SharedPreferences prefs() {
		return app().getSharedPreferences("tempur_au_config", Context.MODE_PRIVATE);
	}

	/** A saved login with the given bed, as LoginActivity leaves it. */
	protected static void loggedIn(String designation) {
		prefs().edit().putBoolean("isLogin", true).putString("designation", designation).commit();
	}

	/** Starts the launcher activity that the manifest names, as the launcher would. */
	protected static Activity launch() throws Exception {
		Application app = app();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(intent);
	}

	protected static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	protected static MainActivity launchMain() throws Exception {
		return (MainActivity) launch();
	}

	/** Settings > Select device: the list screen opened, its first row picked and its result handed back. */
	protected static Intent pickFirstDevice(MainActivity main, Class<? extends Activity> screen) {
		touch(main.findViewById(R.id.btnSelectDevice), MotionEvent.ACTION_UP);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity list = Robolectric.buildActivity(screen, intent).setup().get();
		shadowOf((ListView) list.findViewById(R.id.devicefound)).performItemClick(0);
		shadowOf(main).receiveResult(intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		return intent;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, its clock going on with the real one, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
			idleFor(20);
		}
	}

	protected static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
		idle();
	}

	/** A tap as the touch listeners see it: down, then up. */
	protected static void press(View view) {
		touch(view, MotionEvent.ACTION_DOWN);
		touch(view, MotionEvent.ACTION_UP);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Every text on the screen, hints for empty fields. */
	protected static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && view.isShown())
				texts.add(text.toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts;
	}
}
