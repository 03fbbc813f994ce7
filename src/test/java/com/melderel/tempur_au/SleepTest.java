/*
 * Robolectric tests of the sleep tab. They cover the duration and volume seek bars and picking a
 * sound with the previous and next buttons. They also cover playback through the MediaPlayer that
 * SleepFragment keeps in its private mPlayer field and the stop when the chosen duration runs out.
 * Duration and volume are saved to preferences for the next launch.
 */
package com.melderel.tempur_au;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.SeekBar;

import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.fragment.SleepFragment;
import com.melderel.tempur_au.util.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

public class SleepTest extends AppTestBase {

	/**
	 * Brackets setProgress with the listener's start and stop tracking calls, as a finger drag
	 * would; durationSnapsToHalfHours sets progress without them and expects nothing saved.
	 */
	private static void drag(SeekBar bar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(bar);
		bar.setProgress(progress);
		listener.onStopTrackingTouch(bar);
	}

	/**
	 * Reads mPlayer by reflection from the fragment in fragment_container, so renaming that field
	 * breaks these tests; it is null once playback has ended.
	 */
	private static MediaPlayer player(MainActivity main) throws Exception {
		Fragment sleep = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		Field field = SleepFragment.class.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(sleep);
	}

	@Test
	public void playChosenSoundAtVolumeUntilDurationEndsAndKeepSettings() throws Exception {
		// Each sound gets three hours of media info under its android.resource URI, because
		// ShadowMediaPlayer needs registered info to play a data source.
		for (int raw : new int[] { R.raw.rolling_thunder, R.raw.birds_forrest,
				R.raw.ocean_sea_beach_ambience_with_seaguls, R.raw.rain, R.raw.white_noise })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.melderel.tempur_au/" + raw),
					new ShadowMediaPlayer.MediaInfo(3 * 3600 * 1000, 0));
		loggedIn("B1");
		MainActivity main = launchMain();
		click(main, R.id.tabSleep);
		// Progress 12 snaps to 10, a 60-minute duration; volume progress 7 is the 0.7 checked
		// below.
		drag((SeekBar) main.findViewById(R.id.timeBar), 12);
		drag((SeekBar) main.findViewById(R.id.volumeBar), 7);
		Button play = (Button) main.findViewById(R.id.btnPlay);
		click(main, R.id.btnPlay);
		click(main, R.id.btnPre);
		click(main, R.id.btnPre);
		assertEquals("Rain", play.getText().toString());
		click(main, R.id.btnNext);
		click(main, R.id.btnNext);
		assertEquals("Rolling Thunder", play.getText().toString());
		MediaPlayer player = player(main);
		assertTrue(player.isPlaying());
		assertEquals(0.7f, shadowOf(player).getLeftVolume(), 0.001f);
		// stopped after 20 min and played again 10 min later: the first play's stop is gone
		idleFor(20 * 60 * 1000);
		click(main, R.id.btnPlay);
		idleFor(10 * 60 * 1000);
		click(main, R.id.btnPlay);
		player = player(main);
		// Still playing 59 minutes after the restart and gone two minutes later, so the 60-minute
		// stop counts from the last play.
		idleFor(59 * 60 * 1000);
		assertTrue(player.isPlaying());
		idleFor(2 * 60 * 1000);
		assertNull(player(main));
		assertEquals(60, prefs().getInt("cur_duration", 0));
		assertEquals(0.7f, prefs().getFloat("cur_volume", 0), 0.001f);
		main.finish();
		idle();
		main = launchMain();
		// The new launch maps the stored 60 minutes back to progress 10 and 0.7 back to 7.
		assertEquals(10, ((SeekBar) main.findViewById(R.id.timeBar)).getProgress());
		assertEquals(7, ((SeekBar) main.findViewById(R.id.volumeBar)).getProgress());
	}

	@Test
	public void durationSnapsToHalfHours() throws Exception {
		loggedIn("B1");
		MainActivity main = launchMain();
		click(main, R.id.tabSleep);
		SeekBar time = (SeekBar) main.findViewById(R.id.timeBar);
		// Each row is set progress, snapped progress and minutes: progress rounds to a multiple of
		// 10 with 5 going up, and minutes are 30 plus three times the snapped value, so 25 gives
		// 30 and 120.
		int[][] cases = { { 4, 0, 30 }, { 5, 10, 60 }, { 14, 10, 60 }, { 15, 20, 90 }, { 24, 20, 90 }, { 25, 30, 120 } };
		for (int[] c : cases) {
			time.setProgress(c[0]);
			assertEquals(c[1], time.getProgress());
			assertEquals(c[2], ((App) app()).getDuration());
		}
		assertFalse(prefs().contains("cur_duration"));
	}
}
