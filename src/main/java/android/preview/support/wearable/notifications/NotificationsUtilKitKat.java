/*
 * Reads extras and actions straight from Notification's public fields, which NotificationsUtil
 * uses from API 19.
 */
package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.os.Bundle;

class NotificationsUtilKitKat {
    static Bundle getExtras(Notification notif) {
        return notif.extras;
    }

    static int getActionCount(Notification notif) {
        return notif.actions != null ? notif.actions.length : 0;
    }

    static WearableNotifications.Action getAction(Notification notif, int actionIndex) {
        // Unlike the reflection path, a bad index or a null actions array throws here without
        // being wrapped.
        Notification.Action action = notif.actions[actionIndex];
        return new WearableNotifications.Action(
                action.icon,
                action.title,
                action.actionIntent,
                NotificationsUtil.getActionExtras(notif, actionIndex));
    }
}
