/*
 * Holds the result of one layout pass: the clock and carrier placements and three lists of
 * snapshot placements for chips, status items and notifications. The two with-methods build a copy
 * that swaps one placement.
 */
package se.alvolix.statusbartweak.runtime.render;

import java.util.ArrayList;

final class LayoutPlan {
    final ClockPlacement clockPlacement;
    /**
     * The fields are final but the lists are mutable, and the copies made by the with-methods hold
     * the same list objects, so a change to a list through one plan shows in every plan derived
     * from it.
     */
    final ArrayList<SnapshotPlacement> chipPlacements;
    final ArrayList<SnapshotPlacement> statusPlacements;
    final ArrayList<SnapshotPlacement> notificationPlacements;
    final ClockPlacement carrierPlacement;

    LayoutPlan(
        ClockPlacement clockPlacement,
        ArrayList<SnapshotPlacement> chipPlacements,
        ArrayList<SnapshotPlacement> statusPlacements,
        ArrayList<SnapshotPlacement> notificationPlacements,
        ClockPlacement carrierPlacement
    ) {
        this.clockPlacement = clockPlacement;
        this.chipPlacements = chipPlacements;
        this.statusPlacements = statusPlacements;
        this.notificationPlacements = notificationPlacements;
        this.carrierPlacement = carrierPlacement;
    }

    LayoutPlan withClockPlacement(ClockPlacement clockPlacement) {
        return new LayoutPlan(
            clockPlacement,
            chipPlacements,
            statusPlacements,
            notificationPlacements,
            carrierPlacement
        );
    }

    /**
     * Keeps the current clock placement and all three lists as they are; only the carrier
     * placement differs from this plan.
     */
    LayoutPlan withCarrierPlacement(ClockPlacement carrierPlacement) {
        return new LayoutPlan(
            clockPlacement,
            chipPlacements,
            statusPlacements,
            notificationPlacements,
            carrierPlacement
        );
    }
}
