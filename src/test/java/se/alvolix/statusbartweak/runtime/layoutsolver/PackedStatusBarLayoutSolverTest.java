/*
 * Places fixed-width items and icon strips along the status bar with
 * PackedStatusBarLayoutSolver.solve, which writes positions, visible-icon counts and dot flags
 * into the LayoutItem objects. The tests keep references to those objects and read left(),
 * right(), visibleIcons and dot from them after solving. Spec's first argument is the bar width,
 * its list argument names items, and in the five-argument form the fourth value is the gap between
 * stacked edge items.
 */
package se.alvolix.statusbartweak.runtime.layoutsolver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import se.alvolix.statusbartweak.runtime.layoutsolver.PackedStatusBarLayoutSolver.Fallback;
import se.alvolix.statusbartweak.runtime.layoutsolver.PackedStatusBarLayoutSolver.LayoutItem;
import se.alvolix.statusbartweak.runtime.layoutsolver.PackedStatusBarLayoutSolver.Position;
import se.alvolix.statusbartweak.runtime.layoutsolver.PackedStatusBarLayoutSolver.Spec;

public class PackedStatusBarLayoutSolverTest {
    /**
     * Every fixed item here has height 10 and a LEFT fallback; only the position, width and y
     * vary.
     */
    private static LayoutItem fixed(String name, Position position, double width, double y) {
        return LayoutItem.fixed(name, name, position, Fallback.LEFT, width, 10, y);
    }

    private static ArrayList<LayoutItem> solve(Spec spec, LayoutItem... items) {
        // solve is handed a mutable copy of the item list, and its return value is not used,
        // because the results land on the items themselves.
        return PackedStatusBarLayoutSolver.solve(spec, new ArrayList<>(Arrays.asList(items)));
    }

    @Test
    public void edgeItemsStackWithPaddingUnlessOnAnotherRow() {
        LayoutItem clock = fixed("Clock", Position.LEFT, 100, 0);
        LayoutItem chip = fixed("Chip", Position.LEFT, 50, 0);
        LayoutItem lower = fixed("Notifications", Position.LEFT, 30, 10);
        LayoutItem status = fixed("Status", Position.RIGHT, 80, 0);
        // Clock takes 0 to 100, so Chip starts at 100 plus the padding of 8, giving 108; Status is
        // aligned to the right edge at 1000.
        solve(new Spec(1000, 0, 0, 8, new ArrayList<>()), clock, chip, lower, status);
        assertEquals(0, clock.left(), 0);
        assertEquals(108, chip.left(), 0);
        // Touching rows do not overlap, so the lower item is not pushed.
        assertEquals(0, lower.left(), 0);
        assertEquals(1000, status.right(), 0);
    }

    @Test
    public void aMiddleItemCentresOrFallsBesideTheCutout() {
        LayoutItem narrow = fixed("Clock", Position.MIDDLE, 100, 0);
        // With no cutout, a 100-wide item centred on 1000 starts at (1000 - 100) / 2 = 450.
        solve(new Spec(1000, 0, 0, new ArrayList<>()), narrow);
        assertEquals(450, narrow.left(), 0);

        LayoutItem wide = fixed("Clock", Position.MIDDLE, 200, 0);
        // Centred, the 200-wide item would span 400 to 600. With the cutout given by 450 and 100
        // it cannot sit there, so it falls to its LEFT fallback and ends at 450.
        solve(new Spec(1000, 450, 100, new ArrayList<>()), wide);
        assertEquals(450, wide.right(), 0);
    }

    @Test
    public void middleItemsPushedApartMoveTogether() {
        LayoutItem clock = fixed("Clock", Position.MIDDLE, 100, 0);
        LayoutItem chip = fixed("Chip", Position.MIDDLE, 100, 0);
        // Together the two items are 200 wide and are centred as 400 to 600. Chip, listed second,
        // takes the left half and Clock the right half.
        solve(new Spec(1000, 0, 0, new ArrayList<>()), clock, chip);
        // The pair is centred as one span, with no gap between the two.
        assertEquals(400, chip.left(), 0);
        assertEquals(500, clock.left(), 0);

        clock = fixed("Clock", Position.MIDDLE, 100, 0);
        chip = fixed("Chip", Position.MIDDLE, 100, 0);
        LayoutItem status = fixed("Status", Position.RIGHT, 450, 0);
        // Status is 450 wide at the right, so it starts at 550. The middle span is pushed to end
        // there: Clock occupies 450 to 550 and Chip occupies 350 to 450.
        solve(new Spec(1000, 0, 0, new ArrayList<>()), clock, chip, status);
        // Pushed off the right item, the clock takes its left neighbour along.
        assertEquals(550, clock.right(), 0);
        assertEquals(450, chip.right(), 0);
    }

    @Test
    public void iconsOfAGroupAreShownOnce() {
        LayoutItem upper = LayoutItem.iconStrip("Notifications", "Notifications", Position.LEFT,
                Fallback.LEFT, "notifications", 3, 10, 0);
        LayoutItem lower = LayoutItem.iconStrip("Notifications", "Notifications", Position.LEFT,
                Fallback.LEFT, "notifications", 3, 10, 10);
        solve(new Spec(1000, 0, 0, new ArrayList<>()), upper, lower);
        // The strip listed first shows all three icons and the second shows none, so the group is
        // drawn only once.
        assertEquals(3, upper.visibleIcons);
        assertEquals(0, lower.visibleIcons);
    }

    @Test
    public void iconsShrinkToAnOverflowDotWhenSpaceRunsOut() {
        LayoutItem icons = LayoutItem.iconStrip("Notifications", "Notifications", Position.LEFT,
                Fallback.LEFT, "notifications", 10, 10, 0);
        // allowDot is set, and the strip's name is in the Spec list.
        icons.allowDot = true;
        LayoutItem status = fixed("Status", Position.RIGHT, 600, 0);
        // The bar is 800 wide and Status takes 600 at the right, so the strip must end by 200.
        // Only part of the ten icons fit, and dot is set.
        solve(new Spec(800, 0, 0, new ArrayList<>(Arrays.asList("Notifications"))), icons, status);
        assertTrue(icons.dot);
        assertTrue(icons.visibleIcons > 0 && icons.visibleIcons < 10);
        assertTrue(icons.right() <= status.left());
    }
}
