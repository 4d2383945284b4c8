/*
 * Recognizes an ongoing-call status chip by scanning a view subtree for matching class or id
 * names, and checks through the telecom service whether a call is active. Combining the two flags
 * a call chip that is showing while no call is in progress.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.Manifest;
import android.content.pm.PackageManager;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Locale;

import se.alvolix.statusbartweak.runtime.ViewIdNames;

public final class StatusChipCallSupport {
    private StatusChipCallSupport() {}

    public static boolean isInactiveCallChip(View view) {
        return isCallChip(view) && !isPhoneCallActive(view);
    }

    public static boolean isCallChip(View view) {
        if (view == null) return false;
        // Breadth-first walk over the view tree, checking at most 48 views.
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(view);
        int visited = 0;
        // Because the post-increment is compared before it rises, at most 48 views are taken off
        // the queue; anything still queued after that is ignored and the method returns false.
        while (!queue.isEmpty() && visited++ < 48) {
            View current = queue.removeFirst();
            // Lowercasing with Locale.ROOT keeps the substring match the same on every device
            // locale.
            String className = current.getClass().getName().toLowerCase(Locale.ROOT);
            String idName = ViewIdNames.idName(current).toLowerCase(Locale.ROOT);
            // Class names are matched in both spellings, and id names only in the underscored
            // form.
            if (className.contains("ongoingcall")
                    || className.contains("ongoing_call")
                    || idName.contains("ongoing_call")) {
                return true;
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.addLast(group.getChildAt(i));
                }
            }
        }
        return false;
    }

    /**
     * Returns false rather than throwing when the view or its context is null, the phone-state
     * permission is not granted, the telecom service is unavailable, or the query raises a runtime
     * exception.
     */
    public static boolean isPhoneCallActive(View view) {
        if (view == null || view.getContext() == null) return false;
        if (view.getContext().checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            TelecomManager telecom = view.getContext().getSystemService(TelecomManager.class);
            return telecom != null && telecom.isInCall();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
