/*
 * Static helpers for building intent filters and registering broadcast receivers with
 * Context.RECEIVER_EXPORTED on the application context. filter builds the IntentFilter.
 * registerInvalidatingReceiver wraps a Runnable in a receiver and hands it to
 * registerExportedOnApplicationContext. readExportedSticky registers no receiver and only reads
 * the current sticky broadcast. Every registration goes through applicationContext, which falls
 * back to the given context when getApplicationContext returns null.
 */
package se.alvolix.statusbartweak.runtime.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BroadcastReceiverSupport {
    private BroadcastReceiverSupport() {
    }

    @NonNull
    public static IntentFilter filter(@NonNull String firstAction, @Nullable String... moreActions) {
        IntentFilter out = new IntentFilter(firstAction);
        // A null varargs array and null entries inside it are both skipped, so firstAction may end
        // up as the only action.
        if (moreActions != null) {
            for (String action : moreActions) {
                if (action != null) {
                    out.addAction(action);
                }
            }
        }
        return out;
    }

    @Nullable
    public static Intent registerExportedOnApplicationContext(
            @NonNull Context context,
            @NonNull BroadcastReceiver receiver,
            @NonNull IntentFilter filter
    ) {
        // Returns whatever registerReceiver returns: the latest sticky intent matching the filter,
        // or null when there is none.
        return applicationContext(context).registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    @Nullable
    public static Intent registerInvalidatingReceiver(
            @NonNull Context context,
            @Nullable Runnable invalidator,
            @NonNull IntentFilter filter
    ) {
        // The receiver ignores the intent's contents, so any matching broadcast just runs the
        // invalidator. A null invalidator leaves a registered receiver that does nothing.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                if (invalidator != null) {
                    invalidator.run();
                }
            }
        };
        return registerExportedOnApplicationContext(context, receiver, filter);
    }

    @Nullable
    public static Intent readExportedSticky(@NonNull Context context, @NonNull IntentFilter filter) {
        // A null receiver registers nothing lasting; the call only returns the matching sticky
        // broadcast, or null.
        return applicationContext(context).registerReceiver(null, filter, Context.RECEIVER_EXPORTED);
    }

    @NonNull
    private static Context applicationContext(@NonNull Context context) {
        Context appContext = context.getApplicationContext();
        // Some contexts return null here, and the caller's own context is used then.
        return appContext == null ? context : appContext;
    }
}
