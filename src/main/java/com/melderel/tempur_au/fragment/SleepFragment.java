/*
 * Plays a looping sleep sound chosen from a fixed list of five bundled raw tracks, with a sleep
 * timer and volume taken from the App object. Buttons toggle playback and step through the list,
 * wrapping at both ends. Starting playback posts a delayed stop on a Handler, and every stop path
 * cancels that pending stop. The seek bars update App live as they move and write to preferences
 * only when a drag ends. onResume re-syncs the bars, play background and title from App and the
 * player state.
 */
package com.melderel.tempur_au.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.melderel.tempur_au.R;
import com.melderel.tempur_au.activity.MainActivity;
import com.melderel.tempur_au.model.Melody;
import com.melderel.tempur_au.util.App;
import com.melderel.tempur_au.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class SleepFragment extends Fragment {

	public static final String TAG = SleepFragment.class.getSimpleName();
	private SeekBar timeBar; // 时间进度条
	private SeekBar volumeBar; // 音量进度条
	private Button btnPlay;
	private ImageButton btnPre;
	private ImageButton btnNext;
	private MediaPlayer mPlayer;
	private LinearLayout linearLayoutPlay;
	/**
	 * Index into mItems; starts at 0 and the prev and next buttons keep it within 0 to size-1.
	 */
	private int mIndex;
	private List<Melody> mItems;
	private MainActivity mainActivity;
	App globalVariables;
	private Handler delayHandler = new Handler();
	/**
	 * Runs when the sleep timer expires; it stops only if a player exists and is still playing.
	 */
	private final Runnable delayStop = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null && mPlayer.isPlaying()) {
				stopPlayer();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sleep, container, false);
		timeBar = (SeekBar) view.findViewById(R.id.timeBar);
		volumeBar = (SeekBar) view.findViewById(R.id.volumeBar);
		btnPlay = (Button) view.findViewById(R.id.btnPlay);
		btnPre = (ImageButton) view.findViewById(R.id.btnPre);
		btnNext = (ImageButton) view.findViewById(R.id.btnNext);
		linearLayoutPlay = (LinearLayout) view
				.findViewById(R.id.linearLayoutPlay);

		globalVariables = (App) getActivity().getApplication();
		// Duration is in minutes, in steps of 30 shown as progress steps of 10. For example, 90
		// gives (90/30 - 1) * 10 = 20. Volume 0.7 gives progress 7.
		timeBar.setProgress((globalVariables.getDuration() / 30 - 1) * 10);
		volumeBar.setProgress((int) (globalVariables.getVolume() * 10));
		mItems = new ArrayList<Melody>();
		mItems.add(new Melody(R.raw.rolling_thunder, "Rolling Thunder"));
		mItems.add(new Melody(R.raw.birds_forrest, "Birds in a Forest"));
		mItems.add(new Melody(R.raw.ocean_sea_beach_ambience_with_seaguls, "Seagul Ambience"));
		mItems.add(new Melody(R.raw.rain, "Rain"));
		mItems.add(new Melody(R.raw.white_noise, "White Noise"));

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mainActivity = (MainActivity) getActivity();

		SeekBarChangeListener seekBarChangeListener = new SeekBarChangeListener();
		timeBar.setOnSeekBarChangeListener(seekBarChangeListener);
		volumeBar.setOnSeekBarChangeListener(seekBarChangeListener);
		btnPlay.setOnClickListener(clickListener);
		btnPre.setOnClickListener(clickListener);
		btnNext.setOnClickListener(clickListener);

	}

	/**
	 * Requires mPlayer to be non-null. Setting mPlayer to null after release is what the play and
	 * navigation handlers test to decide whether to start a fresh player.
	 */
	public void stopPlayer() {
		delayHandler.removeCallbacks(delayStop);
		mPlayer.stop();
		mPlayer.reset();
		mPlayer.release();
		mPlayer = null;
		linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
	}

	/**
	 * A new MediaPlayer is created for each start, so the caller must have released any previous
	 * one. The track loops, so only the timer ends playback. For example, a 90-minute duration
	 * posts the stop after 90*60*1000 = 5,400,000 ms.
	 */
	public void startPlayer() {
		btnPlay.setText(mItems.get(mIndex).getName());
		mPlayer = MediaPlayer.create(mainActivity, mItems.get(mIndex)
				.getId());
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setLooping(true);
		mPlayer.start();
		mPlayer.setVolume(globalVariables.getVolume(),
				globalVariables.getVolume());
		linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);

		// Stop playback once the selected sleep duration (minutes) has passed; one stop is pending
		// at a time.
		delayHandler.removeCallbacks(delayStop);
		delayHandler.postDelayed(delayStop, globalVariables.getDuration() * 60 * 1000);

	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnPlay:
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						stopPlayer();
					} else {
						startPlayer();
					}
				} else {
					startPlayer();
				}
				break;
			case R.id.btnPre:
				// The index moves down and wraps from 0 to the last track. A playing sound is
				// restarted on the new track, no player starts a new one, and a player that exists
				// but is not playing only changes the index.
				mIndex = mIndex - 1;
				if (mIndex < 0) {
					mIndex = mItems.size() - 1;
				}
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						stopPlayer();
						startPlayer();
					}
				} else {
					startPlayer();
				}
				break;
			case R.id.btnNext:
				mIndex = mIndex + 1;
				if (mIndex >= mItems.size()) {
					mIndex = 0;
				}
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						stopPlayer();
						startPlayer();
					}
				} else {
					startPlayer();
				}
				break;
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		timeBar.setProgress((globalVariables.getDuration() / 30 - 1) * 10);
		volumeBar.setProgress((int) (globalVariables.getVolume() * 10));

		if (mPlayer != null) {
			if (mPlayer.isPlaying()) {
				linearLayoutPlay.setBackgroundResource(R.drawable.btn_stop);
			} else {
				linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
			}
		} else {
			linearLayoutPlay.setBackgroundResource(R.drawable.btn_play);
		}
		btnPlay.setText(mItems.get(mIndex).getName());
	}
	
	@Override
	public void onDestroy() {
		// release() frees the native player. The pending timer is removed first so it cannot fire
		// against a destroyed fragment.
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		delayHandler.removeCallbacks(delayStop);
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
	}
	

	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			switch (seekBar.getId()) {
			case R.id.timeBar:
				int duration;
				// Snaps the free progress value to the nearest step and its duration. For example,
				// 17 falls in 15 to 24, so the bar is set to 20 and the duration to 90.
				// setProgress re-enters this method with the snapped value, which maps to the same
				// step, so the repetition ends there.
				if (progress >= 0 && progress < 5) {
					duration = 30;
					timeBar.setProgress(0);
				} else if (progress >= 5 && progress < 15) {
					duration = 60;
					timeBar.setProgress(10);
				} else if (progress >= 15 && progress < 25) {
					duration = 90;
					timeBar.setProgress(20);
				} else {
					duration = 120;
					timeBar.setProgress(30);
				}
				globalVariables.setDuration(duration);
				break;
			case R.id.volumeBar:
				// Progress is tenths of full volume, for example 7 giving 0.7. It is applied at
				// once only while a track is playing; otherwise it is used at the next start.
				globalVariables.setVolume((float) (progress / 10.0));
				if (mPlayer != null) {
					if (mPlayer.isPlaying()) {
						mPlayer.setVolume(globalVariables.getVolume(),
								globalVariables.getVolume());
					}
				}
				break;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Values are persisted only when a drag ends. Changes made by setProgress in onResume
			// or onCreateView update App but are not written here.
			SharedPreferences pres = mainActivity.getSharedPreferences(
					Constants.CONFIG_FILE_NAME, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = pres.edit();
			switch (seekBar.getId()) {
			case R.id.timeBar:
				editor.putInt(Constants.CUR_DURATION,
						globalVariables.getDuration());
				break;
			case R.id.volumeBar:
				editor.putFloat(Constants.CUR_VOLUME,
						globalVariables.getVolume());
				break;
			}
			editor.commit();
		}

	}

}
