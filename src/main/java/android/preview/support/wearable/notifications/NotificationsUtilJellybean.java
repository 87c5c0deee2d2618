/*
 * Gives API 16 to 18 access to a notification's extras and actions through reflection on fields of
 * Notification and Notification.Action. Each Field handle is looked up on first use and cached in
 * a static field, so later calls skip the lookup. getAction relies on getActionObjects for the
 * action array and on NotificationsUtil.getActionExtras for the per-action bundle. Lookup or
 * access failures surface as IllegalStateException.
 */
package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Bundle;

import java.lang.reflect.Field;

class NotificationsUtilJellybean {
    private static Field sNotificationExtrasField;

    private static Field sNotificationActionsField;

    private static Field sActionIconField;
    private static Field sActionTitleField;
    private static Field sActionIntentField;

    static Bundle getExtras(Notification notif) {
        try {
            if (sNotificationExtrasField == null) {
                Field extrasField = Notification.class.getDeclaredField("extras");
                extrasField.setAccessible(true);
                sNotificationExtrasField = extrasField;
            }
            Bundle extras = (Bundle) sNotificationExtrasField.get(notif);
            // The extras field can be null, so a new Bundle is stored back into the notification;
            // values later put into the returned Bundle then stay on it.
            if (extras == null) {
                extras = new Bundle();
                sNotificationExtrasField.set(notif, extras);
            }
            return extras;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access notification extras", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Unable to access notification extras", e);
        }
    }

    static int getActionCount(Notification notif) {
        Object[] actionObjects = getActionObjects(notif);
        // A notification with no actions array counts as having zero actions.
        return actionObjects != null ? actionObjects.length : 0;
    }

    static WearableNotifications.Action getAction(Notification notif, int actionIndex) {
        try {
            // All three Action fields are looked up together and only sActionIconField is checked, so
            // they are either all set or the icon field is still null.
            if (sActionIconField == null) {
                Class<?> actionClass = Class.forName("android.app.Notification$Action");
                sActionIconField = actionClass.getDeclaredField("icon");
                sActionTitleField = actionClass.getDeclaredField("title");
                sActionIntentField = actionClass.getDeclaredField("actionIntent");
            }
            // A null actions array or an out-of-range index throws here, and the catch below
            // rewraps it as IllegalStateException.
            Object actionObject = getActionObjects(notif)[actionIndex];
            return new WearableNotifications.Action(
                    sActionIconField.getInt(actionObject),
                    (CharSequence) sActionTitleField.get(actionObject),
                    (PendingIntent) sActionIntentField.get(actionObject),
                    NotificationsUtil.getActionExtras(notif, actionIndex));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to access notification action fields", e);
        }
    }

    private static Object[] getActionObjects(Notification notif) {
        try {
            // The lookup and setAccessible run only once; afterwards the cached handle is reused
            // for every notification.
            if (sNotificationActionsField == null) {
                Field actionsField;
                actionsField = Notification.class.getDeclaredField("actions");
                actionsField.setAccessible(true);
                sNotificationActionsField = actionsField;
            }
            // Elements stay untyped Object; getAction reads their fields through the cached Action
            // field handles.
            return (Object[]) sNotificationActionsField.get(notif);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to access notification actions", e);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("Unable to access notification actions", e);
        }
    }
}
