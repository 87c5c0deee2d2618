package android.preview.support.wearable.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class WearableNotifications {
    /**
     * Grouped notification order indicating this notification is a group summary.
     */
    public static final int GROUP_ORDER_SUMMARY = -1;
    /**
     * Grouped notification order used by default.
     */
    public static final int GROUP_ORDER_DEFAULT = 0;


    /*
     * Extra keys used by the wearable notifications apis.
     */
    static final String EXTRA_LOCAL_ONLY = "android.support.localOnly";
    static final String EXTRA_ACTION_EXTRAS = "android.preview.support.actionExtras";
    static final String EXTRA_DISPLAY_INTENT = "android.preview.support.wearable.displayIntent";
    static final String EXTRA_PAGES = "android.preview.support.wearable.pages";
    static final String EXTRA_GROUP_KEY = "android.preview.support.groupKey";
    static final String EXTRA_GROUP_ORDER = "android.preview.support.groupOrder";
    static final String EXTRA_HINT_HIDE_ICON =
            "android.preview.support.wearable.hintHideIcon";
    static final String EXTRA_BIG_ACTION_ICON =
            "android.preview.support.wearable.bigActionIcon";
    static final String EXTRA_BIG_ACTION_SUBTEXT =
            "android.preview.support.wearable.bigActionSubtext";
    static final String EXTRA_REMOTE_INPUTS = "android.preview.support.wearable.remoteInputs";
    private static final String KEY_VALUE = "android.preview.support.wearable.value";

    /**
     * Get the number of wearable actions present on the {@code notif}.
     *
     * <p>This includes both platform actions and wearable-specific actions.
     */
    public static int getActionCount(Notification notif) {
        return NotificationsUtil.getActionCount(notif);
    }

    /**
     * Get the action at index {@code actionIndex} for the {@code notif}.
     *
     * <p>This may either be a platform action or a wearable-specific action.
     */
    public static Action getAction(Notification notif, int actionIndex) {
        return NotificationsUtil.getAction(notif, actionIndex);
    }

    public static void setLocalOnly(Notification notif, boolean localOnly) {
        Bundle extras = getExtras(notif);
        if (extras != null) {
            extras.putBoolean(EXTRA_LOCAL_ONLY, localOnly);
        }
    }

    public static boolean getLocalOnly(Notification notif) {
        Bundle extras = getExtras(notif);
        return extras == null ? false : extras.getBoolean(EXTRA_LOCAL_ONLY);
    }

    public static void setMinPriority(Notification notif) {
        notif.priority = Notification.PRIORITY_MIN;
        Bundle extras = getExtras(notif);
        if (extras != null) {
            // This side-channel flag has no named constant here and is also set by setGroup.
            extras.putBoolean("android.preview.support.useSideChannel", true);
        }
    }

    public static void setDisplayIntent(Notification notif, PendingIntent intent) {
        Bundle extras = getExtras(notif);
        if (extras != null) {
            extras.putParcelable(EXTRA_DISPLAY_INTENT, intent);
        }
    }

    public static PendingIntent getDisplayIntent(Notification notif) {
        Bundle extras = getExtras(notif);
        return extras == null ? null
                : (PendingIntent) extras.getParcelable(EXTRA_DISPLAY_INTENT);
    }

    public static void setPages(Notification notif, Notification[] pages) {
        Bundle extras = getExtras(notif);
        if (extras != null) {
            extras.putParcelableArray(EXTRA_PAGES, pages);
        }
    }

    public static Notification[] getPages(Notification notif) {
        Bundle extras = getExtras(notif);
        // May replace the stored page array with a Notification[] copy, as described in
        // getNotificationArrayExtra.
        return extras == null ? null : NotificationsUtil.getNotificationArrayExtra(extras, EXTRA_PAGES);
    }

    public static void setGroup(Notification notif, String groupKey, int groupOrder) {
        Bundle extras = getExtras(notif);
        if (extras != null) {
            extras.putString(EXTRA_GROUP_KEY, groupKey);
            extras.putInt(EXTRA_GROUP_ORDER, groupOrder);
            // Grouped notifications other than the summary also get the side-channel flag.
            if (groupOrder != GROUP_ORDER_SUMMARY) {
                extras.putBoolean("android.preview.support.useSideChannel", true);
            }
        }
    }

    public static void setGroup(Notification notif, String groupKey) {
        setGroup(notif, groupKey, GROUP_ORDER_DEFAULT);
    }

    public static String getGroupKey(Notification notif) {
        Bundle extras = getExtras(notif);
        return extras == null ? null : extras.getString(EXTRA_GROUP_KEY);
    }

    public static int getGroupOrder(Notification notif) {
        Bundle extras = getExtras(notif);
        // Returns 0 (GROUP_ORDER_DEFAULT) when extras are missing or no order was set.
        return extras == null ? GROUP_ORDER_DEFAULT : extras.getInt(EXTRA_GROUP_ORDER);
    }

    public static void setHintHideIcon(Notification notif, boolean hintHideIcon) {
        Bundle extras = getExtras(notif);
        if (extras != null) {
            extras.putBoolean(EXTRA_HINT_HIDE_ICON, hintHideIcon);
        }
    }

    public static boolean getHintHideIcon(Notification notif) {
        Bundle extras = getExtras(notif);
        return extras == null ? false : extras.getBoolean(EXTRA_HINT_HIDE_ICON);
    }

    public static void setBigActionIcon(Notification notif, int icon) {
        setBigActionIcon(notif, icon, null);
    }

    public static void setBigActionIcon(Notification notif, int icon, CharSequence subtext) {
        Bundle extras = getExtras(notif);
        if (extras != null) {
            extras.putInt(EXTRA_BIG_ACTION_ICON, icon);
            extras.putCharSequence(EXTRA_BIG_ACTION_SUBTEXT, subtext);
        }
    }

    public static int getBigActionIcon(Notification notif) {
        Bundle extras = getExtras(notif);
        return extras == null ? 0 : extras.getInt(EXTRA_BIG_ACTION_ICON);
    }

    public static CharSequence getBigActionSubtext(Notification notif) {
        Bundle extras = getExtras(notif);
        return extras == null ? null : extras.getCharSequence(EXTRA_BIG_ACTION_SUBTEXT);
    }

    public static void setContentIntentRemoteInputs(Notification notif, RemoteInput[] inputs) {
        Bundle notifExtras = getExtras(notif);
        if (notifExtras != null) {
            Bundle bundle = new Bundle();
            // The array is nested inside its own Bundle, under KEY_VALUE, so it can be read back
            // with an explicit class loader.
            bundle.putParcelableArray(KEY_VALUE, inputs);
            notifExtras.putBundle(EXTRA_REMOTE_INPUTS, bundle);
        }
    }

    public static RemoteInput[] getContentIntentRemoteInputs(Notification notif) {
        Bundle bundle = getExtras(notif);
        return bundle == null ? null
                : getRemoteInputsFromBundle(bundle.getBundle(EXTRA_REMOTE_INPUTS), KEY_VALUE);
    }

    private static RemoteInput[] getRemoteInputsFromBundle(Bundle bundle, String key) {
        RemoteInput[] remoteInputs = null;
        if (bundle != null) {
            // The class loader must be set before getParcelableArray; otherwise RemoteInput cannot
            // be unparcelled from a bundle that arrived through a parcel.
            bundle.setClassLoader(RemoteInput.class.getClassLoader());
            Parcelable[] parcelables = bundle.getParcelableArray(key);
            if (parcelables != null) {
                remoteInputs = new RemoteInput[parcelables.length];

                for (int i = 0; i < parcelables.length; i++) {
                    // Each element is cast one by one because the bundle may return a plain
                    // Parcelable[]; an element that is not a RemoteInput throws
                    // ClassCastException.
                    remoteInputs[i] = (RemoteInput) parcelables[i];
                }
            }
        }
        return remoteInputs;
    }

    public static Bundle getExtras(Notification notif) {
        return NotificationsUtil.getExtras(notif);
    }

    private WearableNotifications() {
    }

    /**
     * A wrapper class around {@link NotificationCompat.Action} that includes any wearable-specific
     * extensions stored in a notification action's extras.
     */
    public static class Action extends NotificationCompat.Action {
        /**
         * Extras associated with this wearable action.
         */
        public final Bundle extras;

        Action(int icon, CharSequence title, PendingIntent intent, Bundle extras) {
            super(icon, title, intent);
            this.extras = extras;
        }

        public RemoteInput[] getRemoteInputs() {
            // Action extras hold the array directly under EXTRA_REMOTE_INPUTS, not inside a nested
            // bundle as the content-intent inputs are.
            return getRemoteInputsFromBundle(extras, EXTRA_REMOTE_INPUTS);
        }

        /**
         * Builder class for {@link Action} objects that includes wearable-specific extensions.
         */
        public static class Builder {
            private final int mIcon;
            private final CharSequence mTitle;
            private final PendingIntent mIntent;

            private Bundle mExtras;
            private final ArrayList<RemoteInput> mRemoteInputs = new ArrayList<RemoteInput>();

            /**
             * Construct wearable-specific action builder.
             *
             * @param icon icon to show for this action
             * @param title the title of the action
             * @param intent the {@link android.app.PendingIntent} to fire when users trigger this
             *               action
             */
            public Builder(int icon, CharSequence title, PendingIntent intent) {
                mIcon = icon;
                mTitle = title;
                mIntent = intent;
            }

            /**
             * Add a remote input to the action.
             *
             * @param remoteInput the {@link android.preview.support.wearable.notifications.RemoteInput}
             *                    to be added to the action
             */
            public Builder addRemoteInput(RemoteInput remoteInput) {
                mRemoteInputs.add(remoteInput);
                return this;
            }

            /**
             * Get an object where any wearable-specific extensions to the action can be put.
             */
            public Bundle getExtras() {
                if (mExtras == null) {
                    mExtras = new Bundle();
                }
                return mExtras;
            }

            /**
             * Builds a {@link Action} object; this object can then be applied to a
             * {@link WearableNotifications.Builder}, {@link NotificationCompat.Builder}
             * or {@link Notification.Builder} using {@code addAction}.
             */
            public Action build() {
                // Remote inputs are written into the extras only when any were added, so an action
                // with no inputs and no getExtras() call keeps null extras.
                if (!mRemoteInputs.isEmpty()) {
                    getExtras().putParcelableArray(
                            EXTRA_REMOTE_INPUTS,
                            mRemoteInputs.toArray(new RemoteInput[mRemoteInputs.size()]));
                }
                return new Action(mIcon, mTitle, mIntent, mExtras);
            }
        }
    }

    /**
     * A builder for {@link Notification} objects that composes a
     * {@link android.support.v4.app.NotificationCompat.Builder}.
     *
     * <p>This builder tracks a reference to a
     * {@link android.support.v4.app.NotificationCompat.Builder}. The basic notification structure
     * the compat builder provides is specified by the developer, and this class will
     * add on or overwrite any wearable-specific elements to that base notification.
     */
    public static final class Builder {
        private final NotificationCompat.Builder mBuilder;

        private final List<Action> mActions = new ArrayList<Action>();
        private boolean mLocalOnly;
        private boolean mMinPriority;
        private PendingIntent mDisplayIntent;
        private final List<Notification> mPages = new ArrayList<Notification>();
        private String mGroupKey;
        /**
         * Boxed so it is set exactly when mGroupKey is set through setGroup; build() unboxes it
         * only when mGroupKey is non-null.
         */
        private Integer mGroupOrder;
        private boolean mHintHideIcon;
        private int mBigActionIcon;
        private CharSequence mBigActionSubtext;
        private ArrayList<RemoteInput> mRemoteInputsForContentIntent;
        private Bundle mExtras;
        /** How many of mActions were already added to the compat builder by an earlier build(). */
        private int mCompatActionCount;

        /**
         * Constructs a Builder object with a compat builder; all APIs will operate upon or with
         * this {@link NotificationCompat.Builder}.
         */
        public Builder(NotificationCompat.Builder builder) {
            mBuilder = builder;
        }

        /**
         * Constructs a Builder by wrapping a {@link Context} object. The builder will construct
         * a compat builder on the user's behalf.
         */
        public Builder(Context context) {
            mBuilder = new NotificationCompat.Builder(context);
        }

        /**
         * Get the {@link NotificationCompat.Builder} this wearable builder wraps. This allows
         * the developer to set basic notification attributes that this builder doesn't wrap.
         */
        public NotificationCompat.Builder getCompatBuilder() {
            return mBuilder;
        }

        /**
         * Add an action to this notification.
         *
         * @param action The {@link Action} object to add.
         */
        public Builder addAction(Action action) {
            mActions.add(action);
            return this;
        }

        /**
         * Set whether this notification should be filtered out of non-local listeners. If this is
         * true then the notification will not be visible or readable by wearable listeners, and
         * will only appear on the device it was originally created on.
         *
         * If this is set to false, the notification will show up on all connected wearable devices.
         *
         * @param localOnly Whether this notification should only show on the device it was created
         *                  on, or the default, all connected wearable devices.
         *                  Defaults to {@code false}
         */
        public Builder setLocalOnly(boolean localOnly) {
            mLocalOnly = localOnly;
            return this;
        }

        /**
         * Set this notification to have the lowest priority, which hides it from the status bar and
         * signals that it is not contextually relevant.
         *
         * Intended for use with secondary pages added via
         * {@link #addPage(android.app.Notification)}.
         *
         */
        public Builder setMinPriority() {
            mMinPriority = true;
            return this;
        }

        /**
         * Set the intent that gets fired to display more info about this notification specifically
         * from within the wearable device.
         *
         * @param intent the {@link android.app.PendingIntent} that is fired to display more content.
         */
        public Builder setDisplayIntent(PendingIntent intent) {
            mDisplayIntent = intent;
            return this;
        }

        /**
         * Adds a page to this notification. Pages will show up underneath this notification,
         * and can contain more detailed information, or easier actions.
         *
         * @param page the notification page to add.
         */
        public Builder addPage(Notification page) {
            mPages.add(page);
            return this;
        }

        /**
         * Adds a list of pages to this notification. Pages will show up underneath this
         * notification, and can contain more detailed information, or easier actions.
         *
         * @param pages a collection of notification pages to add.
         */
        public Builder addPages(Collection<Notification> pages) {
            mPages.addAll(pages);
            return this;
        }
        /**
         * Associate this notification with other notifications so they can be shown as a stack.
         */
        public Builder setGroup(String groupKey, int groupOrder) {
            mGroupKey = groupKey;
            mGroupOrder = groupOrder;
            return this;
        }

        /**
         * Associate this notification with other notifications so they can be shown as a stack.
         */
        public Builder setGroup(String groupKey) {
            return setGroup(groupKey, GROUP_ORDER_DEFAULT);
        }

        /**
         * Sets the hint that this notification's icon should not be displayed.
         *
         * @param hintHideIcon {@code true} to hide the icon, {@code false} otherwise.
         */
        public Builder setHintHideIcon(boolean hintHideIcon) {
            mHintHideIcon = hintHideIcon;
            return this;
        }

        /**
         * Sets an icon that goes with the content intent.
         *
         * @param icon the icon to display, such as a phone for a call intent.
         */
        public Builder setBigActionIcon(int icon) {
            return setBigActionIcon(icon, null);
        }

        /**
         * Sets an icon that goes with the content intent.
         *
         * @param icon the icon to display, such as a phone for a call intent.
         * @param subtext optional subtext for the big icon, such as the name of a contact being
         *                called.
         */
        public Builder setBigActionIcon(int icon, CharSequence subtext) {
            mBigActionIcon = icon;
            mBigActionSubtext = subtext;
            return this;
        }

        /**
         * Get an object where any wearable-specific extensions to the notification can be put.
         */
        public Bundle getExtras() {
            if (mExtras == null) {
                mExtras = new Bundle();
            }
            return mExtras;
        }

        /**
         * Adds a remote input for the content intent.
         *
         * @param remoteInput the {@link android.preview.support.wearable.notifications.RemoteInput}
         *                    to add to the content intent.
         */
        public Builder addRemoteInputForContentIntent(RemoteInput remoteInput) {
            if (mRemoteInputsForContentIntent == null) {
                mRemoteInputsForContentIntent = new ArrayList<RemoteInput>();
            }
            mRemoteInputsForContentIntent.add(remoteInput);
            return this;
        }

        /**
         * Apply all the wearable-specific extensions to the compat builder's {@link Notification},
         * and return it.
         */
        public Notification build() {
            // Actions must be added to the compat builder before build() so they appear in the
            // notification's actions array.
            if (!mActions.isEmpty()) {
                populateCompatActions();
            }
            // Everything below writes into the built notification's extras; below API 16 those
            // extras are null and each setter does nothing.
            Notification notif = mBuilder.build();
            // The extras from getExtras() are merged first, so the wearable setters below
            // overwrite any of the same keys.
            if (mExtras != null) {
                populateExtras(notif);
            }
            // Must be called after the central notification is built.
            if (!mActions.isEmpty()) {
                // Action indices can only be computed from the finished notification's actions
                // array.
                populateActionExtras(notif);
            }
            if (mLocalOnly) {
                WearableNotifications.setLocalOnly(notif, mLocalOnly);
            }
            if (mMinPriority) {
                WearableNotifications.setMinPriority(notif);
            }
            if (mDisplayIntent != null) {
                WearableNotifications.setDisplayIntent(notif, mDisplayIntent);
            }
            if (!mPages.isEmpty()) {
                WearableNotifications.setPages(notif,
                        mPages.toArray(new Notification[mPages.size()]));
            }
            if (mGroupKey != null) {
                WearableNotifications.setGroup(notif, mGroupKey, mGroupOrder);
            }
            if (mHintHideIcon) {
                WearableNotifications.setHintHideIcon(notif, mHintHideIcon);
            }
            // An icon of 0 with no subtext counts as unset.
            if (mBigActionIcon != 0 || mBigActionSubtext != null) {
                WearableNotifications.setBigActionIcon(notif, mBigActionIcon, mBigActionSubtext);
            }
            if (mRemoteInputsForContentIntent != null) {
                WearableNotifications.setContentIntentRemoteInputs(notif,
                        mRemoteInputsForContentIntent.toArray(
                                new RemoteInput[mRemoteInputsForContentIntent.size()]));
            }

            return notif;
        }

        // Merge any extras set via getExtras() into the notification's extras.
        // Keys already present on the notification keep their existing values.
        private void populateExtras(Notification notif) {
            Bundle extras = WearableNotifications.getExtras(notif);
            if (extras != null) {
                // Builder extras never overwrite keys already on the notification; for example, a
                // key set both here and by the compat builder keeps the compat builder's value.
                Bundle mergeBundle = new Bundle(mExtras);
                for (String key : mExtras.keySet()) {
                    if (extras.containsKey(key)) {
                        mergeBundle.remove(key);
                    }
                }
                extras.putAll(mergeBundle);
            }
        }

        private void populateCompatActions() {
            for (Action action : mActions.subList(mCompatActionCount, mActions.size())) {
                mBuilder.addAction(action.icon, action.title, action.actionIntent);
            }
            mCompatActionCount = mActions.size();
        }

        /**
         * Wearable actions were appended last, so they hold the final indices. For example, 2
         * actions set directly on the compat builder plus 3 wearable ones give indices 2 to 4.
         */
        private void populateActionExtras(Notification notif) {
            int count = NotificationsUtil.getActionCount(notif);
            int compatCount = mActions.size();
            int baseIndex = count - compatCount;

            int index = baseIndex;
            for (Action action : mActions) {
                // Actions with null extras are skipped, but the index still advances so later
                // actions keep their positions.
                if (action.extras != null) {
                    NotificationsUtil.setActionExtras(notif, index, action.extras);
                }
                index++;
            }
        }
    }
}
