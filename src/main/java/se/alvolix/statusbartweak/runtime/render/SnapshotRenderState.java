/*
 * Plain-value record of one rendered snapshot; record equality covers all thirteen components, so
 * two states match only when every component, including the tint signature, matches.
 */
package se.alvolix.statusbartweak.runtime.render;

record SnapshotRenderState(
        String key,
        int width,
        int height,
        boolean signal,
        boolean overflowDot,
        int overflowDotColor,
        int sourceOffsetX,
        int sourceRenderBoundsSignature,
        String heldSignalKey,
        int heldBitmapId,
        SnapshotMode sourceMode,
        int sourceSignature,
        int tintSignature
) {
}
