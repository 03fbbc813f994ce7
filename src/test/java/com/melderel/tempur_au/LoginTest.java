/*
 * Checks LoginActivity against the HTTP server that startServer runs from stubs/data.json. Each
 * attempt types a serial and gives the login button an ACTION_UP touch. It ends with the screen
 * finishing and the designation saved, or with a toast.
 */
package com.melderel.tempur_au;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.melderel.tempur_au.activity.LoginActivity;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.App;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

	private Activity login(String serial) throws Exception {
		Activity login = start(new Intent(app(), LoginActivity.class));
		((EditText) login.findViewById(R.id.edit_serialnum)).setText(serial);
		// Clears the last toast so waitForToast matches only this attempt's toast.
		ShadowToast.reset();
		touch(login.findViewById(R.id.btnLogin), MotionEvent.ACTION_UP);
		return login;
	}

	private void waitForToast(int resId) throws Exception {
		waitFor(() -> app().getString(resId).equals(ShadowToast.getTextOfLatestToast()));
	}

	@After
	public void tearDown() {
		// The server is static and reused by startServer; stopping it after each test makes the
		// next one start afresh.
		stopServer();
	}

	@Test
	public void knownSerialSavesDesignationAndOpensMainScreen() throws Exception {
		startServer();
		Activity login = login("1003");
		waitFor(login::isFinishing);
		assertTrue(prefs().getBoolean("isLogin", false));
		assertEquals("C1", prefs().getString("designation", null));
		assertEquals("C1", ((App) app()).getDesignation());
		assertEquals(MainActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shortUnknownAndUnreachableAreRefused() throws Exception {
		startServer();
		// Too short, not listed, not all digits and too long are each refused as invalid.
		login("123");
		waitForToast(R.string.invalid_serial_num);
		login("4242");
		waitForToast(R.string.invalid_serial_num);
		login("12a4");
		waitForToast(R.string.invalid_serial_num);
		Activity login = login("31415926535");
		waitForToast(R.string.invalid_serial_num);
		// With the server stopped, a listed serial fails as a network error, and nothing is saved.
		stopServer();
		login("1001");
		waitForToast(R.string.network_failure);
		assertTrue(!login.isFinishing() && !prefs().getBoolean("isLogin", false));
	}
}
