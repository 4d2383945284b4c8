/*
 * Placement keys for items created by this module; the charging chip key is always kept by the
 * status icon filter.
 */
package se.alvolix.statusbartweak.runtime.render;

final class SnapshotKeys
{
    static final String CHARGING_BATTERY_CHIP = "statusbartweak:charging_battery_chip";
    static final String EMPTY_CHIP = "statusbartweak:empty_chip";
    static final String EMPTY_ICON_CONTAINER = "statusbartweak:empty_icon_container";
    static final String OVERFLOW_DOT = "statusbartweak:overflow_dot";

    private SnapshotKeys() {}
}
