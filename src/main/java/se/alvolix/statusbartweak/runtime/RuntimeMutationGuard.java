/*
 * Callers raise and lower a per-thread counter around their mutations. Nested enter/exit pairs on
 * one thread stay flagged as inside a snapshot render pass until the outermost exit.
 */
package se.alvolix.statusbartweak.runtime;

/** Tracks per-thread nesting of mutations made during snapshot render passes. */
public final class RuntimeMutationGuard {
    private static final ThreadLocal<Integer> SNAPSHOT_RENDER_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    private RuntimeMutationGuard() {
    }

    public static void enterSnapshotRenderMutation() {
        SNAPSHOT_RENDER_DEPTH.set(SNAPSHOT_RENDER_DEPTH.get() + 1);
    }

    public static void exitSnapshotRenderMutation() {
        int depth = SNAPSHOT_RENDER_DEPTH.get() - 1;
        // When the count drops to zero or below, the thread's value is removed. An unmatched exit
        // therefore resets to the initial 0 instead of going negative.
        if (depth <= 0) {
            SNAPSHOT_RENDER_DEPTH.remove();
        } else {
            SNAPSHOT_RENDER_DEPTH.set(depth);
        }
    }

    public static boolean isSnapshotRenderMutation() {
        Integer depth = SNAPSHOT_RENDER_DEPTH.get();
        return depth != null && depth > 0;
    }
}
