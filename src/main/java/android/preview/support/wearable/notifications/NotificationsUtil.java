/*
 * Routes extras and action lookups by platform API level: 19 and above use the KitKat helper's
 * public fields, 16 to 18 use the Jellybean helper's reflection, and anything older yields null or
 * zero. Per-action extras live in a SparseArray of Bundles. That array is stored in the
 * notification's extras under the action-extras key and indexed by action position. Both helpers'
 * getAction call back into getActionExtras here, so each returned action carries whatever
 * setActionExtras stored for that index.
 */
package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Arrays;

class NotificationsUtil {
    static Bundle getExtras(Notification notif) {
        if (Build.VERSION.SDK_INT >= 19) {
            return NotificationsUtilKitKat.getExtras(notif);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NotificationsUtilJellybean.getExtras(notif);
        }
        return null;
    }

    static Notification[] getNotificationArrayExtra(Bundle extras, String extraKey) {
        // getParcelableArray may return null, a Notification[] or a plain Parcelable[].
        // If it's not already a Notification[], replace it with one so we don't have to
        // continually convert between the two.
        Parcelable[] extraPages = extras.getParcelableArray(extraKey);
        Notification[] pages;
        // A missing key gives null, which is cast and returned as is, so callers must handle a
        // null page list.
        if (extraPages instanceof Notification[] || extraPages == null) {
            pages = (Notification[]) extraPages;
        } else {
            // Copying into a Notification[] fails with ArrayStoreException if any element is not a
            // Notification.
            pages = Arrays.copyOf(extraPages, extraPages.length, Notification[].class);
            // Writing the typed copy back means the next read of this key takes the instanceof
            // branch and skips the copy.
            extras.putParcelableArray(extraKey, pages);
        }

        return pages;
    }

    static int getActionCount(Notification notif) {
        if (Build.VERSION.SDK_INT >= 19) {
            return NotificationsUtilKitKat.getActionCount(notif);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NotificationsUtilJellybean.getActionCount(notif);
        }
        return 0;
    }

    static WearableNotifications.Action getAction(Notification notif, int actionIndex) {
        if (Build.VERSION.SDK_INT >= 19) {
            return NotificationsUtilKitKat.getAction(notif, actionIndex);
        } else if (Build.VERSION.SDK_INT >= 16) {
            return NotificationsUtilJellybean.getAction(notif, actionIndex);
        }
        return null;
    }

    static void setActionExtras(Notification notification, int actionIndex, Bundle actionExtras) {
        // Below API 16 the count is 0, so every index is rejected here before the null returned by
        // getExtras could be dereferenced.
        if (actionIndex < 0 || actionIndex >= getActionCount(notification)) {
            throw new IllegalArgumentException("Action index not in bounds for notification");
        }

        Bundle extras = getExtras(notification);
        SparseArray<Bundle> actionExtrasMap =
                extras.getSparseParcelableArray(WearableNotifications.EXTRA_ACTION_EXTRAS);
        if (actionExtrasMap == null) {
            actionExtrasMap = new SparseArray<Bundle>();
            extras.putSparseParcelableArray(WearableNotifications.EXTRA_ACTION_EXTRAS,
                    actionExtrasMap);
        }

        actionExtrasMap.put(actionIndex, actionExtras);
    }

    static Bundle getActionExtras(Notification notification, int actionIndex) {
        if (actionIndex < 0 || actionIndex >= getActionCount(notification)) {
            throw new IllegalArgumentException("Action index not in bounds for notification");
        }

        Bundle extras = getExtras(notification);
        SparseArray<Bundle> actionExtrasMap =
                extras.getSparseParcelableArray(WearableNotifications.EXTRA_ACTION_EXTRAS);
        // Null when no action has ever had extras set, or when this index has none.
        return actionExtrasMap == null ? null : actionExtrasMap.get(actionIndex);
    }
}
