/*
 * Runs an audio tour in the background. It plays one main track per asset on one MediaPlayer and
 * short spoken prompts on a second warnings player, and it reacts to LocationManager proximity
 * alerts for the heading POI and for each geosnippet coordinate. Clients drive it through the AIDL
 * binder and hear back through a RemoteCallbackList. Alerts, timers and playback events are turned
 * into tourHandler messages, which run one at a time on the handler's thread. startTour arms the
 * first POI alert, schedules a timed snippet prompt and registers geosnippet alerts. When main
 * audio completes on a planned tour, next() marks the asset played and advances to the next
 * heading POI, or ends the tour.
 */
package pt.jalsavo.jitt;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.preview.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.BigPictureStyle;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.jalsavo.jitt.activities.MapActivity;
import org.osmdroid.util.BoundingBoxE6;

import pt.jalsavo.jitt.geotools.Asset;
import pt.jalsavo.jitt.geotools.CityObject;
import pt.jalsavo.jitt.geotools.GeoTools;
import pt.jalsavo.jitt.geotools.Snippet;
import pt.jalsavo.jitt.geotools.SnippetObject;
import pt.jalsavo.jitt.geotools.Tour;
import pt.jalsavo.jitt.geotools.Visitable;
import pt.jalsavo.jitt.geotools.VisitablePOI;
import pt.jalsavo.jitt.utils.MyLog;

/**
 * Background service to play audio based on user proximity to POIs
 *
 */
public class JittPlaybackService extends Service implements OnCompletionListener {

    private static final String TAG = "JittPlaybackService";
    private Notification notification;
    /**
     * Every updateNotification call posts with this id, so each call replaces the previous tour
     * notification instead of adding a new one.
     */
    private static final int JITT_NOTIFICATION_ID = 1;
    /**
     * Single action for the heading-POI alert. It is always built with request code 0, so
     * removeProximityAlerts can rebuild an equal PendingIntent to cancel the alert.
     */
    private static final String PROX_ALERT_INTENT = "pt.jalsavo.jitt.ProximityAlert";
    /**
     * Prefix only: addSnippetProximityAlert appends the coordinate id, giving each geosnippet
     * coordinate its own action and filter.
     */
    private static final String PROX_GEO_ALERT_INTENT = "pt.jalsavo.jitt.ProximityGeoAlert";

