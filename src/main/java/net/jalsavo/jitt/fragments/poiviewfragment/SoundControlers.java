/*
 * Connects the play, previous and next buttons, the seek bar and the duration labels in a sliding
 * view to a remote playback service for one asset. initControllers must run first. It looks up the
 * views and builds the path of the asset's audio file. It then either starts an
 * AsyncTaskSoundControlers to follow a track that is already playing, or asks the service to
 * prepare this asset. Button images and clickability follow playback through
 * updateButtonPlayPause, which the task also calls when it starts and when it ends. Previous and
 * next clicks move along a planned tour, while moving a finger on those buttons seeks by three.
 */
package net.jalsavo.jitt.fragments.poiviewfragment;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.jalsavo.jitt.R;
import net.jalsavo.jitt.callbacks.OnPOIViewListener;

import pt.jalsavo.jitt.IJittPlaybackService;
import pt.jalsavo.jitt.JittApplication;
import pt.jalsavo.jitt.geotools.Asset;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;

public class SoundControlers {

	private static final String TAG = "SoundControlers";

	Tour tour;
	ImageView btnPlayPause;
	ImageView btnPrev;
	ImageView btnNext;
	Asset asset;
	/**
	 * Holds the latest progress task; a new one is made on each play, and each ends by itself once
	 * the service stops playing.
	 */
	AsyncTaskSoundControlers asyncTaskSoundControlers;
	SeekBar audioProgressBar;
	IJittPlaybackService tourService;
	/**
	 * Path of this asset's audio file; it stays null until init, so isSoundAvailable and
	 * updatePlayControlsStatus need init to have run.
	 */
	File soundAvailable;
	JittApplication jittApplication;
	TextView topMessage;
	OnPOIViewListener mCallBack;
	PoiViewFragment poiViewFragment;
	TextView tvTotalDuration;
	TextView tvCurrentDuration;
	View slidingView;

	public SoundControlers(JittApplication jittApplication, Tour tour,
			IJittPlaybackService tourService, Asset asset,
			PoiViewFragment poiViewFragment, OnPOIViewListener mCallBack,
			View slidingView) {

		this.tour = tour;
		this.tourService = tourService;
		this.jittApplication = jittApplication;
		this.asset = asset;
		this.slidingView = slidingView;
		this.poiViewFragment = poiViewFragment;
		this.mCallBack = mCallBack;
	}

	public void onPlayPause() {
		onPlayPauseClick();

	}

	public void updatePlayControlsStatus() {
		updateButtonPlayPause();
	}

	public void initControllers() {
		init();

	}

	public void setBlockControllers() {
		blockContrlollers();
	}

	/**
	 * The file is checked on each call, so a file removed after init is noticed.
	 */
	public boolean isSoundAvailable() {
		return soundAvailable.exists();
	}

	private void init() {
		audioProgressBar = (SeekBar) slidingView
				.findViewById(R.id.progressbar_playstatus);
		tvTotalDuration = (TextView) slidingView.findViewById(R.id.total_mins);
		tvCurrentDuration = (TextView) slidingView
				.findViewById(R.id.played_mins);
		btnPlayPause = (ImageView) slidingView.findViewById(R.id.btn_play);
		btnPrev = (ImageView) slidingView.findViewById(R.id.btn_previous);
		btnNext = (ImageView) slidingView.findViewById(R.id.btn_next);
		topMessage = (TextView) slidingView
				.findViewById(R.id.text_view_map_bottom_message);

		// For example, asset id 42 gives the mounted directory followed by "/audio/42.m4a".
		soundAvailable = new File(jittApplication.getMountedDirpath()
				+ "/audio/" + asset.getId() + ".m4a");

		try {
			// If the file is missing but the service is playing, the controls are shown active.
			// Otherwise the "available soon" layout appears and play is disabled, and
			// previous/next stay usable only on a planned tour.
			if (!soundAvailable.exists()) {
				if ((tourService != null && tourService.isPlaying())) {
					btnPlayPause.setImageResource(R.drawable.sound_pause_on);
					btnPrev.setImageResource(R.drawable.sound_rw_on);
					btnNext.setImageResource(R.drawable.sound_ff_on);
					btnPrev.setClickable(true);
					btnNext.setClickable(true);
				} else {
					((RelativeLayout) slidingView
							.findViewById(R.id.relative_layout_available_soon))
							.setVisibility(View.VISIBLE);
					if (tour.isPlannedTour()) {
						btnPrev.setImageResource(R.drawable.sound_rw_on);
						btnNext.setImageResource(R.drawable.sound_ff_on);
						btnPrev.setClickable(true);
						btnNext.setClickable(true);
						btnPlayPause.setEnabled(false);
					} else {
						btnPrev.setImageResource(R.drawable.sound_rw_off);
						btnNext.setImageResource(R.drawable.sound_ff_off);
						btnPrev.setClickable(false);
						btnNext.setClickable(false);
						btnPlayPause.setEnabled(false);
					}

				}
			}

			// This runs even when the file is missing; without a bound service there is nothing to show.
			if (tourService != null && tourService.isPlaying()) {
				audioProgressBar = (SeekBar) slidingView
						.findViewById(R.id.progressbar_playstatus);

				audioProgressBar.setProgress((int) tourService
						.getCurrentPosition());
				asyncTaskSoundControlers = new AsyncTaskSoundControlers(
						tourService, audioProgressBar, tvTotalDuration,
						tvCurrentDuration, this, poiViewFragment);
				asyncTaskSoundControlers
						.execute(new ArrayList[0]);
			} else if (tourService != null) {
				// When nothing is playing, the bar is zeroed and this asset is prepared, so a
				// later play click starts it.
				audioProgressBar.setMax(0);
				audioProgressBar.setProgress(0);

				tourService.prepareMediaPlayer((int) asset.getId());
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Buttons are refreshed after the service branch, so they reflect any playback that is
		// already running.
		updatePlayControlsStatus();

		btnPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PreviousPoi();
			}
		});

