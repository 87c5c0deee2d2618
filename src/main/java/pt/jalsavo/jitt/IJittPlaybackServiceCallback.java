/*
 * Declares the events the playback service reports to a registered client: audio start, pause,
 * stop and finish, arrival at a point, snippet prompts and the end of a tour. Stub works like the
 * service's own Stub: it registers itself under DESCRIPTOR, and asInterface returns that same
 * object.
 */
package pt.jalsavo.jitt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the playback service tells its clients (the project's own AIDL, written by hand: one
 * process, no Proxy).
 */
public interface IJittPlaybackServiceCallback extends IInterface {

	void audioFinished(long id) throws RemoteException;
	void arrivedAtPoi(long id) throws RemoteException;
	void promptSnippet(long id) throws RemoteException;
	void promptGeoSnippet(long id) throws RemoteException;
	void audioStarted() throws RemoteException;
	void audioStop() throws RemoteException;
	void audioPause() throws RemoteException;
	void finishedTour() throws RemoteException;

	public static abstract class Stub extends Binder implements IJittPlaybackServiceCallback {
		/**
		 * Differs from the service's descriptor, so a lookup for one interface never returns the
		 * other's stub.
		 */
		private static final String DESCRIPTOR = "pt.jalsavo.jitt.IJittPlaybackServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IJittPlaybackServiceCallback asInterface(IBinder obj) {
			return obj == null ? null : (IJittPlaybackServiceCallback) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