    /**
     * Codes for tourHandler messages. Each one leads either to a client broadcast or to a prompt
     * decision.
     */
    private static final int AUDIO_FINISHED_MSG = 1;
    private static final int ARRIVED_AT_POI = 2;
    private static final int SNIPPET_PROMPT = 3;
    private static final int GEOSNIPPET_PROMPT = 4;
    /**
     * Not a message code. registerNextSnippet subtracts it once per pending snippet as a duration
     * in minutes.
     */
    private static final int AVERAGE_SNIPPET_DURATION = 4;
    private static final int AUDIO_START = 5;
    private static final int AUDIO_PAUSE = 6;
    private static final int TOUR_FINISHED = 7;
    private static final int AUDIO_STOP = 8;
    private BoundingBoxE6 tilesBdsE6;
    private Tour tour;
    private LocationManager locationManager;
    /**
     * Radius passed to LocationManager.addProximityAlert, which takes metres; it is shared by POI
     * and geosnippet alerts.
     */
    private static float minDistance = 50;
    private MediaPlayer mediaPlayer;
    private MediaPlayer warningsPlayer;
    /**
     * Registered client callbacks. Every broadcast below is bracketed by beginBroadcast and
     * finishBroadcast, as RemoteCallbackList requires.
     */
    final RemoteCallbackList<IJittPlaybackServiceCallback> mCallbacks = new RemoteCallbackList<IJittPlaybackServiceCallback>();
    private JittApplication jittApplication;
    private ProximityIntentReceiver proximityReceiver;
    private SnippetProximityIntentReceiver snippetProximityReceiver = null;
    /**
     * Id last passed to play(). onCompletion moves it into lastPlayedID and resets it to 0.
     */
    private int playingId = 0;
    private boolean onTour;
    private long lastPlayedID = 0L;
    /**
     * Heading POI id captured when a POI alert is armed. ARRIVED_AT_POI uses it to pick the intro
     * file.
     */
    private long arrivedID = 0L;
    /**
     * Built without an explicit Looper, so it binds to the thread that creates the service.
     * Receivers, timers and completion callbacks therefore all funnel through one queue.
     */
    private final Handler tourHandler = new Handler() {
        // Retry delay of 10 s, used when a prompt is due while either player is still sounding.
        final int DELAY_MESSAGE_MILIS = 10 * 1000;

        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "Map msg: " + msg.what);
            switch (msg.what) {
                case AUDIO_FINISHED_MSG:

                    try {
                        // Notify all registered clients
                        final int N = mCallbacks.beginBroadcast();
                        // Walks the callbacks from the last index down to 0. Because the catch
                        // sits outside the loop, one RemoteException stops the remaining clients
                        // from being notified, while finishBroadcast still runs afterwards.
                        for (int i = N; i > 0; i--) {
                            MyLog.i(TAG, "AUDIO_FINISHED_MSG");
                            mCallbacks.getBroadcastItem(i - 1).audioFinished(lastPlayedID);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                    break;
                case ARRIVED_AT_POI:
                    try {
                        MyLog.i(TAG, "ARRIVED_AT_POI: " + arrivedID);
                        // play arrived warning
                        Visitable heading = tour.getHeadingPoi();
                        // The flag is set before the busy check. Even while the arrival prompt
                        // waits, snippetTimeTask and SnippetProximityIntentReceiver then stop
                        // prompting snippets for this POI.
                        heading.setArrived(true);
                        if (!binder.isPlaying() && !binder.isWarningPlaying()) {

                            if (!tour.isVisitFinished()) {
                                // arrived!
                                binder.playArrivedAudioWarning((int) arrivedID);
                                // The POI alert and its receiver are dropped so the same arrival
                                // is not announced again. next() re-arms it for the following POI.
                                removeProximityAlerts();
                                final int N = mCallbacks.beginBroadcast();
                                try {
                                    for (int i = N; i > 0; i--) {
                                        MyLog.i(TAG, "ARRIVED_AT_POI");
                                        mCallbacks.getBroadcastItem(i - 1).arrivedAtPoi(arrivedID);
                                    }
                                } finally {
                                    mCallbacks.finishBroadcast();
                                }
                            }
                        } else {
                            // Re-posts the same message, so the arrival is handled again 10 s
                            // later and keeps being deferred until both players are silent.
                            tourHandler.sendEmptyMessageDelayed(ARRIVED_AT_POI, DELAY_MESSAGE_MILIS);

                        }

                    } catch (RemoteException e) {
                    }
                    break;
                // Triggered by snippetTimeTask. The snippet's own intro file is played through
                // playArrivedAudioWarning, so snippet 40 plays 40-intro.m4a.
                case SNIPPET_PROMPT:
                    try {
                        if (!binder.isPlaying() && !binder.isWarningPlaying()) {
                            if (!tour.isVisitFinished()) {
                                if (tour.getNextSnippet() != null) {

                                    long snippetID = tour.getNextSnippet().getId();
                                    binder.playArrivedAudioWarning((int) snippetID);

                                    final int N = mCallbacks.beginBroadcast();
                                    try {
                                        for (int i = N; i > 0; i--) {
                                            mCallbacks.getBroadcastItem(i - 1).promptSnippet(snippetID);
                                        }
                                        MyLog.i(TAG, "####### PLAY SNIPPET WARNING: " + snippetID);
                                    } finally {
                                        mCallbacks.finishBroadcast();
                                    }
                                }

                            }
                        } else {
                            // A busy player defers the prompt by 10 s, as with ARRIVED_AT_POI.
                            tourHandler.sendEmptyMessageDelayed(SNIPPET_PROMPT, DELAY_MESSAGE_MILIS);
                        }
                    } catch (RemoteException e) {
                    }
                    break;
                // The snippet id arrives in arg1, set by SnippetProximityIntentReceiver. If a
                // player is busy, nothing is played and no retry is posted.
                case GEOSNIPPET_PROMPT:
                    try {
                        if (!binder.isPlaying() && !binder.isWarningPlaying()) {

                            long snippetID = msg.arg1;
                            binder.playArrivedAudioWarning((int) snippetID);
                            ((SnippetObject) tour.getGeoSnippetById(msg.arg1)).setWarned(true);
                            final int N = mCallbacks.beginBroadcast();
                            try {
                                for (int i = N; i > 0; i--) {
                                    mCallbacks.getBroadcastItem(i - 1).promptGeoSnippet(snippetID);
                                    MyLog.i(TAG, "####### PLAY GEOSNIPPET");
                                }
                            } finally {
                                mCallbacks.finishBroadcast();
                            }
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case AUDIO_START:

                    try {
                        // Notify all registered clients
                        final int N = mCallbacks.beginBroadcast();
                        for (int i = N; i > 0; i--) {
                            mCallbacks.getBroadcastItem(i - 1).audioStarted();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                    break;
                case AUDIO_STOP:

                    try {
                        // Notify all registered clients
                        final int N = mCallbacks.beginBroadcast();
                        for (int i = N; i > 0; i--) {
                            MyLog.i(TAG, "AUDIO_FINISHED_MSG");
                            mCallbacks.getBroadcastItem(i - 1).audioStop();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                    break;
                case AUDIO_PAUSE:

                    try {
                        // Notify all registered clients
                        final int N = mCallbacks.beginBroadcast();
                        for (int i = N; i > 0; i--) {
                            mCallbacks.getBroadcastItem(i - 1).audioPause();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                    break;
                case TOUR_FINISHED:

                    try {
                        // Notify all registered clients
                        final int N = mCallbacks.beginBroadcast();
                        for (int i = N; i > 0; i--) {
                            MyLog.i(TAG, "AUDIO_FINISHED_MSG");
                            mCallbacks.getBroadcastItem(i - 1).finishedTour();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    mCallbacks.finishBroadcast();
                    break;
                default:
                    super.handleMessage(msg);


            }
        }
    };
    /**
     * Client-facing AIDL interface. Most calls drive the two players directly or delegate to the
     * service's private tour methods.
     */
    private final IJittPlaybackService.Stub binder = new IJittPlaybackService.Stub() {

        @Override
        public void addProximityAlert(long id, double latitude, double longitude) {
            JittPlaybackService.this.addProximityAlert(id, latitude, longitude);
        }

        public boolean isOnTour() {
            return onTour;
        }

        // The service-level startTour runs first. A fresh warnings player then replaces the one
        // made in onCreate, and its prepare listener routes completion to onCompletion.
        public void startTour() {
            JittPlaybackService.this.startTour();
            warningsPlayer = new MediaPlayer();
            warningsPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    MyLog.i(TAG, "MediaPlayer Warnings setOnPreparedListener");

                    mp.setOnCompletionListener(JittPlaybackService.this);


                }
            });
        }


        public void stopTour() {
            JittPlaybackService.this.stopTour();
        }

        @Override
        public boolean isPlaying() {
            // With no main player it reports false; stop() nulls the player.
            return mediaPlayer == null ? false : mediaPlayer.isPlaying();
        }

        // True whenever a main player exists and is not playing, which includes a player that was
        // prepared but never started.
        public boolean isPausing() {
            boolean result = false;
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    result = false;
                else if (mediaPlayer != null && !mediaPlayer.isPlaying())
                    result = true;
            }

            return result;

        }


        // An IllegalStateException from isPlaying is treated as "not playing", so the player's
        // state cannot break the busy checks.
        @Override
        public boolean isWarningPlaying() {
            boolean result = false;
            if (warningsPlayer != null) try {
                if (warningsPlayer.isPlaying()) {
                    result = true;
                }
            } catch (IllegalStateException e) {
                result = false;

            }
            return result;
        }

        // Looks the path up in the APK expansion zip under the app_tiles_source prefix. If nothing
        // is found, it returns the descriptor for that prefix plus "/audio/noaudio.m4a".
        private AssetFileDescriptor getAFD(String filePath) {
            ZipResourceFile zipFile = ((JittApplication) getApplication()).getAPKExpansionZipFile();
            AssetFileDescriptor fileDescriptor = zipFile.getAssetFileDescriptor(getString(R.string.app_tiles_source) + filePath);
            if (fileDescriptor == null) {
                fileDescriptor = zipFile.getAssetFileDescriptor(getString(R.string.app_tiles_source) + "/audio/noaudio.m4a");
            }


            return fileDescriptor;
        }

        // reset() puts the player back in the Idle state so setDataSource is allowed. The file is
        // "<mounted>/audio/<id>-next.m4a", so id 7 plays 7-next.m4a. Any failure is logged and the
        // method returns without starting.
        @Override
        public void playHeadAudioWarning(int id) {
            MyLog.i(TAG, "PLAY Warning " + id);
            try {
                warningsPlayer.reset();
                warningsPlayer.setDataSource(new FileInputStream(jittApplication.getMountedDirpath() + "/audio/" + id + "-next.m4a").getFD());
                warningsPlayer.prepare();

            } catch (Exception e) {
                MyLog.e(TAG, "Error playing asset " + id);
                return;
            }
            if (warningsPlayer != null) {
                warningsPlayer.start();
            }

        }

        @Override
        public void playArrivedAudioWarning(int id) {
            try {
                warningsPlayer.reset();
                warningsPlayer.setDataSource(new FileInputStream(jittApplication.getMountedDirpath() + "/audio/" + id + "-intro.m4a").getFD());

                warningsPlayer.prepare();

            } catch (Exception e) {
                return;
            }
            if (warningsPlayer != null) {
                warningsPlayer.start();
            }

        }

        @Override
        public void playFinishedWarning() {
            try {
                warningsPlayer.reset();
                warningsPlayer.setDataSource(new FileInputStream(jittApplication.getMountedDirpath() + "/audio/finished.m4a").getFD());

                warningsPlayer.prepare();

            } catch (Exception e) {
                MyLog.e(TAG, "Error playing finished message");
                return;
            }
            if (warningsPlayer != null) {
                warningsPlayer.start();
            }

        }

        @Override
        public void stopWarning() throws RemoteException {
            warningsPlayer.stop();
            warningsPlayer.reset();
        }

        @Override
        public void play(int idToPlay) {
            playingId = idToPlay;
            if (warningsPlayer != null && isWarningPlaying()) {
                warningsPlayer.stop();
                warningsPlayer.reset();
            }
            // prepareMediaPlayer stores the requested id as the player's audio session id. A match
            // means the prepared track is the one asked for, and only that case broadcasts
            // AUDIO_START; otherwise the existing player starts without a broadcast.
            if (mediaPlayer != null && mediaPlayer.getAudioSessionId() == idToPlay) {
                mediaPlayer.start();
                tourHandler.sendEmptyMessage(AUDIO_START);

            } else if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }

        @Override
        public void prepareMediaPlayer(int idToPlay) {
            MyLog.i(TAG, "MediaPlayer prepareMediaPlayer");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioSessionId(idToPlay);
            mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The completion listener is attached only once the player is prepared, so end
                    // of playback reaches the service's onCompletion.
                    mp.setOnCompletionListener(JittPlaybackService.this);
                    Log.i(TAG, "MediaPlayer setOnPreparedListener");

                }
            });
            try {
                mediaPlayer.setDataSource(new FileInputStream(jittApplication.getMountedDirpath() + "/audio/" + idToPlay + ".m4a").getFD());

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
                MyLog.e(TAG, "Preparing to playing asset " + idToPlay);
            } catch (Exception e) {
                e.printStackTrace();
                MyLog.e(TAG, "Error preparing to playing asset " + idToPlay);
            }
        }

        @Override
        public void stop() throws RemoteException {
            try {

                mediaPlayer.stop();
                tourHandler.sendEmptyMessage(AUDIO_STOP);
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
            }
        }

        @Override
        public void pause() throws RemoteException {
            mediaPlayer.pause();
            tourHandler.sendEmptyMessage(AUDIO_PAUSE);
        }

        @Override
        public void previous() throws RemoteException {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            JittPlaybackService.this.previous();


        }

        @Override
        public void next() throws RemoteException {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.release();
                mediaPlayer = null;
            }
            JittPlaybackService.this.next();
        }

        @Override
        public int getCurrentPlayingId() {
            return playingId;

        }

        @Override
        public double getCurrentPosition() {
            double currentPosition = 0.0;
            if (mediaPlayer != null) {
                currentPosition = mediaPlayer.getCurrentPosition() / 1000.0;

            }
            return currentPosition;

        }

        @Override
        public void setCurrentPosition(int msec) {
            if (mediaPlayer != null) mediaPlayer.seekTo(msec);


        }

        @Override
        public double getDuration() {
            double duration = 0.0;
            if (mediaPlayer != null) {
                try {
                    duration = mediaPlayer.getDuration() / 1000.0;
                } catch (IllegalStateException e) {
                    MyLog.e(TAG, "IllegalStateException: " + e);
                }
            }
            return duration;

        }

        @Override
        public void registerCallback(IJittPlaybackServiceCallback cb)
                throws RemoteException {
            // Null callbacks are ignored rather than passed to the list.
            if (cb != null) mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IJittPlaybackServiceCallback cb)
                throws RemoteException {
            if (cb != null) mCallbacks.unregister(cb);
        }

        @Override
        public void addGeoSnippetsProximityAlerts() throws RemoteException {
            registerGeoSnippetsProximityAlerts();
        }
    };
    /**
     * Picks the first unplayed snippet tied to the heading POI and sets it as the tour's next
     * snippet. It sends SNIPPET_PROMPT only if the user has not yet arrived at that POI, and the
     * loop stops at that first match.
     */
    private Runnable snippetTimeTask = new Runnable() {


        @Override
        public void run() {
            Visitable heading = tour.getHeadingPoi();

            if (heading != null) {
                for (Snippet snippet : tour.getSnippets()) {
                    if (snippet.getListenAtPoi() == heading.getId() && !snippet.getPlayed()) {
                        tour.setNextSnippet(snippet);
                        if (!tour.getHeadingPoi().getArrived() && tour.getNextSnippet() != null) {
                            tourHandler.sendEmptyMessage(SNIPPET_PROMPT);
                        }
                        break;
                    }
                }
            }
        }
    };
    /**
     * Only reschedules itself every 15 s. Removing its callbacks first keeps at most one copy
     * pending.
     */
    private Runnable poiTimeTask = new Runnable() {

        @Override
        public void run() {

            tourHandler.removeCallbacks(poiTimeTask);
            tourHandler.postDelayed(poiTimeTask, 15000);
        }
    };

    /**
     * Reloads the tour from the application object and caches it in the field that the handler and
     * receivers read.
     */
    private Tour getTour() {
        tour = ((JittApplication) getApplication()).getTour();
        return tour;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jittApplication = (JittApplication) getApplication();
        mediaPlayer = new MediaPlayer();
        warningsPlayer = new MediaPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.i(TAG, "JittPlaybackService onDestroy");
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (warningsPlayer != null) {
            warningsPlayer.release();
        }
        stopForeground(true);

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == warningsPlayer) {
            Log.i(TAG, "Media Player Warnings On Completion");
        } else if (mp == mediaPlayer) {
            // stop followed by prepare returns the player to the Prepared state, so play() can
            // restart the same track from the beginning.
            mediaPlayer.stop();
            MyLog.i(TAG, "Media Player On Completion");
            mp.setOnCompletionListener(null);
            try {
                mediaPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Ids are recorded before next() runs. next() is called directly and the broadcast is
            // only queued, so clients receive audioFinished(lastPlayedID) after the heading POI
            // has already advanced.
            lastPlayedID = playingId;
            playingId = 0;
            if (getTour().isPlannedTour()) JittPlaybackService.this.next();
            tourHandler.sendEmptyMessage(AUDIO_FINISHED_MSG);
        }

    }

    /**
     * Requires a heading POI, because its id and coordinates are read straight away. It arms the
     * alert, starts the snippet timer, registers geosnippets and posts the notification, in that
     * order.
     */
    private void startTour() {
        onTour = true;
        Visitable heading = getTour().getHeadingPoi();
        addProximityAlert(heading.getId(), heading.getLat(), heading.getLon());
        registerNextSnippet();
        registerGeoSnippetsProximityAlerts();
        updateNotification();
    }

    /**
     * Only this form clears onTour. The end-of-tour path in next() calls stopTour(true) and leaves
     * the flag as it was.
     */
    private void stopTour() {
        onTour = false;
        stopTour(false);
    }

    /**
     * Cancels the pending snippet timer and both kinds of proximity alert, then stops whichever
     * player is sounding, and optionally plays the finished message.
     */
    private void stopTour(Boolean playFinishedMessage) {
        tourHandler.removeCallbacks(snippetTimeTask);
        removeProximityAlerts();
        removeGeosnippetsProximityAlerts();
        try {
            if (binder.isPlaying()) binder.stop();
            if (binder.isWarningPlaying()) binder.stopWarning();
            if (playFinishedMessage) {
                binder.playFinishedWarning();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a POI as current asset steps back. Its index is reduced by one, so a heading at index 0
     * (or one missing from the list, index -1) leaves the tour unchanged. A snippet as current
     * asset is only logged.
     */
    private void previous() {
        try {
            if (tour == null) tour = getTour();
            Asset asset = tour.getCurrentAsset();
            if (asset != null && asset instanceof VisitablePOI) {
                MyLog.i(TAG, "Poi previous called");
                tour.setCurrentAsset(null);
                Visitable poi = null;
                int currentPosition = tour.getPois().indexOf(tour.getHeadingPoi());
                currentPosition--;
                if (currentPosition >= 0) {

                    poi = tour.getPois().get(currentPosition);
                }
                if (poi != null) {
                    // The previous POI is marked unplayed again and announced with its "-next"
                    // prompt, but no proximity alert is armed for it here.
                    poi.setPlayed(false);
                    tour.setHeadingPoi(poi);
                    binder.playHeadAudioWarning((int) poi.getId());
                    updateNotification();
                }

            } else if (asset != null && asset instanceof SnippetObject) {
                MyLog.i(TAG, "Snippet previous called");

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatches on the current asset's type. A POI is marked played and saved, and the heading
     * moves to the next POI. A snippet is marked played and saved, and the heading POI is
     * announced again. City audio re-announces the heading POI.
     */
    private void next() {
        try {
            if (tour == null) tour = getTour();
            Asset asset = tour.getCurrentAsset();
            if (asset != null && asset instanceof VisitablePOI) {
                MyLog.i(TAG, "Poi next called: " + asset.getId());
                asset.setPlayed(true);
                savePlayed(asset);

                Visitable poi = null;
                tour.setCurrentAsset(null);
                int currentPosition = tour.getPois().indexOf(tour.getHeadingPoi());
                currentPosition++;
                // With 5 POIs and the heading at index 4, index 5 is not below 5, so the tour
                // finishes, provided it was not finished already.
                if (currentPosition < tour.getPoiCount()) {
                    poi = tour.getPois().get(currentPosition);
                    tour.setHeadingPoi(poi);

                } else if (!tour.isVisitFinished()) {
                    // tour FINISHED!
                    stopTour(true);
                    tour.setHeadingPoi(null);
                    tour.setVisitFinished(true);
                    tourHandler.sendEmptyMessage(TOUR_FINISHED);
                }
                if (poi != null) {
                    tour.setHeadingPoi(poi);
                    // The next POI's inside_version equals the asset just played and the two
                    // points are closer than minDistanceAtPoi. The user is taken to be already
                    // there: the arrival prompt plays at once and no alert is armed.
                    if (asset.getId() == poi.getInside_version()) {
                        if (GeoTools.distance((Visitable) asset, poi) < GeoTools.minDistanceAtPoi) {
                            binder.playArrivedAudioWarning((int) poi.getId());
                            poi.setArrived(true);
                        } else {
                            binder.playHeadAudioWarning((int) poi.getId());
                            addProximityAlert(poi.getId(), poi.getLat(), poi.getLon());
                        }
                    } else {
                        binder.playHeadAudioWarning((int) poi.getId());
                        addProximityAlert(poi.getId(), poi.getLat(), poi.getLon());
                    }
                    registerNextSnippet();
                    updateNotification();
                }

            } else if (asset != null && asset instanceof SnippetObject) {
                MyLog.i(TAG, "Snippet next called" + asset.getId());
                asset.setPlayed(true);
                savePlayed(asset);
                if (tour.getHeadingPoi() != null) {
                    binder.playHeadAudioWarning((int) tour.getHeadingPoi().getId());
                    // Rescheduling after a snippet spreads the remaining snippets for the same
                    // heading POI over the time left.
                    registerNextSnippet();
                }

            } else if (asset != null && asset instanceof CityObject) {
                MyLog.i(TAG, "City audio finished...");
                if (tour.getHeadingPoi() != null) {
                    binder.playHeadAudioWarning((int) tour.getHeadingPoi().getId());
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Adds the asset to the pref playedAssets, which DataManager reads back into the played flags. */
    private void savePlayed(Asset asset) {
        // Appends "id," to a comma-separated string, so "" becomes "12," and then "12,40,". Saving
        // the same asset twice appends it twice. commit() writes synchronously.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("playedAssets", prefs.getString("playedAssets", "") + asset.getId() + ",").commit();
    }

    private void registerNextSnippet() {
        // The walk time is measured from the user's position, falling back to the tour centre when
        // no position is known.
        VisitablePOI userLocation = ((JittApplication) getApplication()).getJlm().getUserLocationVisitable();
        if (userLocation == null) {
            userLocation = tour.getCenterLocationVisitable();
        }
        double timeBetween = GeoTools.timeBetweenPoints(tour.getHeadingPoi(), userLocation);
        MyLog.i(TAG, "Time between is " + timeBetween);
        int snippets2Listen = 0;
        for (Snippet snippet : tour.getSnippets()) {
            if (snippet.getListenAtPoi() == tour.getHeadingPoi().getId() && !snippet.getPlayed()) {
                snippets2Listen++;
            }
        }
        // The time left after the snippets' own durations is split into equal gaps. For example,
        // 20 minutes with 2 snippets gives (20 - 8) / 3 = 4 minutes, which is 240000 ms. With no
        // unplayed snippets, nothing is rescheduled.
        if (snippets2Listen > 0) {
            timeBetween = timeBetween - (AVERAGE_SNIPPET_DURATION * snippets2Listen);
            timeBetween /= (snippets2Listen + 1);
            timeBetween = timeBetween * 60 * 1000;
            MyLog.i(TAG, "###Time before next snippet is " + timeBetween);
            // Short or negative results, for example when snippet time exceeds walk time, are
            // raised to a 15 s floor.
            if (timeBetween < 15000) timeBetween = 15000;
            tourHandler.removeCallbacks(snippetTimeTask);
            tourHandler.postDelayed(snippetTimeTask, (long) timeBetween);

        }
    }


    /**
     * Adds one alert per coordinate of every geosnippet, keyed by the "coord_id" extra stored on
     * each Location. Each call appends more PendingIntents to pendingIntents.
     */
    private void registerGeoSnippetsProximityAlerts() {
        Tour newTour = getTour();
        for (Snippet s : newTour.getGeoSnippets()) {
            SnippetObject geosnippet = ((SnippetObject) s);
            ArrayList<Location> coordinates = geosnippet.getCoordinates();
            for (Location coordinate : coordinates) {
                Log.i("TAG", "Register geosnippet");
                addSnippetProximityAlert(s.getId(), coordinate.getExtras().getString("coord_id"), coordinate.getLatitude(), coordinate.getLongitude());
            }

        }
    }

    /**
     * Tapping the notification opens MapActivity. While there is a heading POI, a big-picture
     * style shows its current image decoded from the mounted directory; with no image name, the
     * bitmap passed is null. Without a heading POI, no style is set. The content text and the
     * summary are both empty.
     */
    public void updateNotification() {

        MyLog.i(TAG, "Update notification");
        String notificationContent = "";
        Intent notifyIntent = new Intent(this, MapActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, notifyIntent, 0);
        BigPictureStyle bps = null;
        if (tour.getHeadingPoi() != null) {
            String aoiDescription = "";

            String imageName = ((VisitablePOI) tour.getHeadingPoi()).getCurrentImage();
            Bitmap image = null;
            if (imageName != null) {
                String filePath = "/images/" + imageName;
                image = BitmapFactory.decodeFile(jittApplication.getMountedDirpath() + filePath);

            }

            bps = new BigPictureStyle();

            bps.bigPicture(image);

            bps.setBigContentTitle("JiTT " + getString(R.string.app_name));

            bps.setSummaryText(aoiDescription);
        }
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setContentTitle("JiTT " + getString(R.string.app_name))
                        .setContentText(notificationContent)
                        .setContentIntent(pi)
                        .setStyle(bps);
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(this);
        mNotificationManager.notify(JITT_NOTIFICATION_ID, mBuilder.build());

    }

    /**
     * arrivedID is taken from the heading POI, not from the id argument. The expiration of -1
     * means the alert does not expire. The previous receiver is unregistered before a new one is
     * registered, so at most one POI receiver exists.
     */
    private void addProximityAlert(long id, double latitude, double longitude) {
        if (tour == null) tour = getTour();
        arrivedID = tour.getHeadingPoi().getId();
        Intent intent = new Intent(PROX_ALERT_INTENT);
        PendingIntent proximityIntent = PendingIntent.getBroadcast(this, 0, intent, 0);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.addProximityAlert(latitude, longitude, minDistance, -1, proximityIntent);

        IntentFilter filter = new IntentFilter(PROX_ALERT_INTENT);
        if (proximityReceiver != null) this.unregisterReceiver(proximityReceiver);
        proximityReceiver = new ProximityIntentReceiver();
        registerReceiver(proximityReceiver, filter);
        MyLog.i(TAG, "Added proximity alert: " + arrivedID);
    }

    /**
     * The rebuilt PendingIntent matches the registered one through its action and request code 0.
     * The whole step is skipped when no receiver is registered.
     */
    private void removeProximityAlerts() {
        if (proximityReceiver != null) {
            locationManager.removeProximityAlert(PendingIntent.getBroadcast(this, 0, new Intent(PROX_ALERT_INTENT), 0));
            this.unregisterReceiver(proximityReceiver);
            proximityReceiver = null;
        }
    }

    /**
     * Cancels every geosnippet alert recorded in pendingIntents. One unregisterReceiver call
     * removes the shared receiver from all the filters it was registered with.
     */
    private void removeGeosnippetsProximityAlerts() {
        MyLog.i(TAG, "REMOVING ALL GEOSNIPPETS PROXIMITY ALERTS");
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (PendingIntent pendingIntent : pendingIntents) {
            locationManager.removeProximityAlert(pendingIntent);
        }
        if (snippetProximityReceiver != null) {
            this.unregisterReceiver(snippetProximityReceiver);
            snippetProximityReceiver = null;
        }
    }

    /**
     * coord_id must parse as an int, because it doubles as the request code; otherwise
     * NumberFormatException is thrown. FLAG_ONE_SHOT lets each coordinate's PendingIntent be sent
     * only once.
     */
    private void addSnippetProximityAlert(long id, String coord_id, double latitude, double longitude) {

        Intent intent = new Intent(PROX_GEO_ALERT_INTENT + coord_id);
        intent.putExtra("EXTRA", coord_id);
        intent.putExtra("SNIPPET_ID", id);
        PendingIntent proximityIntent = PendingIntent.getBroadcast(getApplicationContext(), Integer.parseInt(coord_id), intent, PendingIntent.FLAG_ONE_SHOT);


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.addProximityAlert(latitude, longitude, minDistance, -1, proximityIntent);

        IntentFilter filter = new IntentFilter(PROX_GEO_ALERT_INTENT + coord_id);
        if (snippetProximityReceiver == null) snippetProximityReceiver = new SnippetProximityIntentReceiver();
        // One shared receiver instance is registered again for each coordinate's filter, so it
        // handles every geosnippet action.
        registerReceiver(snippetProximityReceiver, filter);
        pendingIntents.add(proximityIntent);

    }

    /**
     * Every geosnippet PendingIntent handed to LocationManager is kept here so
     * removeGeosnippetsProximityAlerts can cancel it.
     */
    ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();

    /**
     * This handles geosnippet coordinate alerts. It reads the snippet id from the intent's
     * SNIPPET_ID extra and posts GEOSNIPPET_PROMPT.
     */
    private class SnippetProximityIntentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing SNIPPET_ID extra reads as 0.
            MyLog.i(TAG, "SnippetProximityIntentReceiver Received for " + intent.getLongExtra("SNIPPET_ID", 0));
            SnippetObject geosnippet = ((SnippetObject) tour.getGeoSnippetById(intent.getLongExtra("SNIPPET_ID", 0)));
            // Requires a heading POI. Once it is marked arrived, geosnippet prompts are only
            // logged.
            if (!tour.getHeadingPoi().getArrived() && geosnippet != null) {
                MyLog.i(TAG, "## Should try to warn Geo: " + geosnippet.getName());
                if (!geosnippet.getWarned() && !geosnippet.getPlayed()) {

                    Message msg = tourHandler.obtainMessage();
                    msg.arg1 = (int) geosnippet.getId();
                    msg.what = GEOSNIPPET_PROMPT;
                    JittPlaybackService.this.tourHandler.sendMessage(msg);

                } else {
                    MyLog.e(TAG, "## GeoSnippet Already played or warned...");
                }
            } else {
                MyLog.e(TAG, "## Can't play GeoSnippet Now...");

            }
        }
    }

    /**
     * Fires when the heading-POI alert triggers. While audio is sounding it re-arms the alert
     * instead of queuing the arrival.
     */
    private class ProximityIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!binder.isPlaying() && !binder.isWarningPlaying()) {
                    tourHandler.sendEmptyMessage(ARRIVED_AT_POI);
                } else {
                    // addProximityAlert unregisters this receiver and registers a replacement, so
                    // later alerts reach the new instance.
                    addProximityAlert(tour.getHeadingPoi().getId(), tour.getHeadingPoi().getLat(), tour.getHeadingPoi().getLon());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


}
