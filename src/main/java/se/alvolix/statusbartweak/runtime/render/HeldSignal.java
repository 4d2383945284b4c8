package se.alvolix.statusbartweak.runtime.render;

import android.graphics.Bitmap;

import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver;

/**
 * The last frame of a signal icon, kept while the root changes so the icon does not blink. The
 * bitmap is the renderer's own immutable copy, and this object owns it until recycle().
 */
final class HeldSignal {
    final String key;
    final StatusBarLayoutSolver.Bounds bounds;
    final Bitmap bitmap;

    HeldSignal(String key, StatusBarLayoutSolver.Bounds bounds, Bitmap bitmap) {
        this.key = key;
        this.bounds = bounds;
        this.bitmap = bitmap;
    }

    /**
     * A null or already recycled bitmap makes this a no-op, so a second call does nothing. The
     * bitmap must not be drawn after the first call.
     */
    void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
