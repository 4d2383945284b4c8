/*
 * Computes integer fingerprints of a view's or drawable's visual state and picks a representative
 * color for a view. The hashes combine drawable state, text colors, image tint and tint mode,
 * color filters, and a color read by reflection from a list of field names, using the 17/31
 * pattern. Identity hashes make a replaced drawable or filter object count as a change even if it
 * looks the same. Equal values are therefore only a hint that nothing visible changed, since
 * different states can collide.
 */
package se.alvolix.statusbartweak.runtime.render;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;

final class SnapshotAppearanceSignature
{
    private static final int NO_COLOR = Color.TRANSPARENT;
    /**
     * reflectedColor tries these names in order, and the first field holding a non-transparent
     * Integer or ColorStateList wins.
     */
    private static final String[] COLOR_FIELD_NAMES = new String[] {
            "mIconColor",
            "mDecorColor",
            "mStaticDrawableColor",
            "mIconTint",
            "mTint",
            "mTintColor",
            "mCurrentColor",
            "mCurrentIconColor",
    };

    private SnapshotAppearanceSignature() {}

    static int view(View view)
    {
        // A null view hashes to 0, the same value a drawable() call on null returns.
        if (view == null) return 0;

        int result = 17;
        result = 31 * result + Arrays.hashCode(view.getDrawableState());
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            result = 31 * result + textView.getCurrentTextColor();
            result = 31 * result + textView.getTextColors().hashCode();
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            result = 31 * result + drawable(imageView.getDrawable());
            result = 31 * result + colorStateList(imageView.getImageTintList());
            PorterDuff.Mode tintMode = imageView.getImageTintMode();
            result = 31 * result + (tintMode != null ? tintMode.hashCode() : 0);
            ColorFilter colorFilter = imageView.getColorFilter();
            result = 31 * result
                    + (colorFilter != null ? System.identityHashCode(colorFilter) : 0);
        }
        result = 31 * result + reflectedColor(view, COLOR_FIELD_NAMES);
        return result;
    }

    static int drawable(Drawable drawable)
    {
        if (drawable == null) return 0;

        int result = 17;
        // Identity, not content, is hashed, so swapping in an identical-looking drawable instance
        // changes the result.
        result = 31 * result + System.identityHashCode(drawable);
        result = 31 * result + drawable.getLevel();
        result = 31 * result + drawable.getAlpha();
        result = 31 * result + Arrays.hashCode(drawable.getState());
        ColorFilter colorFilter = drawable.getColorFilter();
        result = 31 * result
                + (colorFilter != null ? System.identityHashCode(colorFilter) : 0);
        return result;
    }

    /**
     * TextViews return their current text color even when it is transparent. ImageViews return
     * their state-specific tint only if its alpha is nonzero. Otherwise a reflected field color is
     * used, then the fallback. For example, an ImageView tinted 0x00FFFFFF falls through to the
     * reflected fields.
     */
    static int preferredColor(View view, int fallback)
    {
        if (view == null) return fallback;

        if (view instanceof TextView)
            return ((TextView)view).getCurrentTextColor();

        if (view instanceof ImageView) {
            int tint = colorStateListColor(((ImageView)view).getImageTintList(), view, NO_COLOR);
            if (isOpaqueColor(tint)) return tint;
        }

        int reflected = reflectedColor(view, COLOR_FIELD_NAMES);
        if (isOpaqueColor(reflected)) return reflected;
        return fallback;
    }

    private static int reflectedColor(Object target, String[] fieldNames)
    {
        for (String fieldName : fieldNames) {
            int color = colorValue(ReflectionSupport.getFieldValue(target, fieldName), NO_COLOR);
            // Transparent values are treated as absent, so a field holding 0 does not hide a
            // colored field later in the list.
            if (isOpaqueColor(color)) return color;
        }
        return NO_COLOR;
    }

    private static int colorValue(Object value, int fallback)
    {
        if (value instanceof Integer) return ((Integer)value).intValue();
        // For a ColorStateList only the default color is used, not the color for the view's
        // current state.
        if (value instanceof ColorStateList) return ((ColorStateList)value).getDefaultColor();
        return fallback;
    }

    private static int colorStateListColor(ColorStateList colors, View view, int fallback)
    {
        if (colors == null) return fallback;

        int[] state = view != null ? view.getDrawableState() : null;
        // Resolves the color for the view's current drawable state, falling back to the list's
        // default when no state entry matches.
        return colors.getColorForState(state, colors.getDefaultColor());
    }

    private static boolean isOpaqueColor(int color)
    {
        // Any nonzero alpha counts, so semi-transparent colors are accepted as well.
        return Color.alpha(color) != 0;
    }

    private static int colorStateList(ColorStateList colors)
    {
        if (colors == null) return 0;
        int result = 17;
        result = 31 * result + colors.getDefaultColor();
        result = 31 * result + (colors.isStateful() ? 1 : 0);
        result = 31 * result + colors.hashCode();
        return result;
    }
}
