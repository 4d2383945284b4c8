/*
 * Three values tagging a ClockRow's segment: FULL, LEFT or RIGHT.
 */
package se.alvolix.statusbartweak.runtime.render;

enum ClockRowSegment {
    FULL,
    LEFT,
    RIGHT
}
