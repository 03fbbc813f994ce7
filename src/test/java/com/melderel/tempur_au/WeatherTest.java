/*
 * Robolectric tests of the weather tab, mostly against the stub server that startServer brings up.
 * They cover the current location's weather and forecast, swiping to a saved city, and searching,
 * adding and removing places. They also cover the Fahrenheit setting, the weather-code-to-icon
 * table and how a swipe moves the current key through the saved cities. open logs in as E1, stores
 * the saved places as JSON, sets a fresh GPS fix near Sydney and launches MainActivity. App fields
 * and preferences both hold the key, the places and the units, and tests reset App values and
 * launch again to show that preferences win.
 */
package com.melderel.tempur_au;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.fragment.WeatherFragment;
import com.melderel.tempur_au.model.LocationCondition;
import com.melderel.tempur_au.util.App;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class WeatherTest extends AppTestBase {
	/**
	 * JSON for one LocationCondition each, in the form kept under selected_locations and parsed
	 * with Gson below.
	 */
	static final String MELB = "{\"id\":2158177,\"name\":\"Melbourne\"}", PERTH = "{\"id\":2063523,\"name\":\"Perth\"}";

	static String t(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Logged in, the device near Sydney, saved places locs; the weather screen after the refresh delay. */
	static MainActivity open(String locs) throws Exception {
		loggedIn("E1");
		prefs().edit().putString("selected_locations", locs).commit();
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(-33.9);
		l.setLongitude(151.2);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
		MainActivity a = launchMain();
		idleFor(600);
		return a;
	}

	@Test
	public void weatherOfLocationThenFlingToSavedCity() throws Exception {
		startServer();
		MainActivity a = open("[" + MELB + "]");
		waitFor(() -> "Sydney".equals(t(a, R.id.labelLocationName)) && !t(a, R.id.labelDay5TempLow).isEmpty());
		assertEquals("Today, " + new SimpleDateFormat("MMM d").format(new Date()), t(a, R.id.labelDate));
		assertEquals(View.VISIBLE, a.findViewById(R.id.icLoc).getVisibility());
		// Either icon is allowed because the stub marks current weather day or night from the
		// solar hour at the city's longitude.
		assertTrue(Arrays.asList(R.drawable.sunny, R.drawable.sunny_night).contains(icon(a, R.id.icDay1)));
		assertEquals("25°", t(a, R.id.labelDay1Temp));
		assertEquals("Sunny", t(a, R.id.labelDay1Weather));
		assertEquals(R.drawable.cloudy2, icon(a, R.id.icDay2));
		assertEquals(R.drawable.tstorm1, icon(a, R.id.icDay4));
		// noon is midday UTC today in epoch seconds, as the stub computes it: now 100000 gives
		// 100000 - 13600 + 43200 = 129600. The label for day i+2 shows the weekday of noon plus
		// i+1 days.
		long now = System.currentTimeMillis() / 1000, noon = now - now % 86400 + 43200;
		List<String> want = new ArrayList<>(), got = new ArrayList<>();
		// High and low pairs for days 2 to 5, in Celsius as the stub sends them.
		String[] temps = "25 18 22 17 25 19 26 18".split(" ");
		for (int i = 0; i < 4; i++) {
			want.add(new SimpleDateFormat("EEE").format(new Date((noon + (i + 1) * 86400) * 1000)));
			want.add(temps[2 * i] + "°");
			want.add(temps[2 * i + 1] + "°");
			// Label ids are looked up by name, from labelDay2Date up to labelDay5TempLow, in the
			// order date, high, low to match want.
			for (String k : new String[] { "Date", "TempHigh", "TempLow" })
				got.add(t(a, a.getResources().getIdentifier("labelDay" + (i + 2) + k, "id", a.getPackageName())));
		}
		assertEquals(want, got);

		View sv = ((PullToRefreshScrollView) a.findViewById(R.id.pull_refresh_scrollview)).getRefreshableView();
		long t0 = SystemClock.uptimeMillis();
		// Down at x 400, moves to 300 and 200, and up at 100 over 30 ms: a leftward swipe, which
		// brings up the first saved city.
		for (int i = 0; i < 4; i++)
			sv.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + i * 10,
					i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE,
					400 - i * 100, 300, 0));
		idleFor(600);
		waitFor(() -> "Melbourne".equals(t(a, R.id.labelLocationName)));
		// icLoc is visible for the GPS place and invisible for a saved city.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.icLoc).getVisibility());
		assertEquals("16°", t(a, R.id.labelDay1Temp));
		assertEquals("Clouds", t(a, R.id.labelDay1Weather));
	}

	@Test
	public void flingWhileLoadingLoadsTheNewPlace() throws Exception {
		startServer();
		MainActivity a = open("[" + MELB + "]");
		WeatherFragment f = (WeatherFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// A refresh is started and, while its answers are still pending, a leftward swipe follows;
		// the place named at the end must be the new one, Melbourne.
		f.startRefresh();
		Thread.sleep(500); // its answers wait on the main thread
		f.doResult(WeatherFragment.LEFT);
		waitFor(() -> "Melbourne".equals(t(a, R.id.labelLocationName)));
	}

	@Test
	public void placesFoundAddedRemovedAndUnitsKeptForNextStart() throws Exception {
		startServer();
		MainActivity a = open("[]");
		touch(a.findViewById(R.id.btnAddLoc), MotionEvent.ACTION_UP);
		ListView found = (ListView) a.findViewById(R.id.foundList), saved = (ListView) a.findViewById(R.id.savedList);
		// melb matches by part of the name, PERTH ignores case, and Atlantis finds nothing, so its
		// list must be empty and no item is clicked.
		for (String[] q : new String[][] { { "melb", "Melbourne" }, { "PERTH", "Perth" }, { "Atlantis", null } }) {
			((EditText) a.findViewById(R.id.editCity)).setText(q[0]);
			click(a, R.id.btnSearch);
			waitFor(() -> q[1] == null ? found.getCount() == 0
					: found.getCount() == 1 && q[1].equals(found.getItemAtPosition(0).toString()));
			for (int i = 0; q[1] != null && i < 2; i++) // twice: added once
				shadowOf(found).performItemClick(0);
		}
		assertEquals(2, saved.getCount());
		click(a, R.id.toggleFahrenheit);
		assertTrue(prefs().getBoolean("isFahrenheit", false));
		App g = (App) app();
		// Key 2 points at the second saved city; removing saved item 0, Melbourne, leaves only
		// Perth and moves the key back to 0, in App and in preferences.
		g.setCurKey(2);
		shadowOf(saved).performItemClick(0);
		assertEquals("[" + PERTH + "]", prefs().getString("selected_locations", null));
		assertEquals(0, g.getCurKey());
		assertEquals(0, prefs().getInt("cur_key", -1));

		// Units and places are cleared in App only; the new launch restores the checked Fahrenheit
		// switch and the one saved place from preferences.
		g.setFahrenheit(false);
		g.setSelectedLocation(new ArrayList<>());
		MainActivity b = launchMain();
		assertTrue(((ToggleButton) b.findViewById(R.id.toggleFahrenheit)).isChecked());
		ListView saved2 = (ListView) b.findViewById(R.id.savedList);
		assertEquals(1, saved2.getCount());
		assertEquals("Perth", saved2.getItemAtPosition(0).toString());
		click(b, R.id.btnBack);
		idleFor(600);
		// After going back, the forecast labels are expected in Fahrenheit.
		waitFor(() -> "76°".equals(t(b, R.id.labelDay1Temp)) && "78°".equals(t(b, R.id.labelDay2TempHigh)));
	}

	@Test
	public void iconRanges() {
		// A fresh fragment that is never attached is enough, since getIconId is called directly.
		WeatherFragment f = new WeatherFragment();
		// Rows are code, day or night suffix and drawable; pairs such as 299/300, 770/771, 804/805
		// and 999/1000 pin where one icon ends and the next begins, and n picks a night drawable
		// only where the row says so.
		Object[][] cases = { { -5, "d", R.drawable.tstorm1 }, { 299, "n", R.drawable.tstorm1_night },
				{ 300, "d", R.drawable.light_rain }, { 499, "d", R.drawable.light_rain },
				{ 500, "n", R.drawable.shower3 }, { 599, "d", R.drawable.shower3 }, { 600, "d", R.drawable.snow4 },
				{ 700, "d", R.drawable.fog }, { 770, "n", R.drawable.fog_night }, { 771, "d", R.drawable.tstorm3 },
				{ 799, "d", R.drawable.tstorm3 }, { 800, "d", R.drawable.sunny }, { 800, "n", R.drawable.sunny_night },
				{ 801, "d", R.drawable.cloudy2 }, { 803, "n", R.drawable.cloudy2_night },
				{ 804, "n", R.drawable.overcast }, { 805, "d", R.drawable.dunno }, { 899, "d", R.drawable.dunno },
				{ 900, "d", R.drawable.tstorm3 }, { 902, "d", R.drawable.tstorm3 }, { 903, "d", R.drawable.snow5 },
				{ 904, "n", R.drawable.sunny }, { 905, "d", R.drawable.tstorm3 }, { 999, "d", R.drawable.tstorm3 },
				{ 1000, "d", R.drawable.dunno } };
		for (Object[] c : cases)
			assertEquals("" + c[0] + c[1], c[2], f.getIconId((Integer) c[0], (String) c[1]));
	}

	@Test
	public void flingCyclesSavedCitiesAndTheLocation() throws Exception {
		// No server here: doResult is called directly on the fragment.
		MainActivity a = open("[]");
		WeatherFragment f = (WeatherFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		App g = (App) app();
		// With no saved cities, swiping either way leaves key 0 and writes no cur_key.
		f.doResult(WeatherFragment.LEFT);
		f.doResult(WeatherFragment.RIGHT);
		assertEquals(0, g.getCurKey());
		assertFalse(prefs().contains("cur_key"));
		g.setSelectedLocation(new ArrayList<>(Arrays.asList(new Gson().fromJson("[" + MELB + "," + PERTH + "]",
				LocationCondition[].class))));
		StringBuilder s = new StringBuilder();
		// With two saved cities, LEFT steps the key to 1 and 2 and wraps to 0, the GPS place;
		// RIGHT then steps 2, 1, 0. Each entry is the key, the city name, the city id and the
		// stored cur_key.
		for (int d : new int[] { 1, 1, 1, 0, 0, 0 }) { // LEFT x3, RIGHT x3
			f.doResult(d);
			s.append(g.getCurKey()).append(g.getCurCityName()).append(g.getCurCityId()).append(prefs().getInt("cur_key", -1))
					.append(' ');
		}
		assertEquals("1Melbourne21581771 2Perth20635232 000 2Perth20635232 1Melbourne21581771 000 ",
				s.toString());
	}
}
