/*
 * Builds a scrollable settings screen for either the lockscreen or the always-on-display scene, as
 * chosen by the aod flag. onCreateView creates the fixed part: a title and a card of
 * notification-mode radio buttons. bindMode then calls rebuildDynamic, which clears dynamicContent
 * and recreates the position cards, placing them in the saved order. It runs again whenever the
 * mode changes or a copy dropdown reports a change. Each control reads its value from the
 * "sbt_settings" SharedPreferences and writes it back from its listener, mostly under keys
 * prefixed by layoutKey. The modeGroup, modeHint and dynamicContent fields are assigned in
 * onCreateView and must exist before bindMode or rebuildDynamic runs.
 */
package se.alvolix.statusbartweak.shell.ui;

import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.bindBooleanPreference;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.bodyText;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.boundCheckBox;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.clamp;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.dp;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.hideCheckBoxesExcept;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.iconContainerCount;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.iconContainerCountControl;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.intPreferenceStepper;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.parseInt;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.persistIconContainerCount;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.persistIntPreference;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.sectionTitleText;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.setEnabledRecursive;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.titleText;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.verticalLayout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.util.LinkedHashMap;
import java.util.Map;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Abstract base: each subclass fixes the scene by passing aod to the constructor, and that flag
 * cannot change afterwards.
 */
abstract class LockedSceneLayoutFragment extends Fragment {
    /**
     * Selects the scene. It picks the title, the key prefix in layoutKey, the copy mode, the
     * mode-checkbox ids and whether the clock and carrier cards are built.
     */
    private final boolean aod;
    private RadioGroup modeGroup;
    private TextView modeHint;
    /**
     * Holds only the rebuilt cards. It is emptied at the start of each rebuildDynamic call, so the
     * title and mode card above it survive rebuilds.
     */
    private LinearLayout dynamicContent;

    LockedSceneLayoutFragment(boolean aod) {
        this.aod = aod;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // Every listener below writes to this same private preferences file, so reads and writes
        // in this screen share one store.
        SharedPreferences prefs = context.getSharedPreferences("sbt_settings",
                Context.MODE_PRIVATE);
        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = verticalLayout(context);
        int pad = dp(context, 20);
        content.setPadding(pad, pad, pad, pad);
        scrollView.addView(content);

        TextView title = titleText(context, aod
                ? R.string.section_aod : R.string.section_lockscreen);
        content.addView(title);

        modeGroup = new RadioGroup(context);
        modeGroup.setOrientation(RadioGroup.VERTICAL);
        modeHint = bodyText(context, R.string.layout_locked_notifications_hint, 6);
        LinearLayout modeContent = verticalLayout(context);
        modeContent.addView(modeHint);
        modeContent.addView(modeGroup);
        // The hint and the radio group are wrapped together in one outlined card; the radio group
        // is filled later by LockedNotificationModeUi.bind.
        content.addView(outlinedCard(context, R.string.layout_locked_notifications_title, modeContent));

        dynamicContent = verticalLayout(context);
        content.addView(dynamicContent);

        // Must come after dynamicContent is assigned, because bindMode immediately calls
        // rebuildDynamic, which clears and fills that layout.
        bindMode(context, prefs);
        return scrollView;
    }

    private void bindMode(Context context, SharedPreferences prefs) {
        // The callback re-reads the current mode from the context instead of capturing it, so each
        // rebuild uses whatever mode is current at that moment.
        LockedNotificationModeUi.bind(context, prefs, modeGroup, modeHint,
                () -> rebuildDynamic(context, prefs, LockedNotificationModeUi.currentMode(context)));
        // Initial build, so the cards appear before the user touches the mode buttons.
        rebuildDynamic(context, prefs, LockedNotificationModeUi.currentMode(context));
    }

