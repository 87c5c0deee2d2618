/*
 * Declares what a client can ask of the playback service: tour control, audio playback and
 * seeking, warnings, proximity alerts and callback registration. Stub is the base the service
 * extends. Its constructor registers it under DESCRIPTOR, so asInterface on that binder returns
 * the same object cast to this interface.
 */
package pt.jalsavo.jitt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The playback service's binder interface (the project's own AIDL, written by hand: the service
 * runs in the app's process, so there is no Proxy).
 */
public interface IJittPlaybackService extends IInterface {

	void addProximityAlert(long id, double latitude, double longitude) throws RemoteException;
	boolean isOnTour() throws RemoteException;
	void startTour() throws RemoteException;
	void stopTour() throws RemoteException;
	boolean isPlaying() throws RemoteException;
	boolean isPausing() throws RemoteException;
	boolean isWarningPlaying() throws RemoteException;
	void playHeadAudioWarning(int id) throws RemoteException;
	void playArrivedAudioWarning(int id) throws RemoteException;
	void playFinishedWarning() throws RemoteException;
	void stopWarning() throws RemoteException;
	void play(int idToPlay) throws RemoteException;
	void prepareMediaPlayer(int idToPlay) throws RemoteException;
	void stop() throws RemoteException;
	void pause() throws RemoteException;
	void previous() throws RemoteException;
	void next() throws RemoteException;
	int getCurrentPlayingId() throws RemoteException;
	/** In seconds. */
	double getCurrentPosition() throws RemoteException;
	/** In milliseconds. */
	void setCurrentPosition(int msec) throws RemoteException;
	/** In seconds. */
	double getDuration() throws RemoteException;
	void registerCallback(IJittPlaybackServiceCallback cb) throws RemoteException;
	void unregisterCallback(IJittPlaybackServiceCallback cb) throws RemoteException;
	void addGeoSnippetsProximityAlerts() throws RemoteException;

	public static abstract class Stub extends Binder implements IJittPlaybackService {
		/**
		 * asInterface looks the stub up by this key, so it must be the same string that
		 * attachInterface registers.
		 */
		private static final String DESCRIPTOR = "pt.jalsavo.jitt.IJittPlaybackService";

		public Stub() {
			// Registers this object as the local implementation, which is what lets asInterface
			// find it and return it directly.
			attachInterface(this, DESCRIPTOR);
		}

		public static IJittPlaybackService asInterface(IBinder obj) {
			// A null binder gives null. A binder with no local interface under DESCRIPTOR also
			// gives null, because queryLocalInterface returns null in that case.
			return obj == null ? null : (IJittPlaybackService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			// The stub is its own binder, so asBinder and asInterface lead back to the same
			// object.
			return this;
		}
	}
}
