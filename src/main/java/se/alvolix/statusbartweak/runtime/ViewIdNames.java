/*
 * Turns a view's numeric id into its resource entry name and checks views against an expected
 * name. It returns an empty string whenever no name can be resolved.
 */
package se.alvolix.statusbartweak.runtime;

import android.content.res.Resources;
import android.view.View;

public final class ViewIdNames {
    private ViewIdNames() {
    }

    public static String idName(View view) {
        // An id whose top byte is zero has no package part, as with generated ids, so it is
        // skipped before any resource lookup.
        if (view == null
                || view.getId() == View.NO_ID
                || view.getId() >>> 24 == 0) {
            return "";
        }

        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException ignored) {
            return "";
        }
    }

    public static boolean hasIdName(View view, String idName) {
        // A null expected name never matches. Because idName() returns empty text rather than
        // null, an empty expected name matches views that have no resolvable name.
        return idName != null && idName.equals(idName(view));
    }
}