    private void rebuildDynamic(Context context, SharedPreferences prefs, String mode) {
        // Clearing first keeps repeated rebuilds from stacking duplicate cards.
        dynamicContent.removeAllViews();
        // Handed to the copy dropdowns so that a copy into this scene redraws every card with
        // freshly read preference values.
        Runnable rebuild = () -> rebuildDynamic(context, prefs,
                LockedNotificationModeUi.currentMode(context));
        // Keyed by the names used in the saved ordering; a card whose key is not returned by
        // orderedKeys is built but never shown.
        Map<String, View> cards = new LinkedHashMap<>();
        // Only the lockscreen gets clock and carrier cards; the AOD screen shows only status and
        // notification cards.
        if (!aod) {
            // Clock defaults: disabled, position "middle", auto nearest side on, side "left",
            // offset 0. Because aod is false here, layoutKey("clock_position") becomes
            // "layout_lock_clock_position".
            View clockCard = configuredPositionCardFromLayout(context, prefs, R.id.layout_clock_card,
                    R.id.clock_position_mode_lockscreen, "clock_enabled_lockscreen", false,
                    R.id.clock_position_group, R.id.clock_position_middle_options_container,
                    R.id.clock_middle_auto_nearest, R.id.clock_middle_side_prompt,
                    R.id.clock_middle_side_group, R.id.clock_middle_side_right,
                    R.id.clock_vertical_offset_input, R.id.clock_vertical_offset_minus_fast,
                    R.id.clock_vertical_offset_minus, R.id.clock_vertical_offset_plus,
                    R.id.clock_vertical_offset_plus_fast, R.id.clock_vertical_offset_reset,
                    layoutKey("clock_position"), "middle", layoutKey("clock_middle_auto_nearest_side"), true,
                    layoutKey("clock_middle_side"), "left", layoutKey("clock_vertical_offset_px"), 0);
            // Inserts the clock text-size stepper into the clock card before the position group;
            // it does nothing if that group is not found.
            addClockTextSizeControl(context, prefs, clockCard);
            // The copy dropdown is attached next to the clock's enabled checkbox rather than
            // placed in a separate row.
            LayoutSectionCopySupport.addDropdown(context, prefs,
                    (CheckBox) clockCard.findViewById(R.id.clock_position_mode_lockscreen),
                    copyMode(), LayoutSectionCopySupport.Section.CLOCK, false, rebuild);
            cards.put("clock", clockCard);
            // The carrier card reuses the clock card layout with its own keys.
            View carrierCard = configuredPositionCardFromLayout(context, prefs, R.id.layout_clock_card,
                    R.id.clock_position_mode_lockscreen, "layout_carrier_enabled_lockscreen", true,
                    R.id.clock_position_group, R.id.clock_position_middle_options_container,
                    R.id.clock_middle_auto_nearest, R.id.clock_middle_side_prompt,
                    R.id.clock_middle_side_group, R.id.clock_middle_side_right,
                    R.id.clock_vertical_offset_input, R.id.clock_vertical_offset_minus_fast,
                    R.id.clock_vertical_offset_minus, R.id.clock_vertical_offset_plus,
                    R.id.clock_vertical_offset_plus_fast, R.id.clock_vertical_offset_reset,
                    "layout_carrier_position", "left", null, false,
                    "layout_carrier_middle_side", "left", "layout_carrier_vertical_offset_px", 0);
            // The title is replaced because the carrier card reuses the clock layout. Its autoKey
            // is null, so the auto-nearest checkbox is hidden, and its keys are used without the
            // layoutKey prefix.
            LayoutXmlCardSupport.setCardTitle(carrierCard, R.string.layout_carrier_position_title);
            cards.put("carrier", carrierCard);
        }
        // Status defaults: position "right", side "left", offset 0, icon height 38. The -1
        // auto-checkbox id goes with a null autoKey further down, so no auto option is bound.
        cards.put("status", configuredIconContainersCardFromLayout(context, prefs, R.id.layout_status_card, "status",
                aod ? R.id.status_position_mode_aod : R.id.status_position_mode_lockscreen,
                R.id.status_position_group, R.id.status_position_middle_options_container,
                -1, R.id.status_middle_side_prompt,
                R.id.status_middle_side_group, R.id.status_middle_side_right,
                R.id.status_vertical_offset_input, R.id.status_vertical_offset_minus_fast,
                R.id.status_vertical_offset_minus, R.id.status_vertical_offset_plus,
                R.id.status_vertical_offset_plus_fast, R.id.status_vertical_offset_reset,
                R.string.layout_status_position_title, "right", "left", 0,
                aod ? SbtSettings.layoutAodStatusIconHeightKey()
                        : SbtSettings.layoutLockStatusIconHeightKey(), 38,
                LayoutSectionCopySupport.Section.STATUS, false, rebuild));
        // In "cards" mode the per-position notification icon card is replaced by a card of row,
        // icon and size settings; any other mode uses the icon-container card.
        if ("cards".equals(mode)) {
            cards.put("notifications", cardsNotificationCard(context, prefs, rebuild));
        } else {
            // Notification defaults: position "left", side "left", offset 0, icon height 46.
            cards.put("notifications", configuredIconContainersCardFromLayout(context, prefs, R.id.layout_notif_card, "notifications",
                    aod ? R.id.notif_position_mode_aod : R.id.notif_position_mode_lockscreen,
                    R.id.notif_position_group, R.id.notif_position_middle_options_container,
                    -1, R.id.notif_middle_side_prompt,
                    R.id.notif_middle_side_group, R.id.notif_middle_side_right,
                    R.id.notif_vertical_offset_input, R.id.notif_vertical_offset_minus_fast,
                    R.id.notif_vertical_offset_minus, R.id.notif_vertical_offset_plus,
                    R.id.notif_vertical_offset_plus_fast, R.id.notif_vertical_offset_reset,
                    R.string.layout_notification_position_title, "left", "left", 0,
                    aod ? SbtSettings.layoutAodNotifIconHeightKey()
                            : SbtSettings.layoutLockNotifIconHeightKey(), 46,
                    LayoutSectionCopySupport.Section.NOTIFICATIONS_ICONS, false, rebuild));
        }
        // Cards are added in the user's saved order; unknown keys are skipped.
        for (String key : LayoutOrderingUi.orderedKeys(prefs)) {
            // Removing the card instead of reading it means a key listed twice adds its card only
            // once, because the second remove returns null.
            View card = cards.remove(key);
            if (card != null) {
                dynamicContent.addView(card);
            }
        }
    }

