/*
 * Builds the settings screen that places the clock, notification icons, chip and status icons in
 * the unlocked status bar. Every control reads its starting value from the "sbt_settings"
 * preferences and writes each change back at once, usually followed by SbtSettings.ensureReadable.
 * onCreateView first hides the lockscreen and always-on-display mode controls and reorders the
 * item cards. It then binds position radio groups, offset steppers, size steppers and enable
 * checkboxes. Notification and status sections can have several containers: extra cards are
 * inflated from the same card layout, tagged, and rebuilt whenever the container count changes.
 * Copy dropdowns refresh the screen by detaching and re-attaching the whole fragment.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

public final class LayoutFragment extends Fragment {
    /**
     * Range for the pixel offset steppers. "-999" is four characters, which is exactly what the
     * stepper input's LengthFilter allows.
     */
    private static final int PADDING_MIN = -999;
    private static final int PADDING_MAX = 999;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_layout, container, false);
        // Each control on this screen shares this one preferences file. Copy cards open it again
        // by the same name, so they read and write the same values.
        SharedPreferences p = requireContext().getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);

        configureUnlockedOnlyModeControls(root);
        // Cards are reordered before the container-count setup inserts copy cards next to them.
        // Reordering later would remove and re-add only the four main cards, stranding any copies
        // at their old positions.
        reorderItemCards(root, p);
        // Only the clock section passes an auto-nearest checkbox and key, and it defaults to
        // "middle". The other three sections pass -1, so no checkbox is found, and their autoKey
        // is null.
        setupPositionSection(root, p, R.id.clock_position_group,
            R.id.clock_position_middle_options_container,
            R.id.clock_middle_auto_nearest,
            R.id.clock_middle_side_prompt,
            "clock_position", "middle",
            "clock_middle_auto_nearest_side", "clock_middle_cutout_side");
        setupPositionSection(root, p, R.id.notif_position_group,
            R.id.notif_position_middle_options_container,
            -1,
            R.id.notif_middle_side_prompt,
            "layout_notif_position", "left",
            null, "layout_notif_middle_side");
        setupPositionSection(root, p, R.id.chip_position_group,
            R.id.chip_position_middle_options_container,
            -1,
            R.id.chip_middle_side_prompt,
            "layout_chip_position", "left",
            null, "layout_chip_middle_side");
        setupPositionSection(root, p, R.id.status_position_group,
            R.id.status_position_middle_options_container,
            -1,
            R.id.status_middle_side_prompt,
            "layout_status_position", "right",
            null, "layout_status_middle_side");
        // Offset steppers default to 0 and use the PADDING_MIN..PADDING_MAX range through the
        // short bindStepper overload.
        bindStepper(p, "clock_vertical_offset_px",
            root.findViewById(R.id.clock_vertical_offset_input),
            root.findViewById(R.id.clock_vertical_offset_minus_fast),
            root.findViewById(R.id.clock_vertical_offset_minus),
            root.findViewById(R.id.clock_vertical_offset_plus),
            root.findViewById(R.id.clock_vertical_offset_plus_fast),
            root.findViewById(R.id.clock_vertical_offset_reset),
            0);
        // The clock text size stepper is inserted just above the section that holds the clock
        // position group.
        addClockTextSizeControl(root, p);
        bindStepper(p, "layout_notif_vertical_offset_px",
            root.findViewById(R.id.notif_vertical_offset_input),
            root.findViewById(R.id.notif_vertical_offset_minus_fast),
            root.findViewById(R.id.notif_vertical_offset_minus),
            root.findViewById(R.id.notif_vertical_offset_plus),
            root.findViewById(R.id.notif_vertical_offset_plus_fast),
            root.findViewById(R.id.notif_vertical_offset_reset),
            0);
        bindStepper(p, "layout_chip_vertical_offset_px",
            root.findViewById(R.id.chip_vertical_offset_input),
            root.findViewById(R.id.chip_vertical_offset_minus_fast),
            root.findViewById(R.id.chip_vertical_offset_minus),
            root.findViewById(R.id.chip_vertical_offset_plus),
            root.findViewById(R.id.chip_vertical_offset_plus_fast),
            root.findViewById(R.id.chip_vertical_offset_reset),
            0);
        // The chip height stepper is inserted right after the row that holds the chip offset
        // input.
        addChipHeightControl(root, p);
        bindStepper(p, "layout_status_vertical_offset_px",
            root.findViewById(R.id.status_vertical_offset_input),
            root.findViewById(R.id.status_vertical_offset_minus_fast),
            root.findViewById(R.id.status_vertical_offset_minus),
            root.findViewById(R.id.status_vertical_offset_plus),
            root.findViewById(R.id.status_vertical_offset_plus_fast),
            root.findViewById(R.id.status_vertical_offset_reset),
            0);
        // The clock defaults to disabled; the notification, chip and status items default to
        // enabled.
        bindCheckBoxPref(p, root.findViewById(R.id.clock_position_mode_unlocked),
            "clock_enabled_unlocked", false);
        // Attaches the copy dropdown for the clock section to its enable checkbox. refreshSelf
        // runs afterwards to rebuild the screen from the changed preferences.
        LayoutSectionCopySupport.addDropdown(requireContext(), p,
            root.findViewById(R.id.clock_position_mode_unlocked),
            LayoutSectionCopySupport.Mode.UNLOCKED,
            LayoutSectionCopySupport.Section.CLOCK,
            false, this::refreshSelf);
        bindCheckBoxPref(p, root.findViewById(R.id.notif_position_mode_unlocked),
            "layout_notif_enabled_unlocked", true);
        bindCheckBoxPref(p, root.findViewById(R.id.chip_position_mode_unlocked),
            "layout_chip_enabled_unlocked", true);
        bindCheckBoxPref(p, root.findViewById(R.id.status_position_mode_unlocked),
            "layout_status_enabled_unlocked", true);
        // Notification containers start at one, at "left", with middle side "left", offset 0 and
        // icon height 46 steps. Per-container keys come from the SbtSettings.IndexedKey functions.
        setupUnlockedIconContainerCount(root, p, R.id.notif_position_mode_unlocked,
            R.string.layout_notification_position_title,
            "layout_notif_unlocked_count", 1,
            SbtSettings::layoutNotifPositionKey,
            SbtSettings::layoutNotifMiddleSideKey,
            SbtSettings::layoutNotifVerticalOffsetKey,
            "layout_notif_icon_height_steps",
            "left", "left", 0, 46,
            LayoutSectionCopySupport.Section.NOTIFICATIONS_ICONS);
        // Status containers are set up the same way but default to "right" and an icon height of
        // 38 steps.
        setupUnlockedIconContainerCount(root, p, R.id.status_position_mode_unlocked,
            R.string.layout_status_position_title,
            "layout_status_unlocked_count", 1,
            SbtSettings::layoutStatusPositionKey,
            SbtSettings::layoutStatusMiddleSideKey,
            SbtSettings::layoutStatusVerticalOffsetKey,
            "layout_status_icon_height_steps",
            "right", "left", 0, 38,
            LayoutSectionCopySupport.Section.STATUS);
        return root;
    }

    /**
     * Replaces the enable checkbox's section with a vertical wrap layout at the same index in its
     * column. A rebuild closure then fills the wrap with the copy dropdown row, the
     * container-count control and an icon height stepper. For a count above one, the closure
     * inserts count - 1 copy cards right after the main card in the card's parent column. Each
     * rebuild first clears the wrap and removes earlier copies by tag, so running it again never
     * duplicates views.
     */
    private void setupUnlockedIconContainerCount(View root,
                                                 SharedPreferences p,
                                                 int unlockedCheckboxId,
                                                 int titleRes,
                                                 String countKey,
                                                 int defaultCount,
                                                 SbtSettings.IndexedKey positionKey,
                                                 SbtSettings.IndexedKey middleSideKey,
                                                 SbtSettings.IndexedKey offsetKey,
                                                 String heightKey,
                                                 String defaultPosition,
                                                 String defaultMiddleSide,
                                                 int defaultOffsetPx,
                                                 int defaultHeightSteps,
                                                 LayoutSectionCopySupport.Section copySection) {
        CheckBox unlocked = root.findViewById(unlockedCheckboxId);
        // If the view tree is not nested as expected (checkbox inside a section inside a
        // LinearLayout column), the section is left untouched and no count control is added.
        if (unlocked == null || !(unlocked.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup sectionRoot = (ViewGroup) unlocked.getParent();
        if (!(sectionRoot.getParent() instanceof LinearLayout)) {
            return;
        }
        LinearLayout column = (LinearLayout) sectionRoot.getParent();
        int insertAt = column.indexOfChild(sectionRoot);
        column.removeView(sectionRoot);
        // Copies go into the column that holds the whole card. If there is no enclosing card, or
        // the card's parent is not a LinearLayout, parentColumn is null: the wrap is still filled,
        // but no copy cards are added.
        MaterialCardView card = findAncestorCard(column);
        LinearLayout parentColumn = card != null && card.getParent() instanceof LinearLayout
            ? (LinearLayout) card.getParent() : null;
        // The tag includes the count key so that notification copies and status copies sharing one
        // column are removed independently.
        String copyTag = "layout-copy-" + countKey;
        LinearLayout wrap = new LinearLayout(requireContext());
        wrap.setOrientation(LinearLayout.VERTICAL);
        column.addView(wrap, Math.max(0, insertAt));
        // A one-element array lets the lambda reach itself, so the count control's change callback
        // can rerun the same rebuild.
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            wrap.removeAllViews();
            removeGeneratedCopyCards(parentColumn, copyTag);
            // The count is re-read from preferences on every rebuild. The callback below persists
            // the new count first, so a rerun sees it.
            int count = ViewTreeSupport.iconContainerCount(p, countKey, defaultCount);
            LayoutXmlCardSupport.setIndexedCardTitle(requireContext(), card, titleRes, 0, count);
            // Compat padding stays on for a single container. With several, it is turned off here
            // and on each copy, so the main card and its copies stack without the extra card inset
            // between them.
            setCompatPadding(card, !(count > 1));
            // Whether the locked notification mode is currently "cards" is passed to the dropdown
            // row for this unlocked section.
            boolean cards = "cards".equals(LockedNotificationModeUi.currentMode(requireContext()));
            LayoutSectionCopySupport.addDropdownRow(requireContext(), p, wrap,
                LayoutSectionCopySupport.Mode.UNLOCKED, copySection, cards, 0,
                this::refreshSelf);
            // The first callback stores the new count and the second rebuilds. This adds or
            // removes copy cards at once instead of waiting for a full fragment refresh.
            wrap.addView(ViewTreeSupport.iconContainerCountControl(requireContext(), count,
                newCount -> ViewTreeSupport.persistIconContainerCount(
                    requireContext(), p, countKey, newCount), () -> {
                    // Adding containers must immediately reveal their copied
                    // position, offset, and icon-height controls in this card.
                    if (rebuild[0] != null) {
                        rebuild[0].run();
                    }
                }));
            wrap.addView(iconHeightControl(p, heightKey, defaultHeightSteps,
                R.string.layout_icon_height_steps));
            // The card's index is looked up again on each rebuild, since earlier copies have just
            // been removed from the same column.
            int sectionIndex = parentColumn != null ? parentColumn.indexOfChild(card) : -1;
            if (parentColumn != null && sectionIndex >= 0) {
                int at = sectionIndex + 1;
                // Index 0 is the main card, so copies start at 1. With count 3 and the main card
                // at index 4, copies 1 and 2 go to indices 5 and 6.
                for (int i = 1; i < count; i++) {
                    View copyCard = iconCopyCardFromLayout(unlockedCheckboxId, titleRes, i,
                        positionKey, middleSideKey, offsetKey, defaultPosition, defaultMiddleSide,
                        defaultOffsetPx, copyTag);
                    setTopMargin(copyCard, 0);
                    setCompatPadding(copyCard, false);
                    // Math.min keeps the insertion index within the column's current child count.
                    parentColumn.addView(copyCard, Math.min(at, parentColumn.getChildCount()));
                    at++;
                }
            }
        };
        rebuild[0].run();
    }

    /**
     * Callback for the copy dropdowns. It does nothing when the view no longer exists or the
     * fragment is not added.
     */
    private void refreshSelf() {
        View root = getView();
        if (root == null || !isAdded()) {
            return;
        }
        // Detaching and then re-attaching this fragment rebuilds its whole view from the current
        // preferences. They are two transactions, each run at once, because a detach and an attach
        // in one transaction cancel out and leave the old view in place. It is posted so that it
        // runs after the click or dropdown callback that asked for it has returned, and the
        // isAdded check is repeated because the fragment may be gone by then.
        // commitNowAllowingStateLoss keeps a refresh that lands after state saving from throwing.
        root.post(() -> {
            if (isAdded()) {
                getParentFragmentManager().beginTransaction().detach(this).commitNowAllowingStateLoss();
                getParentFragmentManager().beginTransaction().attach(this).commitNowAllowingStateLoss();
            }
        });
    }

    /**
     * Every height or size stepper on this screen shares these fixed arguments; only the key,
     * default and title vary.
     */
    private View iconHeightControl(SharedPreferences p, String key, int defaultSteps, int titleRes) {
        return ViewTreeSupport.intPreferenceStepper(requireContext(), p, titleRes, key,
            defaultSteps, 10,
            100, false, 3, 0, 0, 0, true, true, null);
    }

    /**
     * Looks up the section that contains the clock position group and inserts the text size
     * stepper at that section's index, just before it. Nothing is added if the section or its
     * LinearLayout parent is missing.
     */
    private void addClockTextSizeControl(View root, SharedPreferences p) {
        View section = LayoutXmlCardSupport.directSectionChild(
            root.findViewById(R.id.clock_position_group));
        if (section == null || !(section.getParent() instanceof LinearLayout)) {
            return;
        }
        LinearLayout parent = (LinearLayout) section.getParent();
        int at = parent.indexOfChild(section);
        parent.addView(iconHeightControl(p, "clock_text_size_steps", 44,
            R.string.layout_clock_text_size_steps), Math.max(0, at));
    }

    /**
     * Walks up from the chip offset input to the first LinearLayout whose own parent is also a
     * LinearLayout, taken as the stepper row. The height stepper is inserted directly after that
     * row. If no such pair exists before the walk leaves the view tree, nothing is added.
     */
    private void addChipHeightControl(View root, SharedPreferences p) {
        View offsetInput = root.findViewById(R.id.chip_vertical_offset_input);
        if (offsetInput == null) {
            return;
        }
        Object current = offsetInput;
        while (current instanceof View) {
            ViewParent parent = ((View) current).getParent();
            // For example, input inside FrameLayout inside row LinearLayout inside column
            // LinearLayout: the walk stops at the row and inserts at the row's index + 1.
            if (((View) current) instanceof LinearLayout && parent instanceof LinearLayout) {
                LinearLayout parentLayout = (LinearLayout) parent;
                int at = parentLayout.indexOfChild((View) current);
                parentLayout.addView(iconHeightControl(p, "layout_chip_height_steps",
                    52, R.string.layout_chip_height_steps), Math.min(parentLayout.getChildCount(), at + 1));
                return;
            }
            current = parent;
        }
    }

    /**
     * Inflates a fresh copy of the notification card or, for any other checkbox id, the status
     * card. The copy is tagged for later removal and given a title for its index. Its position
     * group and offset stepper are bound to the per-index keys. Index 1 therefore reads and writes
     * the keys that positionKey.key(1) and offsetKey.key(1) return.
     */
    private View iconCopyCardFromLayout(int unlockedCheckboxId,
                                        int titleRes,
                                        int index,
                                        SbtSettings.IndexedKey positionKey,
                                        SbtSettings.IndexedKey middleSideKey,
                                        SbtSettings.IndexedKey offsetKey,
                                        String defaultPosition,
                                        String defaultMiddleSide,
                                        int defaultOffsetPx,
                                        String copyTag) {
        int layoutId = unlockedCheckboxId == R.id.notif_position_mode_unlocked
            ? R.id.layout_notif_card : R.id.layout_status_card;
        View card = LayoutXmlCardSupport.inflateCard(requireContext(), null, layoutId);
        // This tag is what removeGeneratedCopyCards matches when a rebuild clears old copies.
        card.setTag(copyTag);
        LayoutXmlCardSupport.setIndexedCardTitle(requireContext(), card, titleRes, index, index + 1);
        // The mode container around the enable checkbox is removed, so a copy carries only
        // position and offset controls.
        LayoutXmlCardSupport.removeModeContainerForCheckbox(card, unlockedCheckboxId);
        SharedPreferences p = requireContext().getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);
        if (unlockedCheckboxId == R.id.notif_position_mode_unlocked) {
            // Copies pass -1 and a null autoKey, so they never get an auto-nearest option, even
            // though the main section's defaults apply.
            setupPositionSection(card, p, R.id.notif_position_group,
                R.id.notif_position_middle_options_container,
                -1,
                R.id.notif_middle_side_prompt,
                positionKey.key(index), defaultPosition,
                null, middleSideKey.key(index));
            bindStepper(p, offsetKey.key(index),
                card.findViewById(R.id.notif_vertical_offset_input),
                card.findViewById(R.id.notif_vertical_offset_minus_fast),
                card.findViewById(R.id.notif_vertical_offset_minus),
                card.findViewById(R.id.notif_vertical_offset_plus),
                card.findViewById(R.id.notif_vertical_offset_plus_fast),
                card.findViewById(R.id.notif_vertical_offset_reset),
                defaultOffsetPx);
        } else {
            setupPositionSection(card, p, R.id.status_position_group,
                R.id.status_position_middle_options_container,
                -1,
                R.id.status_middle_side_prompt,
                positionKey.key(index), defaultPosition,
                null, middleSideKey.key(index));
            bindStepper(p, offsetKey.key(index),
                card.findViewById(R.id.status_vertical_offset_input),
                card.findViewById(R.id.status_vertical_offset_minus_fast),
                card.findViewById(R.id.status_vertical_offset_minus),
                card.findViewById(R.id.status_vertical_offset_plus),
                card.findViewById(R.id.status_vertical_offset_plus_fast),
                card.findViewById(R.id.status_vertical_offset_reset),
                defaultOffsetPx);
        }
        return card;
    }

    /**
     * Moves the clock, chip, status and notification cards into the order from
     * LayoutOrderingUi.orderedKeys, starting at the slot the earliest of them held. Views before
     * that slot stay in place. It returns unchanged if any card is missing or the clock's parent
     * is not a LinearLayout.
     */
    private void reorderItemCards(View root, SharedPreferences p) {
        View clock = root.findViewById(R.id.layout_clock_card);
        View chipCard = root.findViewById(R.id.layout_chip_card);
        View status = root.findViewById(R.id.layout_status_card);
        View notif = root.findViewById(R.id.layout_notif_card);
        if (clock == null || !(clock.getParent() instanceof LinearLayout)) {
            return;
        }
        LinearLayout layout = (LinearLayout) clock.getParent();
        if (chipCard == null || status == null || notif == null) {
            return;
        }
        // The first card's original index is taken before removal, so inserts restart at the same
        // place.
        int firstCardIndex = minIndex(layout, clock, chipCard, status, notif);
        // Re-adding existing views moves them to the requested order without
        // constructing new cards or controls.
        layout.removeView(clock);
        layout.removeView(chipCard);
        layout.removeView(status);
        layout.removeView(notif);
        // Keys that match no card are skipped. A card whose key is absent from the list is left
        // removed.
        for (String key : LayoutOrderingUi.orderedKeys(p)) {
            View card = cardForOrderKey(key, clock, chipCard, status, notif);
            if (card != null) {
                // With the first card at index 2 and the order status, clock, notifications, chip,
                // the cards land at indices 2, 3, 4 and 5.
                int at = Math.min(firstCardIndex, layout.getChildCount());
                layout.addView(card, at);
                firstCardIndex++;
            }
        }
    }

    /**
     * Returns the smallest index among the views that are children of the layout. If none are, it
     * returns the child count, meaning append at the end.
     */
    private int minIndex(LinearLayout layout, View... views) {
        int min = layout.getChildCount();
        for (View view : views) {
            int index = layout.indexOfChild(view);
            if (index >= 0) {
                min = Math.min(min, index);
            }
        }
        return min;
    }

    /**
     * Maps an ordering key to its card. Unknown keys yield null, which the caller skips.
     */
    private View cardForOrderKey(String key, View clock, View chip, View status, View notif) {
        if ("clock".equals(key)) {
            return clock;
        }
        if ("chip".equals(key)) {
            return chip;
        }
        if ("status".equals(key)) {
            return status;
        }
        if ("notifications".equals(key)) {
            return notif;
        }
        return null;
    }

    /**
     * Checks the view itself first, then its parents. The search stops with null when it reaches a
     * parent that is not a View, such as the window root.
     */
    private MaterialCardView findAncestorCard(View view) {
        View current = view;
        while (current != null) {
            if (current instanceof MaterialCardView) {
                return (MaterialCardView) current;
            }
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return null;
    }

    /**
     * Sets the top margin, converted from dp to pixels, only when the view already has margin
     * layout params; otherwise it does nothing.
     */
    private void setTopMargin(View view, int dp) {
        if (view == null || !(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = ViewTreeSupport.dp(requireContext(), dp);
        view.setLayoutParams(params);
    }

    /**
     * Compat padding is a MaterialCardView setting, so any other view type is ignored.
     */
    private void setCompatPadding(View view, boolean useCompatPadding) {
        if (view instanceof MaterialCardView) {
            ((MaterialCardView) view).setUseCompatPadding(useCompatPadding);
        }
    }

    /**
     * Removes every direct child whose tag equals copyTag. A null layout, which happens when no
     * parent column was found, is a no-op.
     */
    private void removeGeneratedCopyCards(LinearLayout layout, String copyTag) {
        if (layout == null) {
            return;
        }
        // Walking backwards keeps indices valid after a removal. With tagged children at 5 and 6,
        // removing 6 first leaves 5 where it was.
        for (int i = layout.getChildCount() - 1; i >= 0; i--) {
            if (copyTag.equals(layout.getChildAt(i).getTag())) {
                layout.removeViewAt(i);
            }
        }
    }

    /**
     * This screen edits only unlocked-mode layout, so the lockscreen and always-on-display
     * checkboxes are hidden. Each unlocked checkbox is relabelled as the item's plain enable
     * toggle.
     */
    private void configureUnlockedOnlyModeControls(View root) {
        hide(root, R.id.clock_position_mode_lockscreen);
        hide(root, R.id.notif_position_mode_aod);
        hide(root, R.id.notif_position_mode_lockscreen);
        hide(root, R.id.chip_position_mode_lockscreen);
        hide(root, R.id.status_position_mode_aod);
        hide(root, R.id.status_position_mode_lockscreen);
        setText(root, R.id.clock_position_mode_unlocked, R.string.layout_item_enabled);
        setText(root, R.id.notif_position_mode_unlocked, R.string.layout_item_enabled);
        setText(root, R.id.chip_position_mode_unlocked, R.string.layout_item_enabled);
        setText(root, R.id.status_position_mode_unlocked, R.string.layout_item_enabled);
    }

    /**
     * Missing ids are tolerated, since copy cards and different card layouts may lack some
     * controls.
     */
    private void hide(View root, int id) {
        View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Missing ids are ignored, as in hide.
     */
    private void setText(View root, int id, int res) {
        TextView view = root.findViewById(id);
        if (view != null) {
            view.setText(res);
        }
    }

    /**
     * Binds one position radio group to positionKey, and for the clock an auto-nearest checkbox to
     * autoKey. The middle-side group is bound to sideKey. The middle options container stays
     * visible but is enabled only while "middle" is selected. The method returns without binding
     * if the group, middle container or prompt is missing.
     */
    private void setupPositionSection(View root,
                                      SharedPreferences p,
                                      int groupId,
                                      int middleContainerId,
                                      int autoNearestId,
                                      int promptId,
                                      String positionKey,
                                      String defaultPosition,
                                      String autoKey,
                                      String sideKey) {
        RadioGroup group = root.findViewById(groupId);
        View middleContainer = root.findViewById(middleContainerId);
        CheckBox auto = root.findViewById(autoNearestId);
        TextView prompt = root.findViewById(promptId);
        if (group == null || middleContainer == null || prompt == null) {
            return;
        }
        // Automatic view state saving is off, so after recreation the checked button comes from
        // preferences. Copy cards reuse the same view ids and so cannot receive another card's
        // restored state.
        group.setSaveEnabled(false);
        group.setSaveFromParentEnabled(false);
        ViewTreeSupport.balanceHorizontalRadioGroup(requireContext(), group);
        // The stored value is checked before the listener is set, so this initial selection does
        // not write back to preferences.
        group.check(positionIdForValue(groupId, p.getString(positionKey, defaultPosition)));
        // Auto-nearest applies only when both a key and a checkbox exist. Otherwise any checkbox
        // found is unchecked and hidden, so the prompt shows the attach-only text.
        boolean autoNearest = autoKey != null && auto != null;
        if (autoNearest) {
            auto.setSaveEnabled(false);
            auto.setSaveFromParentEnabled(false);
            auto.setChecked(p.getBoolean(autoKey, true));
        } else if (auto != null) {
            // Unchecking matters because updateMiddleOptions reads auto.isChecked() for the
            // prompt.
            auto.setChecked(false);
            auto.setVisibility(View.GONE);
        }
        // Applies the enabled state, dimming and prompt text for the initial selection.
        updateMiddleOptions(middleContainer, auto, prompt, group.getCheckedRadioButtonId());
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            updateMiddleOptions(middleContainer, auto, prompt, checkedId);
            // Stores "left", "right" or "middle" for the new button, then calls ensureReadable
            // after every write, as the other listeners here do.
            p.edit().putString(positionKey, positionValueForId(checkedId)).apply();
            SbtSettings.ensureReadable(requireContext());
        });
        if (autoNearest) {
            auto.setOnCheckedChangeListener((button, checked) -> {
                updatePrompt(prompt, checked);
                p.edit().putBoolean(autoKey, checked).apply();
                SbtSettings.ensureReadable(requireContext());
            });
        }

        // Chosen by which position group this is; any group that is not clock, notification or
        // chip uses the status side group.
        RadioGroup sideGroup = resolveMiddleSideGroup(root, groupId);
        if (sideGroup != null) {
            sideGroup.setSaveEnabled(false);
            sideGroup.setSaveFromParentEnabled(false);
            ViewTreeSupport.balanceHorizontalRadioGroup(requireContext(), sideGroup);
            // A missing stored side is treated as "left".
            sideGroup.check(sideIdForValue(sideGroup, p.getString(sideKey, "left")));
            sideGroup.setOnCheckedChangeListener((radioGroup, checkedId) ->
                {
                    // Only the second radio button in the side group stores "right"; any other
                    // checked id stores "left".
                    p.edit().putString(sideKey,
                            checkedId == resolveRightSideId(radioGroup) ? "right" : "left")
                        .apply();
                    SbtSettings.ensureReadable(requireContext());
                });
        }
    }

    /**
     * Makes the middle options container visible, then enables and fully shows it only when the
     * checked id is one of the four middle buttons. Otherwise it is disabled and drawn at 45%
     * opacity.
     */
    private void updateMiddleOptions(View middleContainer, CheckBox auto, TextView prompt, int checkedId) {
        if (middleContainer == null || prompt == null) {
            return;
        }
        if (middleContainer.getVisibility() != View.VISIBLE) {
            middleContainer.setVisibility(View.VISIBLE);
        }
        boolean middleSelected = isMiddleSelection(checkedId);
        ViewTreeSupport.setEnabledRecursive(middleContainer, middleSelected);
        middleContainer.setAlpha(middleSelected ? 1f : 0.45f);
        updatePrompt(prompt, auto != null && auto.isChecked());
    }

    /**
     * True for the middle button of any of the four position groups, so one check serves every
     * section and copy card.
     */
    private boolean isMiddleSelection(int checkedId) {
        return checkedId == R.id.clock_position_middle
            || checkedId == R.id.notif_position_middle
            || checkedId == R.id.chip_position_middle
            || checkedId == R.id.status_position_middle;
    }

    /**
     * Centred text when auto-nearest is on, attach-only text otherwise. A null prompt is ignored.
     */
    private void updatePrompt(TextView prompt, boolean autoNearest) {
        if (prompt == null) {
            return;
        }
        prompt.setText(autoNearest ? R.string.layout_middle_side_prompt_centred
            : R.string.layout_middle_side_prompt_attach_only);
    }

    /**
     * Uses PADDING_MIN and PADDING_MAX as the range.
     */
    private void bindStepper(SharedPreferences p,
                             String key,
                             EditText input,
                             MaterialButton minusFast,
                             MaterialButton minusOne,
                             MaterialButton plusOne,
                             MaterialButton plusFast,
                             MaterialButton reset,
                             int defaultPx) {
        bindStepper(p, key, input, minusFast, minusOne, plusOne, plusFast, reset,
            defaultPx, PADDING_MIN, PADDING_MAX);
    }

    /**
     * Binds an EditText and up to five buttons to one integer preference. The stored value, or the
     * default when key is null, is clamped and shown. The buttons step by -5, -1, +1 and +5 from
     * the current text, and reset restores the clamped default. Typing is persisted as the user
     * types; pressing done or leaving the field rewrites the text in normalized form. Any missing
     * button is skipped, but a null input binds nothing.
     */
    private void bindStepper(SharedPreferences p,
                             String key,
                             EditText input,
                             MaterialButton minusFast,
                             MaterialButton minusOne,
                             MaterialButton plusOne,
                             MaterialButton plusFast,
                             MaterialButton reset,
                             int defaultPx,
                             int minPx,
                             int maxPx) {
        if (input == null) {
            return;
        }
        // With a null key the stepper still works on screen, but persistIntPref drops every write.
        int value = key != null ? p.getInt(key, defaultPx) : defaultPx;
        value = ViewTreeSupport.clamp(value, minPx, maxPx);
        input.setSaveEnabled(false);
        input.setSaveFromParentEnabled(false);
        input.setFilters(new android.text.InputFilter[]{
            new android.text.InputFilter.LengthFilter(4)
        });
        // The initial text is set before the watcher is added, so showing the stored value never
        // writes to preferences.
        setNumericText(input, value);
        // Shared flag that tells the text watcher to ignore text set by the code itself. Without
        // it, each button press or reset would also run the typing path.
        final boolean[] updatingText = new boolean[]{false};

        ViewTreeSupport.styleStepperButton(minusFast);
        ViewTreeSupport.styleStepperButton(minusOne);
        ViewTreeSupport.styleStepperButton(plusOne);
        ViewTreeSupport.styleStepperButton(plusFast);
        ViewTreeSupport.styleStepperButton(reset);

        // Each button handler reads the current text rather than the stored value, so it steps
        // from whatever is on screen.
        bindStepperButton(p, key, input, updatingText, minusFast, -5, minPx, maxPx);
        bindStepperButton(p, key, input, updatingText, minusOne, -1, minPx, maxPx);
        bindStepperButton(p, key, input, updatingText, plusOne, 1, minPx, maxPx);
        bindStepperButton(p, key, input, updatingText, plusFast, 5, minPx, maxPx);

        if (reset != null) {
            reset.setOnClickListener(v -> {
                updatingText[0] = true;
                // Reset stores the clamped default, not the raw default, so the stored value stays
                // within the range.
                int desired = ViewTreeSupport.clamp(defaultPx, minPx, maxPx);
                setNumericText(input, desired);
                updatingText[0] = false;
                persistIntPref(p, key, desired);
            });
        }

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic changes are already persisted by the code that made them.
                if (updatingText[0]) {
                    return;
                }
                String raw = s != null ? s.toString().trim() : "";
                // An empty field or a lone minus sign, as while typing "-12", stores the clamped
                // value of 0.
                if (raw.isEmpty() || "-".equals(raw)) {
                    persistIntPref(p, key, ViewTreeSupport.clamp(0, minPx, maxPx));
                    return;
                }
                try {
                    int parsed = Integer.parseInt(raw);
                    int clamped = ViewTreeSupport.clamp(parsed, minPx, maxPx);
                    // If clamping changed the typed number, the field is rewritten to the stored
                    // value so the screen and preferences agree.
                    if (clamped != parsed) {
                        updatingText[0] = true;
                        setNumericText(input, clamped);
                        updatingText[0] = false;
                    }
                    persistIntPref(p, key, clamped);
                } catch (NumberFormatException ignored) {
                    // Ignore transient parse failures while the user is typing.
                }
            }
        });
        // On done, the text is parsed with 0 as fallback, clamped, rewritten and stored. This
        // turns a leftover "-" into a number.
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                int value2 = ViewTreeSupport.clamp(ViewTreeSupport.parseInt(input, 0), minPx, maxPx);
                updatingText[0] = true;
                setNumericText(input, value2);
                updatingText[0] = false;
                persistIntPref(p, key, value2);
            }
            // Returning false leaves the action unconsumed, so the keyboard's default done
            // handling still runs.
            return false;
        });
        // Losing focus normalizes and stores the text the same way as the done action.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                return;
            }
            int value2 = ViewTreeSupport.clamp(ViewTreeSupport.parseInt(input, 0), minPx, maxPx);
            updatingText[0] = true;
            setNumericText(input, value2);
            updatingText[0] = false;
            persistIntPref(p, key, value2);
        });
    }

    /**
     * Gives one button a click handler that parses the field with 0 as fallback, adds delta,
     * clamps and stores the result. With text "7" and delta -5 it shows and stores 2. A null
     * button is skipped.
     */
    private void bindStepperButton(SharedPreferences p,
                                   String key,
                                   EditText input,
                                   boolean[] updatingText,
                                   MaterialButton button,
                                   int delta,
                                   int minPx,
                                   int maxPx) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(v -> {
            // An unparsable field counts as 0, so +1 on an empty field yields 1.
            int value = ViewTreeSupport.clamp(ViewTreeSupport.parseInt(input, 0) + delta, minPx, maxPx);
            updatingText[0] = true;
            setNumericText(input, value);
            updatingText[0] = false;
            persistIntPref(p, key, value);
        });
    }

    /**
     * Delegates to ViewTreeSupport with false as its last argument for every checkbox on this
     * screen.
     */
    private void bindCheckBoxPref(SharedPreferences p, CheckBox view, String key, boolean defaultValue) {
        ViewTreeSupport.bindBooleanPreference(requireContext(), p, view, key, defaultValue, false);
    }

    /**
     * A null key means the stepper is display-only, so nothing is stored.
     */
    private void persistIntPref(SharedPreferences p, String key, int value) {
        if (key == null) {
            return;
        }
        ViewTreeSupport.persistIntPreference(requireContext(), p, key, value);
    }

    /**
     * Maps a stored position to the radio id in the matching group. A null value, or any value
     * other than "right" or "middle", selects that group's left button. An unrecognized group id
     * falls through to the status buttons.
     */
    private int positionIdForValue(int groupId, String value) {
        if (value == null) {
            value = "left";
        }
        if (groupId == R.id.clock_position_group) {
            if ("right".equals(value)) {
                return R.id.clock_position_right;
            }
            if ("middle".equals(value)) {
                return R.id.clock_position_middle;
            }
            return R.id.clock_position_left;
        }
        if (groupId == R.id.notif_position_group) {
            if ("right".equals(value)) {
                return R.id.notif_position_right;
            }
            if ("middle".equals(value)) {
                return R.id.notif_position_middle;
            }
            return R.id.notif_position_left;
        }
        if (groupId == R.id.chip_position_group) {
            if ("right".equals(value)) {
                return R.id.chip_position_right;
            }
            if ("middle".equals(value)) {
                return R.id.chip_position_middle;
            }
            return R.id.chip_position_left;
        }
        if ("right".equals(value)) {
            return R.id.status_position_right;
        }
        if ("middle".equals(value)) {
            return R.id.status_position_middle;
        }
        return R.id.status_position_left;
    }

    /**
     * Inverse of positionIdForValue across all four groups.
     */
    private String positionValueForId(int checkedId) {
        if (checkedId == R.id.clock_position_middle
            || checkedId == R.id.notif_position_middle
            || checkedId == R.id.chip_position_middle
            || checkedId == R.id.status_position_middle) {
            return "middle";
        }
        if (checkedId == R.id.clock_position_right
            || checkedId == R.id.notif_position_right
            || checkedId == R.id.chip_position_right
            || checkedId == R.id.status_position_right) {
            return "right";
        }
        // Covers the left buttons and also -1, the id reported when no button is checked.
        return "left";
    }

    /**
     * Any group id other than clock, notification or chip resolves to the status side group.
     */
    private RadioGroup resolveMiddleSideGroup(View root, int groupId) {
        if (groupId == R.id.clock_position_group) {
            return root.findViewById(R.id.clock_middle_side_group);
        }
        if (groupId == R.id.notif_position_group) {
            return root.findViewById(R.id.notif_middle_side_group);
        }
        if (groupId == R.id.chip_position_group) {
            return root.findViewById(R.id.chip_middle_side_group);
        }
        return root.findViewById(R.id.status_middle_side_group);
    }

    /**
     * Only "right" selects the second button; null or any other value selects the first.
     */
    private int sideIdForValue(RadioGroup sideGroup, String value) {
        if ("right".equals(value)) {
            return resolveRightSideId(sideGroup);
        }
        return resolveLeftSideId(sideGroup);
    }

    /**
     * Returns the first radio button's id, or 0 when the group has no radio buttons.
     */
    private int resolveLeftSideId(RadioGroup sideGroup) {
        int buttonId = sideButtonId(sideGroup, 0);
        if (buttonId != -1) {
            return buttonId;
        }
        return 0;
    }

    /**
     * Falls back to the left button when the group has fewer than two radio buttons. In that case
     * a "right" choice can never be checked or stored.
     */
    private int resolveRightSideId(RadioGroup sideGroup) {
        int buttonId = sideButtonId(sideGroup, 1);
        if (buttonId != -1) {
            return buttonId;
        }
        return resolveLeftSideId(sideGroup);
    }

    /**
     * Counts only RadioButton children, so labels or spacers in the group do not shift positions.
     * In children [TextView, RadioButton A, RadioButton B], index 1 is B. It returns -1 when there
     * are too few radio buttons.
     */
    private int sideButtonId(RadioGroup sideGroup, int index) {
        int buttonIndex = 0;
        for (int i = 0; i < sideGroup.getChildCount(); i++) {
            View child = sideGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                if (buttonIndex == index) {
                    return child.getId();
                }
                buttonIndex++;
            }
        }
        return -1;
    }

    /**
     * Sets the field to the number and puts the caret at the end.
     */
    private void setNumericText(EditText input, int value) {
        if (input == null) {
            return;
        }
        String newText = String.valueOf(value);
        // Identical text is left alone, which avoids a needless change event and keeps the caret
        // where the user put it.
        if (newText.contentEquals(input.getText())) {
            return;
        }
        input.setText(newText);
        input.setSelection(newText.length());
    }
}
