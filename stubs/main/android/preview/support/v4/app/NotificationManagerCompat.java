package android.preview.support.v4.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stands in for NotificationManagerCompat of the wearable preview support library (not served by
 * any registry): hands the notification on to the platform NotificationManager.
 */
public class NotificationManagerCompat {

	private final NotificationManager manager;

	private NotificationManagerCompat(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static NotificationManagerCompat from(Context context) {
		return new NotificationManagerCompat(context);
	}

	public void notify(int id, Notification notification) {
		manager.notify(id, notification);
	}
}
