/*
 * Bundles the inputs a layout pass depends on into one immutable value: a scene string, the root
 * size and side padding, the cutout insets, and int values for settings, the clock parts, the
 * status and notification views and three source groups. Full equality covers every field. Two
 * narrower hashes each leave out a group of fields, so a caller can compare them to tell which
 * kind of input changed.
 */
package se.alvolix.statusbartweak.runtime.render;

import java.util.Objects;

/**
 * All fields are final and set only in the constructor, so an instance never changes after
 * creation; equals and hashCode agree because both read the same 22 fields.
 */
final class LayoutInputSignature {
    /**
     * May be null: equals compares it with Objects.equals, and Objects.hash counts a null element
     * as zero.
     */
    final String scene;
    final int rootWidth;
    final int rootHeight;
    final int rootPaddingLeft;
    final int rootPaddingRight;
    final int cutoutLeft;
    final int cutoutTop;
    final int cutoutRight;
    final int cutoutBottom;
    final int settings;

    /**
     * The three clock fields take part only in equals and hashCode; neither narrower signature
     * reads them, so a change confined to them leaves both derived hashes unchanged.
     */
    final int clockTime;
    final int clockView;
    final int clockContainer;
    final int statusRoot;
    final int statusEndContent;
    final int statusIcons;
    final int battery;
    final int notificationRoot;
    final int carrierView;
    final int statusSources;
    final int notificationSources;
    final int chipSources;

    /**
     * Stores each argument as given, with no checks; the parameters follow field order, so the 22
     * values must be passed positionally in exactly that order.
     */
    LayoutInputSignature(
        String scene,
        int rootWidth,
        int rootHeight,
        int rootPaddingLeft,
        int rootPaddingRight,
        int cutoutLeft,
        int cutoutTop,
        int cutoutRight,
        int cutoutBottom,
        int settings,
        int clockTime,
        int clockView,
        int clockContainer,
        int statusRoot,
        int statusEndContent,
        int statusIcons,
        int battery,
        int notificationRoot,
        int carrierView,
        int statusSources,
        int notificationSources,
        int chipSources
    ) {
        this.scene = scene;
        this.rootWidth = rootWidth;
        this.rootHeight = rootHeight;
        this.rootPaddingLeft = rootPaddingLeft;
        this.rootPaddingRight = rootPaddingRight;
        this.cutoutLeft = cutoutLeft;
        this.cutoutTop = cutoutTop;
        this.cutoutRight = cutoutRight;
        this.cutoutBottom = cutoutBottom;
        this.settings = settings;
        this.clockTime = clockTime;
        this.clockView = clockView;
        this.clockContainer = clockContainer;
        this.statusRoot = statusRoot;
        this.statusEndContent = statusEndContent;
        this.statusIcons = statusIcons;
        this.battery = battery;
        this.notificationRoot = notificationRoot;
        this.carrierView = carrierView;
        this.statusSources = statusSources;
        this.notificationSources = notificationSources;
        this.chipSources = chipSources;
    }

    /**
     * Hashes a subset that leaves out the scene, all four cutout insets, the three clock fields
     * and chipSources. For example, two signatures that differ only in cutoutTop or scene give the
     * same value here, while their nonClockLayoutSignature results normally differ.
     */
    int stockSurfaceSignature() {
        return Objects.hash(
            rootWidth,
            rootHeight,
            rootPaddingLeft,
            rootPaddingRight,
            settings,
            statusRoot,
            statusEndContent,
            statusIcons,
            battery,
            notificationRoot,
            carrierView,
            statusSources,
            notificationSources
        );
    }

    /**
     * Hashes every field except clockTime, clockView and clockContainer, so a change to clockTime
     * alone keeps this value while equals turns false; as with any Objects.hash result, equal
     * values do not prove equal inputs.
     */
    int nonClockLayoutSignature() {
        return Objects.hash(
            scene,
            rootWidth,
            rootHeight,
            rootPaddingLeft,
            rootPaddingRight,
            cutoutLeft,
            cutoutTop,
            cutoutRight,
            cutoutBottom,
            settings,
            statusRoot,
            statusEndContent,
            statusIcons,
            battery,
            notificationRoot,
            carrierView,
            statusSources,
            notificationSources,
            chipSources
        );
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(other instanceof LayoutInputSignature)) return false;
        LayoutInputSignature that = (LayoutInputSignature) other;
        // The int fields are compared first and the scene string last, so the object comparison
        // runs only when every number matches.
        return rootWidth == that.rootWidth
            && rootHeight == that.rootHeight
            && rootPaddingLeft == that.rootPaddingLeft
            && rootPaddingRight == that.rootPaddingRight
            && cutoutLeft == that.cutoutLeft
            && cutoutTop == that.cutoutTop
            && cutoutRight == that.cutoutRight
            && cutoutBottom == that.cutoutBottom
            && settings == that.settings
            && clockTime == that.clockTime
            && clockView == that.clockView
            && clockContainer == that.clockContainer
            && statusRoot == that.statusRoot
            && statusEndContent == that.statusEndContent
            && statusIcons == that.statusIcons
            && battery == that.battery
            && notificationRoot == that.notificationRoot
            && carrierView == that.carrierView
            && statusSources == that.statusSources
            && notificationSources == that.notificationSources
            && chipSources == that.chipSources
            && Objects.equals(scene, that.scene);
    }

    @Override
    public int hashCode() {
        // Hashes the same 22 fields that equals compares, which keeps equal instances at equal
        // hash codes; each call boxes the ints into a new varargs array.
        return Objects.hash(
            scene,
            rootWidth,
            rootHeight,
            rootPaddingLeft,
            rootPaddingRight,
            cutoutLeft,
            cutoutTop,
            cutoutRight,
            cutoutBottom,
            settings,
            clockTime,
            clockView,
            clockContainer,
            statusRoot,
            statusEndContent,
            statusIcons,
            battery,
            notificationRoot,
            carrierView,
            statusSources,
            notificationSources,
            chipSources
        );
    }
}
