package se.alvolix.statusbartweak.runtime.render;

/**
 * Colour and stroke width of the outline drawn behind clock text. NONE, zero alpha or zero
 * thickness means no outline.
 */
final class ClockOutlineSpec {
    /**
     * Colour 0 has zero alpha and thickness 0 has zero width, so either field alone already means
     * no outline.
     */
    static final ClockOutlineSpec NONE = new ClockOutlineSpec(0, 0f);

    final int color;
    final float thicknessPx;

    ClockOutlineSpec(int color, float thicknessPx) {
        this.color = color;
        this.thicknessPx = thicknessPx;
    }
}
