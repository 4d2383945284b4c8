/*
 * Process-wide tint color for status bar snapshots, held in volatile statics so readers on other
 * threads see updates.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Color;

public final class StatusBarTintTarget {
    private static volatile int color = Color.WHITE;
    private static volatile int generation;

    private StatusBarTintTarget() {}

    public static boolean setDarkIcons(boolean darkIcons) {
        return setColor(darkIcons ? Color.BLACK : Color.WHITE);
    }

    /**
     * Returns true only when the color really changes, and each such change bumps the generation.
     */
    public static boolean setColor(int nextColor) {
        if (color == nextColor) {
            return false;
        }
        color = nextColor;
        generation++;
        return true;
    }

    static int color() {
        return color;
    }

    /**
     * For example, generation 2 with color 5 gives 2*31+5 = 67, so the value moves on every change
     * even when an earlier color comes back.
     */
    static int signature() {
        return generation * 31 + color;
    }
}