    /**
     * Inflates one XML card and binds three parts: the single enabled checkbox, the
     * position/middle-side section and the vertical offset stepper, clamped to -99..99.
     */
    private View configuredPositionCardFromLayout(Context context, SharedPreferences prefs, int layoutId,
            int modeCheckboxId, String modeKey, boolean modeDefault, int groupId, int containerId,
            int autoCheckId, int sidePromptId, int sideGroupId, int sideRightId,
            int offsetInputId, int minusFastId, int minusId, int plusId, int plusFastId, int resetId,
            String positionKey, String positionDefault, @Nullable String autoKey, boolean autoDefault,
            String sideKey, String sideDefault,
            String offsetKey, int offsetDefault) {
        View card = LayoutXmlCardSupport.inflateCard(context, dynamicContent, layoutId);
        configureSingleEnabledCheckbox(card, prefs, modeCheckboxId, modeKey, modeDefault);
        bindXmlPositionSection(card, prefs, groupId, containerId, autoCheckId,
                sidePromptId, sideGroupId, sideRightId,
                positionKey, positionDefault, autoKey, autoDefault, sideKey, sideDefault);
        bindXmlStepper(prefs, offsetKey, card.findViewById(offsetInputId),
                card.findViewById(minusFastId), card.findViewById(minusId),
                card.findViewById(plusId), card.findViewById(plusFastId),
                card.findViewById(resetId), offsetDefault, -99, 99);
        return card;
    }

