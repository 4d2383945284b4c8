/*
 * Keeps a numbered set of ongoing notifications, with ids DEBUG_ID_BASE+1 up to DEBUG_ID_BASE+50,
 * in line with a count stored in private SharedPreferences. The setters write preferences and call
 * applyPending. applyPending cancels numbers above the visible count, removes other notifications
 * of this package that look like group summaries, reposts 1..visible, then arms a delayed recovery
 * check and the cycle ticker. Cycle mode makes the visible count bounce between 0 and the desired
 * count every two seconds on the main looper. The recovery runs at most once until the flag is
 * reset, and the flag is reset per boot by comparing a stored boot-time estimate.
 */
package se.alvolix.statusbartweak.shell.debug;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import se.alvolix.statusbartweak.shell.ui.MainActivity;

/** Posts and manages the Debug Icons notifications used to test status bar system icon groups. */
public final class DebugNotifications {
    private static final int MIN_COUNT = 0;
    /**
     * MAX_COUNT also bounds which notification ids are treated as numbered debug ids.
     */
    private static final int MAX_COUNT = 50;

    private static final String PREFS = "sbt_debug_notifications";
    private static final String KEY_DESIRED = "debug_icon_count";
    /**
     * Once true, runAutoGroupRecovery does nothing until a count change, a cycle toggle or a new
     * boot epoch clears it.
     */
    private static final String KEY_RECOVERY_USED = "debug_autogroup_recovery_used";
    /**
     * Estimated wall-clock time of boot, used to notice a reboot and reset KEY_RECOVERY_USED.
     */
    private static final String KEY_BOOT_EPOCH = "debug_boot_epoch";
    private static final String KEY_CYCLE_ENABLED = "debug_icon_cycle_enabled";
    /**
     * Cycle position (0..desired) and direction (1 going up, -1 going down).
     */
    private static final String KEY_CYCLE_CURRENT = "debug_icon_cycle_current";
    private static final String KEY_CYCLE_DIRECTION = "debug_icon_cycle_direction";
    private static final String CHANNEL_ID = "sbt_debug_icons";
    private static final String CHANNEL_NAME = "Debug Icons";
    private static final String GROUP_PREFIX = "sbt_debug_";
    private static final String SHORTCUT_PREFIX = "sbt_debug_shortcut_";
    private static final String EXTRA_DEBUG_NOTIFICATION = "sbt_debug_notification";
    private static final String EXTRA_DEBUG_NUMBER = "sbt_debug_number";
    /**
     * The notification id is DEBUG_ID_BASE plus the number, so number 7 is posted as id 10007.
     */
    private static final int DEBUG_ID_BASE = 10000;
    private static final long AUTO_GROUP_CHECK_DELAY_MS = 3500L;
    private static final long CYCLE_STEP_MS = 2000L;
    /**
     * Differences in the boot estimate below this are treated as jitter; a larger difference
     * counts as a new boot.
     */
    private static final long BOOT_EPOCH_TOLERANCE_MS = 5000L;

    private static final Handler RECOVERY_HANDLER = new Handler(Looper.getMainLooper());
    private static final Handler CYCLE_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Set while a recovery is cancelling and reposting, so scheduling and running are refused
     * meanwhile.
     */
    private static boolean recoveryInProgress;
    @Nullable
    private static Runnable recoveryRunnable;
    @Nullable
    private static Runnable cycleRunnable;

    private DebugNotifications() {
    }

    /** Current desired notification count for Debug Icons. */
    public static int getDesiredCount(@NonNull Context context) {
        // Returns the raw stored value; applyPending clamps it before use.
        return prefs(context).getInt(KEY_DESIRED, 0);
    }

    public static int clampCount(int requested) {
        // Example: -3 becomes 0, 80 becomes 50, and 12 stays 12.
        return Math.min(MAX_COUNT, Math.max(MIN_COUNT, requested));
    }

    public static boolean isCycleEnabled(@NonNull Context context) {
        return prefs(context).getBoolean(KEY_CYCLE_ENABLED, false);
    }

