/*
 * Describes where one snapshot source is drawn in the status bar: its layout bounds, key, signal
 * and overflow-dot flags, held signal, content bounds, horizontal source offset and optional
 * render bounds. Three constructors chain into the last one, which alone assigns the fields, and
 * record-style accessors return each field unchanged.
 */
package se.alvolix.statusbartweak.runtime.render;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;

final class SnapshotPlacement {
    final SnapshotSource source;
    final StatusBarLayoutSolver.Bounds bounds;
    final String key;
    final boolean signal;
    final boolean overflowDot;
    /**
     * Holds -1 when the object is built with the first constructor, which takes no dot color.
     */
    final int overflowDotColor;
    final HeldSignal heldSignal;
    final StatusBarLayoutSolver.Bounds contentBounds;
    final int sourceOffsetX;
    /**
     * Stays null unless the caller uses the full ten-argument constructor.
     */
    final StatusBarLayoutSolver.Bounds sourceRenderBounds;

    SnapshotPlacement(
            SnapshotSource source,
            StatusBarLayoutSolver.Bounds bounds,
            String key,
            boolean signal,
            boolean overflowDot,
            HeldSignal heldSignal,
            StatusBarLayoutSolver.Bounds contentBounds,
            int sourceOffsetX
    ) {
        // Fills in -1 as the overflow dot color and null source render bounds, then delegates.
        this(
                source,
                bounds,
                key,
                signal,
                overflowDot,
                -1,
                heldSignal,
                contentBounds,
                sourceOffsetX,
                null
        );
    }

    SnapshotPlacement(
            SnapshotSource source,
            StatusBarLayoutSolver.Bounds bounds,
            String key,
            boolean signal,
            boolean overflowDot,
            int overflowDotColor,
            HeldSignal heldSignal,
            StatusBarLayoutSolver.Bounds contentBounds,
            int sourceOffsetX
    ) {
        // Keeps the caller's dot color but still leaves the source render bounds null.
        this(
                source,
                bounds,
                key,
                signal,
                overflowDot,
                overflowDotColor,
                heldSignal,
                contentBounds,
                sourceOffsetX,
                null
        );
    }

    /**
     * Every argument is stored as given, with no null checks and no copies of the Bounds objects,
     * so a caller that later changes a Bounds it passed in changes this placement too.
     */
    SnapshotPlacement(
            SnapshotSource source,
            StatusBarLayoutSolver.Bounds bounds,
            String key,
            boolean signal,
            boolean overflowDot,
            int overflowDotColor,
            HeldSignal heldSignal,
            StatusBarLayoutSolver.Bounds contentBounds,
            int sourceOffsetX,
            StatusBarLayoutSolver.Bounds sourceRenderBounds
    ) {
        this.source = source;
        this.bounds = bounds;
        this.key = key;
        this.signal = signal;
        this.overflowDot = overflowDot;
        this.overflowDotColor = overflowDotColor;
        this.heldSignal = heldSignal;
        this.contentBounds = contentBounds;
        this.sourceOffsetX = sourceOffsetX;
        this.sourceRenderBounds = sourceRenderBounds;
    }

    /**
     * Each accessor returns its field as stored, so code may read either the field or the method
     * and get the same value.
     */
    SnapshotSource source() {
        return source;
    }

    StatusBarLayoutSolver.Bounds bounds() {
        return bounds;
    }

    String key() {
        return key;
    }

    boolean signal() {
        return signal;
    }

    boolean overflowDot() {
        return overflowDot;
    }

    int overflowDotColor() {
        return overflowDotColor;
    }

    HeldSignal heldSignal() {
        return heldSignal;
    }

    StatusBarLayoutSolver.Bounds contentBounds() {
        return contentBounds;
    }

    int sourceOffsetX() {
        return sourceOffsetX;
    }

    StatusBarLayoutSolver.Bounds sourceRenderBounds() {
        return sourceRenderBounds;
    }
}
