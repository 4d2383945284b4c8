package se.alvolix.statusbartweak.runtime.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import se.alvolix.statusbartweak.runtime.features.clock.ClockLayoutTextFactory;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.AnchorSide;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.Bounds;
import se.alvolix.statusbartweak.runtime.layoutsolver.StatusBarLayoutSolver.LayoutPosition;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/** A two-row custom clock ("HH|mm", then "EEE" 30 steps lower) in a 1000 x 100 px status bar. */
@RunWith(RobolectricTestRunner.class)
public class ClockLayoutTest {
    private static final Bounds CUTOUT = new Bounds(480, 0, 40, 40);

    private TextView clock;
    private ClockLayoutTextFactory.Model model;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(SbtSettings.KEY_CLOCK_CUSTOM_FORMAT_ENABLED, true)
                .putString(SbtSettings.KEY_CLOCK_CUSTOM_FORMAT, "HH|mm{\\n30}EEE")
                .commit();
        clock = new TextView(context);
        model = ClockLayoutTextFactory.build(clock, SbtSettings.from(context));
    }

    private ClockLayout measure(LayoutPosition position) {
        // Text 40 px (40 steps), auto gap 50 steps, offset 10 steps up, stock baseline at y 80.
        return ClockLayout.measure(clock, model, position, 1000, CUTOUT, false, AnchorSide.RIGHT,
                40f, 40, 50, 100, 10, 80);
    }

    @Test
    public void rowsStackUpFromTheStockBaselineAndMoveWithPlace() {
        ClockLayout layout = measure(LayoutPosition.LEFT);
        ClockPlacement placement = layout.placement();
        assertEquals(2, placement.rows.size());
        ClockRow top = placement.rows.get(0);
        ClockRow bottom = placement.rows.get(1);
        assertEquals(ClockRowSegment.FULL, top.segment);
        assertEquals(30, bottom.y - top.y);
        TextPaint paint = new TextPaint(clock.getPaint());
        paint.setTextSize(40f);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        assertEquals(80 - 10 + metrics.top, placement.bounds.top + bottom.y);
        assertEquals(Math.max(top.width, bottom.width), layout.width());
        assertEquals(40f, placement.textSizePx, 0f);

        ArrayList<Bounds> logical = layout.logicalCollisionBoxes();
        assertEquals(20, logical.get(0).top);
        assertEquals(50, logical.get(1).top);
        assertEquals(40, logical.get(1).height);

        assertEquals(300, layout.place(300).left);
        assertEquals(300, layout.placement().bounds.left);
        assertEquals(layout.top() + bottom.y, layout.collisionBoxes().get(1).top);
    }

    @Test
    public void pipedRowsSplitAroundTheCutout() {
        ClockLayout layout = measure(LayoutPosition.MIDDLE);
        assertTrue(layout.canSplitAroundCutout(1000, CUTOUT));
        assertFalse(measure(LayoutPosition.LEFT).canSplitAroundCutout(1000, CUTOUT));
        assertFalse(layout.canSplitAroundCutout(1000, null));
        assertFalse(layout.canSplitAroundCutout(1000, new Bounds(1, 0, 40, 40)));

        ArrayList<ClockLayout> parts = layout.splitAroundCutout(1000, CUTOUT, false, AnchorSide.RIGHT);
        assertEquals(2, parts.size());
        ClockPlacement left = parts.get(0).placement();
        ClockPlacement right = parts.get(1).placement();
        assertEquals(480, left.bounds.left + left.bounds.width);
        assertEquals(520, right.bounds.left);
        assertEquals(1, left.rows.size());
        assertEquals(ClockRowSegment.LEFT, left.rows.get(0).segment);
        assertEquals(model.rows.get(0).leftText.toString(), left.rows.get(0).text.toString());
        // The row without a pipe goes whole to the middle side.
        assertEquals(ClockRowSegment.RIGHT, right.rows.get(0).segment);
        assertEquals(ClockRowSegment.FULL, right.rows.get(1).segment);
        assertEquals(left.bounds.top + left.rows.get(0).y, right.bounds.top + right.rows.get(0).y);

        // Nearest side: the screen centre lies left of this cutout, so the plain row goes left.
        Bounds offCentre = new Bounds(600, 0, 40, 40);
        ClockPlacement nearest = layout.splitAroundCutout(1000, offCentre, true, AnchorSide.RIGHT)
                .get(0).placement();
        assertEquals(ClockRowSegment.FULL, nearest.rows.get(1).segment);
    }
}