    /** Turn cycle mode on or off; rebuilds notifications to match the (reset) cycle state. */
    public static void setCycleEnabled(@NonNull Context context, boolean enabled) {
        SharedPreferences.Editor edit = prefs(context).edit().putBoolean(KEY_CYCLE_ENABLED, enabled);
        // Enabling restarts the bounce at position 0 going up; disabling leaves the old position
        // stored.
        if (enabled) {
            edit.putInt(KEY_CYCLE_CURRENT, 0);
            edit.putInt(KEY_CYCLE_DIRECTION, 1);
        }
        // Clearing the recovery flag gives the rebuild one fresh recovery attempt.
        edit.putBoolean(KEY_RECOVERY_USED, false).apply();
        applyPending(context);
    }

    /** Set desired notification count and rebuild debug notifications. */
    public static void setDesiredCount(@NonNull Context context, int requested) {
        // The count is stored already clamped, so this path only ever writes 0..50.
        int clamped = clampCount(requested);
        prefs(context).edit()
                .putInt(KEY_DESIRED, clamped)
                .putBoolean(KEY_RECOVERY_USED, false)
                .apply();
        applyPending(context);
    }

    /**
     * Rebuild exact notification set for target count:
     * cancel numbers above target, upsert numbers [1..target],
     * and handle bounded auto-group recovery if needed.
     */
    public static void applyPending(@NonNull Context context) {
        // Returns before any preference or scheduler change, so a cycle ticker that is already
        // running keeps its timer.
        if (!hasPostNotificationsPermission(context)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = prefs(appContext);
        // Runs first so that after a reboot the recovery flag is cleared before
        // scheduleAutoGroupRecovery reads it.
        ensureBootEpoch(prefs);

        int desired = clampCount(prefs.getInt(KEY_DESIRED, 0));
        // In cycle mode this is the cycle position. For example, desired 5 at position 2 posts
        // only numbers 1 and 2.
        int visible = resolveDesiredVisibleCount(prefs, desired);
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        ensureChannel(manager);
        // Stale higher numbers and summaries are removed before reposting. notify then updates
        // existing ids 1..visible in place rather than stacking duplicates.
        cancelDebugNotificationsAbove(appContext, manager, visible);
        cleanupAutoGroupSummaries(appContext, manager);
        postDebugNotifications(appContext, manager, visible);
        if (visible > 0) {
            scheduleAutoGroupRecovery(appContext);
        } else {
            cancelAutoGroupRecovery();
        }
        // Uses desired rather than visible, so a cycle sitting at position 0 keeps ticking while
        // the desired count is above 0.
        syncCycleScheduler(appContext, prefs, desired);
    }

    /** Returns true when POST_NOTIFICATIONS is granted. */
    public static boolean hasPostNotificationsPermission(@NonNull Context context) {
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    @NonNull
    private static SharedPreferences prefs(@NonNull Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Called on every rebuild; re-creating an existing channel id does not reset an importance the
     * user has changed.
     */
    private static void ensureChannel(@NonNull NotificationManager manager) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Debug notification icons for StatusBarTweak");
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    @NonNull
    private static Notification buildDebugNotification(@NonNull Context context, int number) {
        Intent open = MainActivity.newOpenDebugIntent(context);
        // The delete PendingIntent uses the number as request code. Since extras do not make
        // PendingIntents distinct, a shared code with FLAG_UPDATE_CURRENT would make every
        // notification carry the last number.
        int openFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent contentIntent = PendingIntent.getActivity(context, /* requestCode= */ 0, open, openFlags);

        Intent delete = DebugNotificationDeleteReceiver.newIntent(context, number);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, number, delete, openFlags);

        // This marker lets isDebugAutoGroupSummary tell the posted items apart from summaries the
        // platform adds.
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_DEBUG_NOTIFICATION, true);
        extras.putInt(EXTRA_DEBUG_NUMBER, number);

        // Each number gets its own group key, such as sbt_debug_3, and a two-digit sort key such
        // as "03", so 10 sorts after 09.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(createNumberIcon(context, number))
                .setContentTitle("Debug icon " + number)
                .setContentText("StatusBarTweak")
                .setShowWhen(false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STATUS)
                .setGroup(groupKey(number))
                .setSortKey(String.format(Locale.ROOT, "%02d", number))
                .setShortcutId(SHORTCUT_PREFIX + number)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .addExtras(extras);

        Notification notification = builder.build();
        // Keep debug notifications ongoing and not clearable by the user.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        return notification;
    }

    @NonNull
    private static Icon createNumberIcon(@NonNull Context context, int number) {
        // A 48 dp square, e.g. 144 px at density 3.0.
        int size = dpToPx(context, 48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Hue steps 37 degrees per number: 1 gives 37, 9 gives 333, 10 gives 10 (370 mod 360), so
        // nearby numbers get distinct colours.
        float hue = (number * 37.0f) % 360.0f;
        int color = Color.HSVToColor(new float[]{hue, 0.6f, 0.9f});
        bgPaint.setColor(color);
        canvas.drawRect(0f, 0f, size, size, bgPaint);

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        String text = String.valueOf(number);
        // Two-digit labels are scaled down so they still fit inside the icon.
        float textSize = size * (text.length() >= 2 ? 0.45f : 0.6f);
        textPaint.setTextSize(textSize);

        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        float centerX = size / 2f;
        // Subtracting the bounds' vertical centre shifts the baseline so the glyphs sit centred
        // vertically, not just above the middle.
        float centerY = size / 2f - bounds.exactCenterY();
        canvas.drawText(text, centerX, centerY, textPaint);

        return Icon.createWithBitmap(bitmap);
    }

    private static void cancelDebugNotificationsAbove(@NonNull Context context,
            @NonNull NotificationManager manager,
            int desired) {
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            if (!isOwnNotification(context, sbn)) {
                continue;
            }
            int number = sbn.getId() - DEBUG_ID_BASE;
            // The 1..MAX_COUNT check keeps the package's other notifications, such as summaries,
            // from being treated as numbered ones.
            if (number > desired && number >= 1 && number <= MAX_COUNT) {
                cancel(manager, sbn);
            }
        }
    }

    private static void cleanupAutoGroupSummaries(@NonNull Context context,
            @NonNull NotificationManager manager) {
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            // Summaries are cancelled on every rebuild; the delayed recovery handles one that
            // appears after this point.
            if (isDebugAutoGroupSummary(context, sbn)) {
                cancel(manager, sbn);
            }
        }
    }

