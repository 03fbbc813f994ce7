/*
 * Checks MainActivity's tab screens, the redirect to login, and what comes back on the next start.
 */
package com.melderel.tempur_au;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.melderel.tempur_au.activity.LoginActivity;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.util.App;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

	@Test
	public void tabsShowOneScreenEachAndAddButtonsReachSettingsScreens() throws Exception {
		loggedIn("B1");
		MainActivity main = launchMain();
		ViewGroup container = (ViewGroup) main.findViewById(R.id.fragment_container);
		assertNotNull(main.findViewById(R.id.pull_refresh_scrollview));
		// Each tab is paired with a view found only on its screen. The container holds exactly one
		// child after each switch.
		int[][] tabs = { { R.id.tabAlarm, R.id.alarmList }, { R.id.tabRemote, R.id.btnHeadUpE },
				{ R.id.tabSleep, R.id.timeBar }, { R.id.tabSettings, R.id.selectBed },
				{ R.id.tabSupport, R.id.btnSubmit }, { R.id.tabWeather, R.id.labelDay1Temp } };
		for (int[] tab : tabs) {
			click(main, tab[0]);
			assertNotNull(main.findViewById(tab[1]));
			assertEquals(1, container.getChildCount());
		}
		click(main, R.id.tabAlarm);
		click(main, R.id.btnAddAlarm);
		assertNotNull(main.findViewById(R.id.btnSave));
		// -1 marks that a new alarm is being edited.
		assertEquals(-1, ((App) app()).getCurAlarmId());
		click(main, R.id.tabWeather);
		// The add-location button reacts to a touch up, not a click.
		touch(main.findViewById(R.id.btnAddLoc), MotionEvent.ACTION_UP);
		assertNotNull(main.findViewById(R.id.savedList));
	}

	@Test
	public void withoutLoginTheLoginScreenOpens() throws Exception {
		// Without a saved login, the main screen finishes and opens the login screen.
		Activity main = launch();
		assertTrue(main.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lastScreenAndChosenBedComeBackOnNextStart() throws Exception {
		loggedIn("B1");
		// select_bed takes precedence over the logged-in designation B1.
		prefs().edit().putString("select_bed", "D1").commit();
		MainActivity main = launchMain();
		assertEquals("D1", ((App) app()).getDesignation());
		click(main, R.id.tabSleep);
		// Finishing and relaunching reopens the last tab, here sleep, which is also saved as the
		// view selection.
		main.finish();
		idle();
		assertNotNull(launchMain().findViewById(R.id.volumeBar));
		assertEquals("sleep", ((App) app()).getViewSelection());
	}
}
