/*
 * Handles the delete broadcast that each debug notification carries and reposts the debug set
 * through DebugNotifications.applyPending. It does this only while the notification's number is
 * still within the stored desired count. newIntent builds that broadcast with an explicit
 * component, the action and the number.
 */
package se.alvolix.statusbartweak.shell.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/** Rebuilds the Debug Icons notifications after one of them is swiped away. */
public final class DebugNotificationDeleteReceiver extends BroadcastReceiver {
    private static final String ACTION = "se.alvolix.statusbartweak.DEBUG_DELETE";
    private static final String EXTRA_NUMBER = "number";

    @NonNull
    static Intent newIntent(@NonNull Context context, int number) {
        Intent intent = new Intent(context, DebugNotificationDeleteReceiver.class);
        intent.setAction(ACTION);
        intent.putExtra(EXTRA_NUMBER, number);
        return intent;
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        if (!ACTION.equals(intent.getAction())) {
            return;
        }
        int number = intent.getIntExtra(EXTRA_NUMBER, 0);
        int visibleCount = DebugNotifications.getDesiredCount(context);
        // A number of 0 (the default when the extra is missing) or one above the desired count
        // belongs to a notification that was meant to be gone, so nothing is reposted.
        if (number <= 0 || number > visibleCount) {
            return;
        }
        DebugNotifications.applyPending(context);
    }
}