    /**
     * Recovery is scheduled after a short delay so Android has time to add/stabilize any
     * platform-created auto-group summary before we inspect active notifications.
     */
    private static void scheduleAutoGroupRecovery(@NonNull Context context) {
        SharedPreferences prefs = prefs(context);
        ensureBootEpoch(prefs);
        // Skips when recovery has already been used this epoch or one is running now.
        if (prefs.getBoolean(KEY_RECOVERY_USED, false) || recoveryInProgress) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // Drops any earlier pending check, so the 3.5 s delay restarts from the latest rebuild.
        cancelAutoGroupRecovery();
        recoveryRunnable = () -> runAutoGroupRecovery(appContext);
        RECOVERY_HANDLER.postDelayed(recoveryRunnable, AUTO_GROUP_CHECK_DELAY_MS);
    }

    /**
     * One-time bounded recovery:
     * if an unexpected auto-group summary appears, cancel all debug notifications and repost once.
     */
    private static void runAutoGroupRecovery(@Nullable Context context) {
        // Everything is checked again because permission, count or flag may have changed during
        // the delay.
        if (recoveryInProgress || context == null || !hasPostNotificationsPermission(context)) {
            return;
        }
        SharedPreferences prefs = prefs(context);
        ensureBootEpoch(prefs);
        if (prefs.getBoolean(KEY_RECOVERY_USED, false)) {
            return;
        }
        int desired = resolveDesiredVisibleCount(prefs, clampCount(prefs.getInt(KEY_DESIRED, 0)));
        if (desired <= 0) {
            return;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || !hasAutoGroupSummary(context, manager)) {
            return;
        }

        recoveryInProgress = true;
        try {
            // The flag is written before reposting, so a summary that returns after this repost
            // does not trigger another recovery.
            prefs.edit().putBoolean(KEY_RECOVERY_USED, true).apply();
            cancelDebugNotificationsAndSummaries(context, manager);
            postDebugNotifications(context, manager, desired);
        } finally {
            recoveryInProgress = false;
        }
    }

