/*
 * Polls the playback service about ten times a second on a background thread and shows position
 * and duration on a seek bar and two MM:SS labels on the UI thread. When it starts and when it
 * ends, it asks SoundControlers and PoiViewFragment to refresh the play buttons and the status
 * text, so both must be ready before execute is called. The loop ends once the service reports it
 * is not playing, or when stopRunning clears the flag.
 */
package net.jalsavo.jitt.fragments.poiviewfragment;

import android.os.AsyncTask;
import android.os.RemoteException;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

import pt.jalsavo.jitt.IJittPlaybackService;
import pt.jalsavo.jitt.utils.MyLog;

/**
 * <code>AsyncTaskSoundControlers</code> is used to update the ui view, that is,
 * the media and seeker controllers, more specifically the currentDuration/
 * totalDuration text view and the seeker progress bar.
 * 
 */

public class AsyncTaskSoundControlers extends
		AsyncTask<ArrayList<Integer>, ArrayList<Integer>, ArrayList<Integer>> {

	private final static String TAG = "AsyncTaskSound";
	IJittPlaybackService tourService;
	TextView tvCurrentDuration;
	TextView tvTotalDuration;
	SeekBar audioProgressBar;
	PoiViewFragment poiViewFragment;
	SoundControlers soundControlers;
	/**
	 * Set once the position equals a nonzero duration, so that onPostExecute rewinds the bar to 0
	 * after a track finishes.
	 */
	boolean endSound;
	/**
	 * Loop flag; onPreExecute sets it to true, so a stopRunning call made before execute has no
	 * effect.
	 */
	boolean running;

	public AsyncTaskSoundControlers(IJittPlaybackService tourService,
			SeekBar audioProgressBar, TextView tvTotalDuration,
			TextView tvCurrentDuration, SoundControlers soundControlers,
			PoiViewFragment poiViewFragment) {
		super();
		this.tourService = tourService;
		this.audioProgressBar = audioProgressBar;
		this.tvTotalDuration = tvTotalDuration;
		this.tvCurrentDuration = tvCurrentDuration;
		this.soundControlers = soundControlers;
		this.poiViewFragment = poiViewFragment;

	}

	@Override
	protected void onPreExecute() {
		MyLog.i(TAG, "onPreExecute");
		running = true;
		soundControlers.updatePlayControlsStatus();
		poiViewFragment.updateTopStatusMessage();

	}

	@Override
	protected ArrayList<Integer> doInBackground(ArrayList<Integer>... params) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		try {
			while (running) {
				Thread.sleep(100);
				int totalDuration = (int) tourService.getDuration();
				int currentPosition = (int) tourService
						.getCurrentPosition();
				// A fresh list is built on each pass, so the list already handed to
				// publishProgress is never changed while the UI thread reads it.
				result = new ArrayList<Integer>();
				result.add(currentPosition);
				result.add(totalDuration);
				publishProgress(result);
				// The nonzero check keeps a player that reports 0 for both values from counting as
				// finished.
				if (totalDuration == currentPosition && currentPosition != 0) {
					endSound = true;
				}
				if (!tourService.isPlaying()) {
					if (endSound) {
					}
					running = false;
				}
			}

		} catch (RemoteException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// On a RemoteException or an interruption the loop ends early, and the last pair read is
		// returned, or an empty list if none was read.
		return result;

	}

	@Override
	protected void onProgressUpdate(ArrayList<Integer>... progress) {
		// Index 0 holds the position and index 1 the duration, in the order doInBackground adds
		// them.
		ArrayList<Integer> values = progress[0];
		int currentDuration = values.get(0);
		int totalDuration = values.get(1);
		// The max is set before the progress, so the progress is not clamped to an older, smaller
		// max.
		audioProgressBar.setMax(totalDuration);
		audioProgressBar.setProgress(currentDuration);
		tvTotalDuration.setText(String.valueOf(secondsToMMSS(totalDuration)));
		tvCurrentDuration
				.setText(String.valueOf(secondsToMMSS(currentDuration)));

	}

	@Override
	protected void onCancelled(ArrayList<Integer> result) {
		super.onCancelled(result);
		audioProgressBar.setProgress(0);

	}

	@Override
	protected void onPostExecute(ArrayList<Integer> result) {
		MyLog.i(TAG, "onPostExecute");
		try {
			if (endSound) {
				audioProgressBar.setProgress(0);
			}
			soundControlers.updatePlayControlsStatus();
			poiViewFragment.updateTopStatusMessage();

			// If the audio file is gone, the controls are blocked and the "available soon" layout
			// is shown.
			if (!soundControlers.isSoundAvailable()) {
				soundControlers.setBlockControllers();
			}
		} catch (Exception e) {

		}

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	public void stopRunning() {
		running = false;

	}

	/**
	 * Only the part below an hour is shown: 125 gives minutes 2 and seconds 5, so "02:05".
	 */
	private String secondsToMMSS(int secs) {
		int hours = secs / 3600, remainder = secs % 3600, minutes = remainder / 60, seconds = remainder % 60;
		return ((minutes < 10 ? "0" : "") + minutes + ":"
				+ (seconds < 10 ? "0" : "") + seconds);

	}

}
