/*
 * Record that pairs a view with a snapshot mode, plus an optional key hint and an optional bounds
 * override.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.view.View;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;

record SnapshotSource(View view, SnapshotMode mode, String keyHint, StatusBarLayoutSolver.Bounds boundsOverride) {

    /**
     * The shorter constructors set the omitted key hint and bounds override to null.
     */
    SnapshotSource(View view, SnapshotMode mode) {
        this(view, mode, null, null);
    }

    SnapshotSource(View view, SnapshotMode mode, String keyHint) {
        this(view, mode, keyHint, null);
    }
}