    private static void postDebugNotifications(@NonNull Context context,
            @NonNull NotificationManager manager,
            int desired) {
        for (int number = 1; number <= desired; number++) {
            Notification notification = buildDebugNotification(context, number);
            // Posting with the same id replaces that number's existing notification.
            manager.notify(DEBUG_ID_BASE + number, notification);
        }
    }

    private static void cancelAutoGroupRecovery() {
        if (recoveryRunnable != null) {
            RECOVERY_HANDLER.removeCallbacks(recoveryRunnable);
            recoveryRunnable = null;
        }
    }

    private static boolean hasAutoGroupSummary(@NonNull Context context,
            @NonNull NotificationManager manager) {
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            if (isDebugAutoGroupSummary(context, sbn)) {
                return true;
            }
        }
        return false;
    }

    private static void cancelDebugNotificationsAndSummaries(@NonNull Context context,
            @NonNull NotificationManager manager) {
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            if (!isOwnNotification(context, sbn)) {
                continue;
            }
            // Only own notifications reach here; both numbered items and stray summaries are
            // removed before the clean repost.
            if (isDebugId(sbn.getId()) || isDebugAutoGroupSummary(context, sbn)) {
                cancel(manager, sbn);
            }
        }
    }

    private static void ensureBootEpoch(@NonNull SharedPreferences prefs) {
        // Wall clock minus uptime estimates boot time and stays nearly constant within one boot.
        // For example, 1,000,000 ms wall time with 400,000 ms uptime gives 600,000.
        long nowEpoch = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long storedEpoch = prefs.getLong(KEY_BOOT_EPOCH, -1L);
        // The -1 default (never stored) also triggers a write, as does a jump over 5 s such as a
        // reboot or a large clock change.
        if (storedEpoch <= 0 || Math.abs(storedEpoch - nowEpoch) > BOOT_EPOCH_TOLERANCE_MS) {
            prefs.edit()
                    .putLong(KEY_BOOT_EPOCH, nowEpoch)
                    .putBoolean(KEY_RECOVERY_USED, false)
                    .apply();
        }
    }

    private static int dpToPx(@NonNull Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel, e.g. 48 dp at density 1.33 gives 63.84 + 0.5,
        // which truncates to 64.
        return (int) (dp * density + 0.5f);
    }

    private static boolean isDebugId(int id) {
        int number = id - DEBUG_ID_BASE;
        // Ids 10001 to 10050 qualify; 10000 and 10051 do not.
        return number >= 1 && number <= MAX_COUNT;
    }

    @NonNull
    private static String groupKey(int number) {
        return GROUP_PREFIX + number;
    }

    private static boolean isDebugNotification(@NonNull Notification notification) {
        Bundle extras = notification.extras;
        return extras != null && extras.getBoolean(EXTRA_DEBUG_NOTIFICATION, false);
    }

    private static boolean isDebugAutoGroupSummary(@NonNull Context context,
            @NonNull StatusBarNotification sbn) {
        // A summary here is an own notification outside the numbered ids, without the debug
        // marker, whose group is missing or does not start with GROUP_PREFIX.
        if (!isOwnNotification(context, sbn) || isDebugId(sbn.getId())) {
            return false;
        }
        Notification notification = sbn.getNotification();
        if (notification == null || isDebugNotification(notification)) {
            return false;
        }
        String group = notification.getGroup();
        return group == null || !group.startsWith(GROUP_PREFIX);
    }

    private static boolean isOwnNotification(@NonNull Context context,
            @NonNull StatusBarNotification sbn) {
        return context.getPackageName().equals(sbn.getPackageName());
    }

    private static void cancel(@NonNull NotificationManager manager,
            @NonNull StatusBarNotification sbn) {
        // Cancelling must match the tag used when the notification was posted, so a tagged
        // notification is cancelled by tag and id together.
        if (sbn.getTag() != null) {
            manager.cancel(sbn.getTag(), sbn.getId());
        } else {
            manager.cancel(sbn.getId());
        }
    }

    /**
     * The icon count actually posted as notifications: desired_count normally, or the cycle's
     * current index while cycle mode is enabled.
     */
    private static int resolveDesiredVisibleCount(@NonNull SharedPreferences prefs, int desired) {
        if (!prefs.getBoolean(KEY_CYCLE_ENABLED, false)) {
            return desired;
        }
        // A position above a lowered desired count is pulled down and saved; for example, position
        // 8 with desired 5 becomes 5.
        int current = clampCount(prefs.getInt(KEY_CYCLE_CURRENT, 0));
        if (current > desired) {
            prefs.edit().putInt(KEY_CYCLE_CURRENT, desired).apply();
            return desired;
        }
        return current;
    }

    private static void syncCycleScheduler(@NonNull Context context,
            @NonNull SharedPreferences prefs,
            int desired) {
        if (prefs.getBoolean(KEY_CYCLE_ENABLED, false) && desired > 0) {
            startCycleScheduler(context);
        } else {
            stopCycleScheduler();
        }
    }

    private static void startCycleScheduler(@NonNull Context appContext) {
        // Only one ticker exists at a time; a second start while one is running is ignored.
        if (cycleRunnable != null) {
            return;
        }
        cycleRunnable = new Runnable() {
            @Override
            public void run() {
                if (!advanceCycleAndApply(appContext)) {
                    stopCycleScheduler();
                    return;
                }
                // Reposts itself after each successful step, so the loop runs until a step returns
                // false or stopCycleScheduler removes it.
                CYCLE_HANDLER.postDelayed(this, CYCLE_STEP_MS);
            }
        };
        // The first step comes one interval after starting, not immediately.
        CYCLE_HANDLER.postDelayed(cycleRunnable, CYCLE_STEP_MS);
    }

    private static void stopCycleScheduler() {
        if (cycleRunnable != null) {
            CYCLE_HANDLER.removeCallbacks(cycleRunnable);
            cycleRunnable = null;
        }
    }

    /**
     * Advance one bouncing step (0 -> desired -> 0 ...) and rebuild. Resets the cycle state
     * once desired_count has dropped to 0.
     *
     * @return true if the caller should keep ticking this cycle, false if it should stop.
     */
    private static boolean advanceCycleAndApply(@NonNull Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_CYCLE_ENABLED, false)) {
            return false;
        }
        int desired = clampCount(prefs.getInt(KEY_DESIRED, 0));
        if (desired <= 0) {
            // Count dropped to 0: reset to position 0 going up, rebuild so every numbered
            // notification is cancelled, and tell the ticker to stop.
            prefs.edit().putInt(KEY_CYCLE_CURRENT, 0).putInt(KEY_CYCLE_DIRECTION, 1).apply();
            applyPending(context);
            return false;
        }
        int current = clampCount(prefs.getInt(KEY_CYCLE_CURRENT, 0));
        current = Math.min(current, desired);
        int direction = prefs.getInt(KEY_CYCLE_DIRECTION, 1);
        // Any stored direction other than -1 is treated as going up and normalised to 1.
        if (direction == -1) {
            current--;
        } else {
            current++;
            direction = 1;
        }
        // Trace with desired 3: 0, 1, 2, 3 (turns down), 2, 1, 0 (turns up), 1, and so on.
        if (current >= desired) {
            current = desired;
            direction = -1;
        } else if (current <= 0) {
            current = 0;
            direction = 1;
        }
        prefs.edit()
                .putInt(KEY_CYCLE_CURRENT, current)
                .putInt(KEY_CYCLE_DIRECTION, direction)
                .apply();
        // The nested syncCycleScheduler sees cycleRunnable already set and leaves the ticker
        // alone; run then posts the next step.
        applyPending(context);
        return true;
    }
}