    /**
     * Returns a vertical stack with one card per icon container. The count comes from preferences
     * with a default of 1. Only the first card gets the count control, the height stepper and the
     * copy dropdown. Changing the count rebuilds just this stack, not the whole screen.
     */
    private View configuredIconContainersCardFromLayout(Context context, SharedPreferences prefs, int layoutId,
            String key, int modeCheckboxId, int groupId, int containerId,
            int autoCheckId, int sidePromptId, int sideGroupId, int sideRightId,
            int offsetInputId, int minusFastId, int minusId, int plusId, int plusFastId, int resetId,
            int titleRes, String positionDefault,
            String sideDefault, int offsetDefault, String heightKey, int heightDefault, LayoutSectionCopySupport.Section copySection,
            boolean copySystemBar, Runnable onChanged) {
        LinearLayout stack = verticalLayout(context);
        // For example, key "status" on the lockscreen gives "layout_lock_status_count".
        String countKey = layoutKey(key + "_count");
        // A one-element array lets the lambda pass a reference to itself into the first card's
        // count control, which a plain local variable being initialized cannot do.
        final Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            stack.removeAllViews();
            int count = iconContainerCount(prefs, countKey, 1);
            // Index 0 receives heightKey, countKey and rebuild[0], so its count control re-runs
            // this lambda and rebuilds the stack at the new size.
            View first = configuredIconContainerCard(
                    context, prefs, layoutId, modeCheckboxId, groupId, containerId, autoCheckId,
                    sidePromptId, sideGroupId, sideRightId, offsetInputId, minusFastId,
                    minusId, plusId, plusFastId, resetId, titleRes, 0, indexedLayoutKey(key + "_position", 0),
                    positionDefault, indexedLayoutKey(key + "_middle_side", 0),
                    sideDefault, indexedLayoutKey(key + "_vertical_offset_px", 0),
                    offsetDefault, heightKey, heightDefault, countKey, count, rebuild[0]);
            // Compat padding is kept only when the first card stands alone; in a stack of several,
            // every card has it turned off.
            setCompatPadding(first, count <= 1);
            addCopyDropdownToCard(context, prefs, first, copySection, copySystemBar, onChanged);
            stack.addView(first);
            // Extra cards pass null heightKey, countKey and onChanged, so they get no count
            // control or height stepper; the one height setting on the first card applies to the
            // whole group.
            for (int index = 1; index < count; index++) {
                View extra = configuredIconContainerCard(
                        context, prefs, layoutId, modeCheckboxId, groupId, containerId, autoCheckId,
                        sidePromptId, sideGroupId, sideRightId, offsetInputId, minusFastId,
                        minusId, plusId, plusFastId, resetId, titleRes, index,
                        indexedLayoutKey(key + "_position", index), positionDefault,
                        indexedLayoutKey(key + "_middle_side", index), sideDefault,
                        indexedLayoutKey(key + "_vertical_offset_px", index), offsetDefault,
                        null, 0, null, count, null);
                // A zero top margin packs the extra cards directly under the one above.
                setTopMargin(context, extra, 0);
                setCompatPadding(extra, false);
                stack.addView(extra);
            }
        };
        // Builds the stack once before returning it; later runs come only from the count control.
        rebuild[0].run();
        return stack;
    }

    /**
     * Adds the copy dropdown row to the card's content layout; if cardContent cannot find that
     * layout, no dropdown is added.
     */
    private void addCopyDropdownToCard(Context context, SharedPreferences prefs, View card,
            LayoutSectionCopySupport.Section section, boolean includeSystemBar, Runnable onChanged) {
        LinearLayout content = cardContent(card);
        if (content == null) {
            return;
        }
        LayoutSectionCopySupport.addDropdownRow(context, prefs, content, copyMode(), section,
                includeSystemBar, 1, onChanged);
    }

    /**
     * Builds one container card for a given index. Position, side and offset come from that
     * index's keys; the count control and height stepper are added only when countKey and
     * onChanged are non-null.
     */
    private View configuredIconContainerCard(Context context, SharedPreferences prefs, int layoutId, int modeCheckboxId,
            int groupId, int containerId, int autoCheckId, int sidePromptId, int sideGroupId,
            int sideRightId, int offsetInputId, int minusFastId, int minusId, int plusId,
            int plusFastId, int resetId, int titleRes,
            int index, String positionKey, String positionDefault, String sideKey, String sideDefault,
            String offsetKey, int offsetDefault, @Nullable String heightKey, int heightDefault,
            @Nullable String countKey, int count, @Nullable Runnable onChanged) {
        View card = LayoutXmlCardSupport.inflateCard(context, dynamicContent, layoutId);
        // Keeps only the checkbox for this scene visible, hiding the other mode checkboxes in its
        // row.
        removeSiblingModeCheckboxes(card, modeCheckboxId);
        // The returned layout is where the count control and height stepper are inserted; a null
        // result skips both.
        LinearLayout content = LayoutXmlCardSupport.removeModeContainerForCheckbox(card, modeCheckboxId);
        if (content != null && countKey != null && onChanged != null) {
            // Inserts at index 1, or at 0 when the layout is empty. With three children, the count
            // control goes to 1 and the height stepper to 2, directly after it.
            int insert = Math.min(1, content.getChildCount());
            content.addView(iconContainerCountControl(context, count,
                    value -> persistIconContainerCount(context, prefs, countKey, value),
                    onChanged), insert);
            if (heightKey != null) {
                content.addView(sizeStepper(context, prefs, R.string.layout_icon_height_steps,
                        heightKey, heightDefault, 10, 100), Math.min(insert + 1, content.getChildCount()));
            }
        }

        // The title gets the card's index and the total count, so the cards in a stack can be told
        // apart.
        LayoutXmlCardSupport.setIndexedCardTitle(context, card, titleRes, index, count);
        // A null autoKey hides any auto-nearest checkbox, so these cards offer only the explicit
        // side choice.
        bindXmlPositionSection(card, prefs, groupId, containerId, autoCheckId,
                sidePromptId, sideGroupId, sideRightId,
                positionKey, positionDefault, null, false, sideKey, sideDefault);
        bindXmlStepper(prefs, offsetKey, card.findViewById(offsetInputId),
                card.findViewById(minusFastId), card.findViewById(minusId),
                card.findViewById(plusId), card.findViewById(plusFastId),
                card.findViewById(resetId), offsetDefault, -99, 99);
        return card;
    }

    /**
     * Finds the direct section child that holds the clock position group and inserts the text-size
     * stepper just before it (key "layout_lock_clock_text_size_steps", default 44, range 10..100).
     * It returns quietly when there is no card, no group, or a parent that is not a LinearLayout.
     */
    private void addClockTextSizeControl(Context context, SharedPreferences prefs, View clockCard) {
        View group = LayoutXmlCardSupport.directSectionChild(
                clockCard == null ? null : clockCard.findViewById(R.id.clock_position_group));
        if (group == null || !(group.getParent() instanceof LinearLayout)) {
            return;
        }
        LinearLayout parent = (LinearLayout) group.getParent();
        int insertIndex = parent.indexOfChild(group);
        parent.addView(sizeStepper(context, prefs, R.string.layout_clock_text_size_steps,
                "layout_lock_clock_text_size_steps", 44, 10, 100), Math.max(0, insertIndex));
    }

    /**
     * Turns the card's mode checkbox into a plain enabled switch. Sibling checkboxes are hidden,
     * the text is relabelled, and the box is bound to the boolean key; a missing checkbox leaves
     * the card unchanged.
     */
    private void configureSingleEnabledCheckbox(View card, SharedPreferences prefs,
            int checkboxId, String modeKey, boolean defaultValue) {
        CheckBox checkBox = card.findViewById(checkboxId);
        if (checkBox == null) {
            return;
        }
        hideSiblingCheckBoxes(checkBox);
        checkBox.setText(R.string.layout_item_enabled);
        bindBooleanPreference(requireContext(), prefs, checkBox, modeKey, defaultValue, false);
    }

    private void removeSiblingModeCheckboxes(View card, int keepId) {
        hideSiblingCheckBoxes(card.findViewById(keepId));
    }

    /**
     * Hides every other checkbox within the section child that contains keep; a null keep or a
     * non-ViewGroup row leaves everything as it is.
     */
    private void hideSiblingCheckBoxes(@Nullable CheckBox keep) {
        if (keep == null) {
            return;
        }
        View controlRow = LayoutXmlCardSupport.directSectionChild(keep);
        if (controlRow instanceof ViewGroup) {
            hideCheckBoxesExcept((ViewGroup) controlRow, keep);
        }
    }

    /**
     * Builds the cards-mode notification card. Rows default to 1 (range 0..5) and icons per row to
     * 5 (range 1..15). Even distribution and the width limit default to on. Icon height defaults
     * to 65 on AOD and 59 on the lockscreen, with a range of 10..100.
     */
    private View cardsNotificationCard(Context context, SharedPreferences prefs, Runnable onChanged) {
        LinearLayout content = verticalLayout(context);
        LayoutSectionCopySupport.addCardsDropdown(context, prefs, content, copyMode(), onChanged);
        content.addView(stepper(context, prefs, R.string.label_max_rows,
                aod ? "cards_aod_max_rows" : "cards_lock_max_rows", 1, 0, 5));
        content.addView(stepper(context, prefs, R.string.label_max_icons_per_row,
                aod ? "cards_aod_max_icons_per_row" : "cards_lock_max_icons_per_row", 5, 1, 15));
        content.addView(boundCheckBox(context, prefs, R.string.label_even_distribution,
                aod ? "cards_aod_even_distribution" : "cards_lock_even_distribution", true, false));
        content.addView(boundCheckBox(context, prefs, R.string.label_limit_screen_width,
                aod ? "cards_aod_limit_to_width" : "cards_lock_limit_to_width", true, false));
        content.addView(sizeStepper(context, prefs, R.string.layout_icon_height_steps,
                aod ? "cards_aod_icon_height_steps" : "cards_lock_icon_height_steps",
                aod ? 65 : 59, 10, 100));
        return outlinedCard(context, R.string.layout_notification_position_title, content);
    }

    /**
     * Binds the position radio group, the optional auto-nearest checkbox and the middle-side radio
     * group to preferences. If any required view is missing it returns without binding. Initial
     * states are set before the listeners are attached, so showing the stored values does not
     * write them back.
     */
    private void bindXmlPositionSection(View card, SharedPreferences prefs, int groupId,
            int containerId, int autoCheckId, int sidePromptId, int sideGroupId,
            int sideRightId, String positionKey, String positionDefault, @Nullable String autoKey,
            boolean autoDefault, String sideKey, String sideDefault) {
        RadioGroup positionGroup = card.findViewById(groupId);
        View optionsContainer = card.findViewById(containerId);
        CheckBox autoCheckBox = card.findViewById(autoCheckId);
        TextView sidePromptView = card.findViewById(sidePromptId);
        RadioGroup sideRadioGroup = card.findViewById(sideGroupId);
        if (positionGroup == null || optionsContainer == null || sidePromptView == null
                || sideRadioGroup == null) {
            return;
        }
        // Stored values map to this group's radio id. Unknown strings fall back to "left"; an
        // unknown group id yields -1, which clears the selection.
        positionGroup.check(positionIdForValue(groupId, prefs.getString(positionKey, positionDefault)));
        boolean autoBound = autoKey != null && autoCheckBox != null;
        if (autoBound) {
            autoCheckBox.setChecked(prefs.getBoolean(autoKey, autoDefault));
        } else if (autoCheckBox != null) {
            autoCheckBox.setChecked(false);
            autoCheckBox.setVisibility(View.GONE);
        }
        // A stored "right" selects sideRightId; any other value picks the first radio button that
        // is not the right one.
        sideRadioGroup.check("right".equals(prefs.getString(sideKey, sideDefault))
                ? sideRightId : firstSideId(sideRadioGroup, sideRightId));
        // Middle options stay visible but are enabled only while "middle" is the checked position.
        updateMiddleOptions(optionsContainer, "middle".equals(positionValueForId(
                positionGroup.getCheckedRadioButtonId())));
        sidePromptView.setText(autoCheckBox != null && autoCheckBox.isChecked()
                ? R.string.layout_middle_side_prompt_centred
                : R.string.layout_middle_side_prompt_attach_only);

        positionGroup.setOnCheckedChangeListener((group, checked) -> {
            // Each change is written immediately with apply(), then SbtSettings.ensureReadable is
            // called after the write.
            prefs.edit().putString(positionKey, positionValueForId(checked)).apply();
            updateMiddleOptions(optionsContainer,
                    "middle".equals(positionValueForId(checked)));
            SbtSettings.ensureReadable(requireContext());
        });
        if (autoBound) {
            autoCheckBox.setOnCheckedChangeListener((button, checked) -> {
                prefs.edit().putBoolean(autoKey, checked).apply();
                sidePromptView.setText(checked
                        ? R.string.layout_middle_side_prompt_centred
                        : R.string.layout_middle_side_prompt_attach_only);
                SbtSettings.ensureReadable(requireContext());
            });
        }
        sideRadioGroup.setOnCheckedChangeListener((group, checked) -> {
            // Any button other than sideRightId is stored as "left".
            prefs.edit().putString(sideKey, checked == sideRightId ? "right" : "left").apply();
            SbtSettings.ensureReadable(requireContext());
        });
    }

    /**
     * Binds an offset field to an int key. The field is limited to 4 characters, enough for "-99".
     * Buttons step by ±1 and ±5, and reset restores the default. For example, a stored 97 followed
     * by +5 gives clamp(102) = 99.
     */
    private void bindXmlStepper(SharedPreferences prefs, String key, EditText valueInput,
            @Nullable MaterialButton minusFastButton, @Nullable MaterialButton minusButton,
            @Nullable MaterialButton plusButton, @Nullable MaterialButton plusFastButton,
            @Nullable MaterialButton resetButton,
            int defaultValue, int minValue, int maxValue) {
        if (valueInput == null) {
            return;
        }
        // An out-of-range stored value is shown clamped but is not rewritten until the user
        // changes it.
        int value = clamp(prefs.getInt(key, defaultValue), minValue, maxValue);
        valueInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
        valueInput.setText(String.valueOf(value));
        bindXmlStepperButton(prefs, key, valueInput, minusFastButton, -5, minValue, maxValue);
        bindXmlStepperButton(prefs, key, valueInput, minusButton, -1, minValue, maxValue);
        bindXmlStepperButton(prefs, key, valueInput, plusButton, 1, minValue, maxValue);
        bindXmlStepperButton(prefs, key, valueInput, plusFastButton, 5, minValue, maxValue);
        if (resetButton != null) {
            resetButton.setOnClickListener(view -> {
                // The reset writes defaultValue without clamping it.
                valueInput.setText(String.valueOf(defaultValue));
                persistIntPreference(requireContext(), prefs, key, defaultValue);
            });
        }
        // Typed values are clamped and saved when the field loses focus.
        valueInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                // defaultValue is the fallback passed to parseInt; the clamped result replaces the
                // text, so the field and the stored value agree.
                int parsed = clamp(parseInt(valueInput, defaultValue), minValue, maxValue);
                valueInput.setText(String.valueOf(parsed));
                persistIntPreference(requireContext(), prefs, key, parsed);
            }
        });
    }

    private void bindXmlStepperButton(SharedPreferences prefs, String key, EditText input,
            @Nullable MaterialButton button, int delta, int minValue, int maxValue) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(view -> {
            // Buttons use 0 as the parse fallback, unlike the focus handler. A field showing "-3"
            // followed by minus-fast stores -8.
            int value = clamp(parseInt(input, 0) + delta, minValue, maxValue);
            input.setText(String.valueOf(value));
            persistIntPreference(requireContext(), prefs, key, value);
        });
    }

    /**
     * Maps a stored value to the radio id within the given group: "right" and "middle" match, and
     * anything else, including null, means left. "middle" in the status group gives
     * status_position_middle, while an unrecognised group returns -1.
     */
    private int positionIdForValue(int groupId, String value) {
        if (value == null) {
            value = "left";
        }
        int id = R.id.clock_position_left;
        if (groupId == R.id.clock_position_group) {
            if ("right".equals(value)) {
                id = R.id.clock_position_right;
            } else if ("middle".equals(value)) {
                id = R.id.clock_position_middle;
            } else {
                id = R.id.clock_position_left;
            }
        } else if (groupId == R.id.notif_position_group) {
            if ("right".equals(value)) {
                id = R.id.notif_position_right;
            } else if ("middle".equals(value)) {
                id = R.id.notif_position_middle;
            } else {
                id = R.id.notif_position_left;
            }
        } else if (groupId == R.id.status_position_group) {
            if ("right".equals(value)) {
                id = R.id.status_position_right;
            } else if ("middle".equals(value)) {
                id = R.id.status_position_middle;
            } else {
                id = R.id.status_position_left;
            }
        } else {
            return -1;
        }
        return id;
    }

    /**
     * Reverse of positionIdForValue across all three groups; any other id, including -1, gives
     * "left".
     */
    private String positionValueForId(int id) {
        if (id == R.id.clock_position_right || id == R.id.notif_position_right
                || id == R.id.status_position_right) {
            return "right";
        }
        if (id == R.id.clock_position_middle || id == R.id.notif_position_middle
                || id == R.id.status_position_middle) {
            return "middle";
        }
        return "left";
    }

    /**
     * Returns the first RadioButton child whose id is not excluded, or -1 when none exists, which
     * clears the group's selection.
     */
    private int firstSideId(RadioGroup group, int excluded) {
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof RadioButton && child.getId() != excluded) {
                return child.getId();
            }
        }
        return -1;
    }

    /**
     * The container is never hidden here. When the position is not middle it stays visible but
     * disabled and drawn at 45% opacity.
     */
    private void updateMiddleOptions(View container, boolean middle) {
        if (container.getVisibility() != View.VISIBLE) {
            container.setVisibility(View.VISIBLE);
        }
        setEnabledRecursive(container, middle);
        container.setAlpha(middle ? 1f : 0.45f);
    }

    private View stepper(Context context, SharedPreferences prefs, int labelRes, String key, int defaultValue, int min, int max) {
        return stepper(context, prefs, labelRes, key, defaultValue, min, max, false);
    }

    private View sizeStepper(Context context, SharedPreferences prefs, int labelRes, String key, int defaultValue, int min, int max) {
        return stepper(context, prefs, labelRes, key, defaultValue, min, max, true);
    }

    /**
     * Both overloads call intPreferenceStepper with the same fixed arguments; only isSizeStepper
     * differs.
     */
    private View stepper(Context context, SharedPreferences prefs, int labelRes, String key, int defaultValue, int min, int max, boolean isSizeStepper) {
        return intPreferenceStepper(context, prefs, labelRes, key, defaultValue, min, max,
                true, 4, 6, 0, 0, isSizeStepper, false, null);
    }

    private String layoutKey(String key) {
        // For example, "clock_position" on AOD becomes "layout_aod_clock_position".
        return (aod ? "layout_aod_" : "layout_lock_") + key;
    }

    private String indexedLayoutKey(String key, int index) {
        // Prefixes first, then lets SbtSettings.indexedKey add the index, so each container card
        // of a scene has its own keys.
        return SbtSettings.indexedKey(layoutKey(key), index);
    }

    private LayoutSectionCopySupport.Mode copyMode() {
        return aod ? LayoutSectionCopySupport.Mode.AOD : LayoutSectionCopySupport.Mode.LOCKSCREEN;
    }

    // The card's content layout is the second child of its first child.
    @Nullable
    private LinearLayout cardContent(View card) {
        // Every level is type- and size-checked, so a card with a different structure returns null
        // instead of throwing.
        if (card instanceof ViewGroup
                && ((ViewGroup) card).getChildCount() > 0
                && ((ViewGroup) card).getChildAt(0) instanceof ViewGroup
                && ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildCount() > 1
                && ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(1) instanceof LinearLayout) {
            return (LinearLayout) ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildAt(1);
        }
        return null;
    }

    private void setTopMargin(Context context, View view, int topDp) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Only margin-capable layout params are changed; anything else leaves the view untouched.
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).topMargin = dp(context, topDp);
            view.setLayoutParams(params);
        }
    }

    private void setCompatPadding(View card, boolean value) {
        // Views that are not MaterialCardView are ignored.
        if (card instanceof MaterialCardView) {
            ((MaterialCardView) card).setUseCompatPadding(value);
        }
    }

    private View outlinedCard(Context context, int titleRes, View content) {
        // Wraps content in a shared outlined card with a section title built from titleRes.
        return ViewTreeSupport.outlinedCard(context, sectionTitleText(context, titleRes, false), content);
    }
}
