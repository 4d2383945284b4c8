/*
 * Stand-in for the rest of system_server, which is not rebuilt here, around the real
 * NotificationManagerService: its enqueue needs services only system_server starts, so this
 * subclass answers for it by recording each notification it is handed ("package/id"). Hooks stay
 * on the real class's methods; a call through them that reaches the original lands here.
 */
package com.android.server.notification;

import android.app.Notification;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StandInNotificationManagerService extends NotificationManagerService {
    public final List<String> enqueued = new ArrayList<>();

    public StandInNotificationManagerService(Context context) {
        super(context);
    }

    @Override
    void enqueueNotificationInternal(String pkg, String opPkg, int callingUid, int callingPid,
            String tag, int id, Notification notification, int incomingUserId,
            boolean byForegroundService) {
        enqueued.add(pkg + "/" + id);
    }
}
