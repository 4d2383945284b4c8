/*
 * Groups one set of collected views: a clock view, a carrier view, and four lists of snapshot
 * sources for status icons, notification icons, status chips and chip metrics. The fields are
 * final and keep the lists exactly as they were passed in.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.widget.TextView;

import java.util.ArrayList;

final class CollectedIcons {
    final TextView clockView;
    final ArrayList<SnapshotSource> statusIcons;
    final ArrayList<SnapshotSource> notificationIcons;
    final ArrayList<SnapshotSource> statusChips;
    final ArrayList<SnapshotSource> statusChipMetrics;
    final TextView carrierView;

    CollectedIcons(
            TextView clockView,
            ArrayList<SnapshotSource> statusIcons,
            ArrayList<SnapshotSource> notificationIcons,
            ArrayList<SnapshotSource> statusChips,
            ArrayList<SnapshotSource> statusChipMetrics,
            TextView carrierView) {
        this.clockView = clockView;
        this.statusIcons = statusIcons;
        this.notificationIcons = notificationIcons;
        this.statusChips = statusChips;
        this.statusChipMetrics = statusChipMetrics;
        this.carrierView = carrierView;
    }
}