		btnPrev.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				previous(v, event);
				// Returning false lets the click listener still receive the tap after any seek.
				return false;
			}
		});

		btnPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Play toggles only when the purchase list lacks "<package>.all"; otherwise the
				// purchase fragment opens with that SKU under the key "skuToPurchase".
				if (!jittApplication.getSkuToPurchaseList().contains(
						poiViewFragment.getActivity().getPackageName()
								+ ".all")) {
					if (jittApplication != null) {
						onPlayPauseClick();
					}
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("skuToPurchase", poiViewFragment
							.getActivity().getPackageName() + ".all");
					mCallBack.setAppPurchaseFragment(bundle);

				}

			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextPoi();
			}
		});

		btnNext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				next(v, event);
				return false;
			}
		});

		audioProgressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// The last progress is kept in value; the label follows every change, but the
					// service seeks only when the touch is released.
					TextView played = (TextView) slidingView
							.findViewById(R.id.played_mins);
					int value = 0;

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						played.setText(String
								.valueOf(secondsToMMSS(this.value)));
						try {
							// Progress is scaled by 1000 before seeking, the same factor that next
							// and previous use.
							tourService.setCurrentPosition(value * 1000);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						this.value = progress;
						played.setText(String
								.valueOf(secondsToMMSS(this.value)));
					}
				});

	}

	private void onPlayPauseClick() {
		try {

			// Play is requested before the new task starts, because the task's loop ends at the
			// first poll that finds the service not playing.
			if (!tourService.isPlaying()) {
				asyncTaskSoundControlers = new AsyncTaskSoundControlers(
						tourService, audioProgressBar,

						tvTotalDuration, tvCurrentDuration, this,
						poiViewFragment);

				tourService.play((int) asset.getId());
				asyncTaskSoundControlers
						.execute(new ArrayList[0]);

			} else if (tourService.isPlaying()) {
				// If another asset is playing, it is stopped and this one is prepared instead of
				// pausing. The running task then ends at its next poll, and its onPostExecute
				// refreshes the buttons.
				if (tourService.getCurrentPlayingId() != asset.getId()) {
					tourService.stop();
					tourService.prepareMediaPlayer((int) asset.getId());

				} else {
					// Pausing likewise ends the task's loop at its next poll.
					tourService.pause();
				}
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Acts only on planned tours. If the heading POI is this asset, the service steps back and the
	 * heading POI is read again. The fragment then switches to that POI when a heading POI exists.
	 */
	private void PreviousPoi() {
		if (tour.isPlannedTour()) {
			try {
				Visitable poi = tour.getHeadingPoi();
				if (poi != null && poi.getId() == asset.getId()) {
					tourService.previous();
					poi = tour.getHeadingPoi();
				}
				if (tour.getHeadingPoi() != null) {
					mCallBack.setPoiVIewTourFragment(poi);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Mirrors PreviousPoi but steps the service forward.
	 */
	private void nextPoi() {
		if (tour.isPlannedTour()) {
			try {
				Visitable poi = tour.getHeadingPoi();
				if (poi != null && poi.getId() == asset.getId()) {
					tourService.next();
					poi = tour.getHeadingPoi();
				}
				if (tour.getHeadingPoi() != null) {
					mCallBack.setPoiVIewTourFragment(poi);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Acts only on ACTION_MOVE, so each move event during a press seeks again. With position 10
	 * and duration 60, 13 <= 60, so it seeks to 13000. With position 59, 62 > 60, so the current
	 * position times 1000 is set again and playback does not jump.
	 */
	private void next(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int seekForwardTime = 3;
			double currentPos = 0;
			try {
				currentPos = tourService.getCurrentPosition();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			try {
				if (currentPos + seekForwardTime <= tourService
						.getDuration()) {
					int value = (int) (currentPos + seekForwardTime);
					tourService.setCurrentPosition(value * 1000);

				} else {
					tourService.setCurrentPosition((int) (tourService
							.getCurrentPosition() * 1000));
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * With position 5 it seeks to 2000. With position 2, 2 - 3 = -1 is below 0, so the current
	 * position is set again instead.
	 */
	private void previous(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int seekBackwardTime = 3;// 3 seconds
			int currentPos = 0;
			try {
				currentPos = (int) tourService.getCurrentPosition();
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
			if (currentPos - seekBackwardTime >= 0) {
				int value = currentPos - seekBackwardTime;
				try {
					tourService.setCurrentPosition(value * 1000);
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			} else {
				try {
					tourService.setCurrentPosition((int) (tourService
							.getCurrentPosition() * 1000));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Does nothing when the audio file is missing, which keeps the blocked look set by init or
	 * blockContrlollers; a null service also leaves the buttons unchanged.
	 */
	private void updateButtonPlayPause() {
		if (soundAvailable.exists()) {
			try {
				if ((tourService != null && tourService.isPlaying())) {
					btnPlayPause.setImageResource(R.drawable.sound_pause_on);
					btnPrev.setImageResource(R.drawable.sound_rw_on);
					btnNext.setImageResource(R.drawable.sound_ff_on);
					btnPrev.setClickable(true);
					btnNext.setClickable(true);
				} else if (tourService != null && !tourService.isPlaying()) {
					btnPlayPause.setImageResource(R.drawable.sound_play_on);
					btnPrev.setImageResource(R.drawable.sound_rw_off);
					btnNext.setImageResource(R.drawable.sound_ff_off);
					btnPrev.setClickable(false);
					btnNext.setClickable(false);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Restores the idle button look and sets both labels to "00:00".
	 */
	private void reset() {
		btnPlayPause.setImageResource(R.drawable.sound_play_on);
		btnPrev.setImageResource(R.drawable.sound_rw_off);
		btnNext.setImageResource(R.drawable.sound_ff_off);
		btnPrev.setClickable(false);
		btnNext.setClickable(false);
		tvTotalDuration.setText(String.valueOf(secondsToMMSS(0)));
		tvCurrentDuration.setText(String.valueOf(secondsToMMSS(0)));

	}

	/**
	 * Gives the same blocked state as init's missing-file branch when nothing is playing, and also
	 * sets the play image.
	 */
	private void blockContrlollers() {
		RelativeLayout rlSoundAvailable = (RelativeLayout) slidingView
				.findViewById(R.id.relative_layout_available_soon);
		rlSoundAvailable.setVisibility(View.VISIBLE);
		if (tour.isPlannedTour()) {
			btnPrev.setImageResource(R.drawable.sound_rw_on);
			btnNext.setImageResource(R.drawable.sound_ff_on);
			btnPlayPause.setImageResource(R.drawable.sound_play_on);
			btnPrev.setClickable(true);
			btnNext.setClickable(true);
			btnPlayPause.setEnabled(false);
		} else {
			btnPrev.setImageResource(R.drawable.sound_rw_off);
			btnNext.setImageResource(R.drawable.sound_ff_off);
			btnPlayPause.setImageResource(R.drawable.sound_play_on);
			btnPrev.setClickable(false);
			btnNext.setClickable(false);
			btnPlayPause.setEnabled(false);
		}

	}

	/**
	 * Same formatting as in the task: 59 gives minutes 0 and seconds 59, so "00:59".
	 */
	private String secondsToMMSS(int secs) {
		int hours = secs / 3600, remainder = secs % 3600, minutes = remainder / 60, seconds = remainder % 60;
		return ((minutes < 10 ? "0" : "") + minutes + ":"
				+ (seconds < 10 ? "0" : "") + seconds);

	}

}
