/*
 * Builds the battery bar settings screen. It loads values from the "sbt_settings" preferences and
 * writes each user change straight back, calling SbtSettings.ensureReadable after every write.
 * Most base controls come from the inflated layout. The scenario cards and threshold rows are
 * built in code: cards once per view, threshold rows again after every threshold change. Each
 * scenario card edits one BatteryBarGeometry, which is encoded into the keys of every scenario in
 * its group. Colour and percent edits go through modal dialogs that pass the chosen value to a
 * callback, and the callback persists it and redraws.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.BatteryBarGeometry;
import se.alvolix.statusbartweak.shell.settings.BatteryBarGeometry.Scenario;
import se.alvolix.statusbartweak.shell.settings.BatteryBarStyle;
import se.alvolix.statusbartweak.shell.settings.ColourExpressionSupport;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Holds no fields of its own. All state lives in the preferences and in the views and closures
 * created in onCreateView, so every handler reloads what it needs from the preferences before it
 * changes anything.
 */
public final class BatteryBarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false because the fragment machinery adds the
        // returned root to the container itself.
        View root = inflater.inflate(R.layout.fragment_battery_bar, container, false);
        // Mode 0 is Context.MODE_PRIVATE. Every key this screen reads or writes lives in this one
        // preferences file.
        SharedPreferences prefs = requireContext().getSharedPreferences("sbt_settings", 0);
        SwitchMaterial switchEnabled = root.findViewById(R.id.battery_bar_enabled_switch);
        RadioButton radioGeometryFollow = root.findViewById(R.id.battery_bar_curved_geometry_length);
        RadioButton radioPositionTop = root.findViewById(R.id.battery_bar_position_top);
        RadioButton radioPositionBottom = root.findViewById(R.id.battery_bar_position_bottom);
        RadioGroup radioPositionGroup = root.findViewById(R.id.battery_bar_position_group);
        View alignRtlCell = root.findViewById(R.id.battery_bar_alignment_cell_rtl);
        View alignCenterCell = root.findViewById(R.id.battery_bar_alignment_cell_center);
        View alignLtrCell = root.findViewById(R.id.battery_bar_alignment_cell_ltr);
        RadioButton radioAlignLtr = root.findViewById(R.id.battery_bar_alignment_ltr);
        RadioButton radioAlignRtl = root.findViewById(R.id.battery_bar_alignment_rtl);
        RadioButton radioAlignCenter = root.findViewById(R.id.battery_bar_alignment_center);
        EditText inputThickness = root.findViewById(R.id.battery_bar_thickness_input);
        MaterialButton buttonThicknessMinus = root.findViewById(R.id.battery_bar_thickness_minus);
        MaterialButton buttonThicknessPlus = root.findViewById(R.id.battery_bar_thickness_plus);
        EditText inputEdgeOffset = root.findViewById(R.id.battery_bar_edge_offset_input);
        MaterialButton buttonEdgeOffsetMinus = root.findViewById(R.id.battery_bar_edge_offset_minus);
        MaterialButton buttonEdgeOffsetPlus = root.findViewById(R.id.battery_bar_edge_offset_plus);
        MaterialButton buttonMinMinus = root.findViewById(R.id.battery_bar_min_level_minus);
        MaterialButton buttonMinPlus = root.findViewById(R.id.battery_bar_min_level_plus);
        MaterialButton buttonMaxMinus = root.findViewById(R.id.battery_bar_max_level_minus);
        MaterialButton buttonMaxPlus = root.findViewById(R.id.battery_bar_max_level_plus);
        RangeSlider sliderMapping = root.findViewById(R.id.battery_bar_mapping_slider);
        TextView labelMin = root.findViewById(R.id.battery_bar_min_level_label);
        TextView labelMax = root.findViewById(R.id.battery_bar_max_level_label);
        MaterialButton buttonDefaultDischargeColour =
                root.findViewById(R.id.battery_bar_default_discharge_button);
        MaterialButton buttonDefaultChargeColour =
                root.findViewById(R.id.battery_bar_default_charge_button);
        TextView textColourHelpToggle = root.findViewById(R.id.battery_bar_colour_help_toggle);
        TextView textColourHelp = root.findViewById(R.id.battery_bar_colour_help);
        MaterialButton buttonAddThreshold = root.findViewById(R.id.battery_bar_add_threshold_button);
        LinearLayout containerThresholds = root.findViewById(R.id.battery_bar_thresholds_container);
        View sectionBaseContent = root.findViewById(R.id.battery_bar_base_controls);
        LinearLayout containerScenarios = root.findViewById(R.id.battery_bar_scenario_cards_container);

        // The range is 0 to 100 in whole steps, and the minimum separation of 1 stops the two
        // thumbs from meeting. This matches the min < max rule that persistMapping enforces before
        // it stores anything.
        sliderMapping.setValueFrom(0f);
        sliderMapping.setValueTo(100f);
        sliderMapping.setStepSize(1f);
        sliderMapping.setMinSeparationValue(1f);

        trimMappingStepButton(buttonMinMinus);
        trimMappingStepButton(buttonMinPlus);
        trimMappingStepButton(buttonMaxMinus);
        trimMappingStepButton(buttonMaxPlus);

        // Defaults used here are: enabled true, position "top", curved mode "off", alignment
        // "ltr", thickness 2, offset 0, levels 0 to 100. They repeat in globalGeometryFromPrefs
        // and in the bindNumberControl calls below, so a change to one default must be made in
        // each place.
        switchEnabled.setChecked(prefs.getBoolean("battery_bar_enabled", true));
        // Initial values are applied before any listener is attached further down, so these
        // programmatic setChecked and setText calls do not write anything back to the preferences.
        applyPositionSelection(radioGeometryFollow, radioPositionTop, radioPositionBottom,
                prefs.getString("battery_bar_position", "top"),
                prefs.getString("battery_bar_curved_geometry_mode",
                        "off"));
        applyAlignmentSelection(radioAlignLtr, radioAlignRtl, radioAlignCenter,
                prefs.getString("battery_bar_alignment", "ltr"));
        setIntInput(inputThickness, prefs.getInt("battery_bar_thickness_dp", 2));
        setIntInput(inputEdgeOffset, prefs.getInt("battery_bar_edge_offset_dp", 0));
        // Passing false means the slider values are only replaced when they differ from the stored
        // levels; the two labels are set either way.
        setMapping(prefs.getInt("battery_bar_min_level", 0),
                prefs.getInt("battery_bar_max_level", 100),
                sliderMapping, labelMin, labelMax, false);
        setSectionEnabled(sectionBaseContent, switchEnabled.isChecked());
        // An empty stored string means no colour is chosen, and the button then shows the
        // empty-state text with no tint.
        updateColourButtonLabel(buttonDefaultDischargeColour,
                R.string.battery_bar_default_discharge_colour,
                prefs.getString("battery_bar_default_discharge_color", ""),
                R.string.battery_bar_colour_auto);
        updateColourButtonLabel(buttonDefaultChargeColour,
                R.string.battery_bar_default_charge_colour,
                prefs.getString("battery_bar_default_charge_color", ""),
                R.string.battery_bar_colour_same_as_default);
        // The help text's starting visibility comes from the layout; the toggle only flips it and
        // swaps its own label.
        bindExpandableHelp(textColourHelpToggle, textColourHelp,
                R.string.battery_bar_colour_help_show,
                R.string.battery_bar_colour_help_hide);

        // Storing the flag and greying the base section happen together, so the section always
        // mirrors the saved switch state.
        switchEnabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("battery_bar_enabled", isChecked).apply();
            SbtSettings.ensureReadable(requireContext());
            setSectionEnabled(sectionBaseContent, isChecked);
        });
        // One checked id drives two keys. Follow gives position "top" with mode "length", top
        // gives "top" with "off", and bottom gives "bottom" with "off".
        radioPositionGroup.setOnCheckedChangeListener((group, checkedId) -> {
            prefs.edit()
                    .putString("battery_bar_position", positionValue(checkedId))
                    .putString("battery_bar_curved_geometry_mode",
                            curvedGeometryValue(checkedId))
                    .apply();
            SbtSettings.ensureReadable(requireContext());
        });
        // Both the cells and the radios themselves get a listener, so a tap on either stores the
        // value. Exclusivity comes from applyAlignmentSelection checking one radio and unchecking
        // the other two.
        bindAlignmentCell(alignRtlCell, radioAlignRtl, radioAlignCenter, radioAlignLtr, "rtl", prefs);
        bindAlignmentCell(alignCenterCell, radioAlignRtl, radioAlignCenter, radioAlignLtr, "center", prefs);
        bindAlignmentCell(alignLtrCell, radioAlignRtl, radioAlignCenter, radioAlignLtr, "ltr", prefs);
        bindAlignmentCell(radioAlignRtl, radioAlignRtl, radioAlignCenter, radioAlignLtr, "rtl", prefs);
        bindAlignmentCell(radioAlignCenter, radioAlignRtl, radioAlignCenter, radioAlignLtr, "center", prefs);
        bindAlignmentCell(radioAlignLtr, radioAlignRtl, radioAlignCenter, radioAlignLtr, "ltr", prefs);
        // Thickness is kept in 1 to 12 with a default of 2, and edge offset in 0 to 64 with a
        // default of 0. scenarioNumberValue and setScenarioNumberValue use the same ranges for the
        // scenario cards.
        bindNumberControl(prefs, inputThickness, buttonThicknessMinus, buttonThicknessPlus,
                "battery_bar_thickness_dp", 1, 12, 2);
        bindNumberControl(prefs, inputEdgeOffset, buttonEdgeOffsetMinus, buttonEdgeOffsetPlus,
                "battery_bar_edge_offset_dp", 0, 64, 0);
        renderScenarioCards(containerScenarios, prefs);
        // Applied a second time once the scenario cards have been added to the view tree.
        setSectionEnabled(sectionBaseContent, switchEnabled.isChecked());

        // setMapping calls setValues, which fires this listener again. The fromUser guard keeps
        // those programmatic updates from being persisted a second time.
        sliderMapping.addOnChangeListener((slider, value, fromUser) -> {
            if (!fromUser) {
                return;
            }
            List<Float> values = slider.getValues();
            if (values.size() < 2) {
                return;
            }
            persistMapping(prefs, Math.round(values.get(0)), Math.round(values.get(1)), sliderMapping, labelMin, labelMax);
        });
        // Each stepper moves one end of the mapping by 1. adjustMapping keeps the moved end inside
        // the range the other end allows.
        buttonMinPlus.setOnClickListener(view -> adjustMapping(prefs, sliderMapping, labelMin, labelMax, true, 1));
        buttonMinMinus.setOnClickListener(view -> adjustMapping(prefs, sliderMapping, labelMin, labelMax, true, -1));
        buttonMaxPlus.setOnClickListener(view -> adjustMapping(prefs, sliderMapping, labelMin, labelMax, false, 1));
        buttonMaxMinus.setOnClickListener(view -> adjustMapping(prefs, sliderMapping, labelMin, labelMax, false, -1));
        buttonDefaultDischargeColour.setOnClickListener(view -> showColourDialog(
                "battery_bar_default_discharge_color",
                R.string.battery_bar_default_discharge_colour,
                R.string.battery_bar_colour_auto,
                prefs,
                buttonDefaultDischargeColour));
        buttonDefaultChargeColour.setOnClickListener(view -> showColourDialog(
                "battery_bar_default_charge_color",
                R.string.battery_bar_default_charge_colour,
                R.string.battery_bar_colour_same_as_discharge,
                prefs,
                buttonDefaultChargeColour));
        // The add dialog already rejects a percent that is in use before this callback runs. The
        // new threshold copies the current default discharge colour and takes the
        // "@default_charge" marker for its charge colour.
        buttonAddThreshold.setOnClickListener(view -> showThresholdPercentDialog(null, prefs, containerThresholds,
                percent -> {
                    ArrayList<BatteryBarStyle.Threshold> thresholds = loadThresholds(prefs);
                    thresholds.add(new BatteryBarStyle.Threshold(
                            percent,
                            prefs.getString("battery_bar_default_discharge_color", ""),
                            "@default_charge"));
                    persistThresholds(prefs, thresholds);
                    renderThresholdRows(containerThresholds, prefs);
                }));
        renderThresholdRows(containerThresholds, prefs);
        return root;
    }

    /**
     * A null target is skipped, so the layout may leave out any of the cells. A click both updates
     * the three radios and stores the value.
     */
    private void bindAlignmentCell(View clickTarget, RadioButton rtl, RadioButton center, RadioButton ltr,
                                   String value, SharedPreferences prefs) {
        if (clickTarget == null) {
            return;
        }
        clickTarget.setOnClickListener(v -> {
            applyAlignmentSelection(ltr, rtl, center, value);
            prefs.edit().putString("battery_bar_alignment", value).apply();
            SbtSettings.ensureReadable(requireContext());
        });
    }

    private void updateColourButtonLabel(MaterialButton button, int labelResId, String value, int emptyStateResId) {
        updateColourButtonLabel(button, labelResId, value, emptyStateResId, "");
    }

    private void updateColourButtonLabel(MaterialButton button, int labelResId, String value, int emptyStateResId,
                                         String fallbackValue) {
        if (button == null) {
            return;
        }
        String normalized = BatteryBarStyle.normalizeColor(value);
        // The marker test runs on the raw value, not the normalized one.
        boolean usesEffectiveDefaultCharge = BatteryBarStyle.isThresholdChargeDefault(value);
        CharSequence displayValue;
        // Stays 0 and unused unless hasConcreteColour becomes true.
        int previewColor = 0;
        boolean hasConcreteColour = false;
        if (usesEffectiveDefaultCharge) {
            displayValue = getString(R.string.battery_bar_colour_same_as_default);
            String effectiveDefault = BatteryBarStyle.normalizeColor(fallbackValue);
            if (!effectiveDefault.isEmpty()) {
                previewColor = resolvePreviewColour(effectiveDefault);
                hasConcreteColour = true;
            }
        } else if (!normalized.isEmpty()) {
            displayValue = displayColourValue(normalized);
            previewColor = resolvePreviewColour(normalized);
            hasConcreteColour = true;
        } else {
            displayValue = getString(emptyStateResId);
        }
        SpannableStringBuilder label = new SpannableStringBuilder();
        label.append(compactColourLabel(labelResId));
        label.append(":\n");
        label.append(displayValue);
        button.setText(label);
        // Clearing the tint lets the button style's own background show, with the regular
        // on-surface text colour.
        if (!hasConcreteColour) {
            button.setBackgroundTintList(null);
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.sbt_on_surface));
            return;
        }
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(previewColor));
        button.setTextColor(contrastTextColor(previewColor));
    }

    /**
     * Shortens the full label to a two-way choice. A label whose text, lowercased with
     * Locale.ROOT, contains "discharge" gets the discharge label, and every other label gets the
     * charge label.
     */
    private String compactColourLabel(int labelResId) {
        String fullLabel = getString(labelResId).toLowerCase(Locale.ROOT);
        if (fullLabel.contains("discharge")) {
            return getString(R.string.battery_bar_button_label_discharge);
        }
        return getString(R.string.battery_bar_button_label_charge);
    }

    /**
     * Shows the expression resolved against white and, when it has a tint variant, also resolved
     * against black, joined as "A ; B". A plain colour shows only the first value.
     */
    private CharSequence displayColourValue(String normalized) {
        String normalizedInput = BatteryBarStyle.normalizeColor(normalized);
        if (normalizedInput.isEmpty()) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendDisplayHex(builder, resolveExpressionHex(normalizedInput, Color.WHITE));
        if (hasTintVariant(normalizedInput)) {
            builder.append(" ; ");
            appendDisplayHex(builder, resolveExpressionHex(normalizedInput, Color.BLACK));
        }
        return builder;
    }

    /**
     * The span offsets are relative to where this hex starts in the builder, so the second value
     * in "A ; B" gets its own alpha digits underlined.
     */
    private void appendDisplayHex(SpannableStringBuilder builder, String hex) {
        int start = builder.length();
        builder.append(hex);
        // For #AARRGGBB, underline the alpha digits.
        if (hex != null && hex.length() == 9) {
            builder.setSpan(new UnderlineSpan(), start + 1, start + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The int argument is passed to resolveColor alongside white and true. Opaque results drop the
     * alpha through the mask, and translucent ones keep it: 0xFF336699 gives "#336699", and
     * 0x80336699 gives "#80336699".
     */
    private String resolveExpressionHex(String normalized, int context) {
        int resolved = ColourExpressionSupport.resolveColor(normalized, context, Color.WHITE, true);
        if (Color.alpha(resolved) >= 255) {
            return String.format(Locale.ROOT, "#%06X", resolved & 0xFFFFFF);
        }
        return String.format(Locale.ROOT, "#%08X", resolved);
    }

    // True when the expression has a ';' or '|' separator outside of [...] sections.
    private boolean hasTintVariant(String value) {
        if (value == null) {
            return false;
        }
        // Nesting is not counted: the first ']' ends the skipped part. So "x[a;b]" gives false,
        // "x;y" gives true, "[a[b]c;]" gives true because the ';' comes after the first ']', and
        // an unclosed '[' hides the rest of the string.
        boolean inBrackets = false;
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (inBrackets) {
                if (character == ']') {
                    inBrackets = false;
                }
                continue;
            }
            if (character == '[') {
                inBrackets = true;
            } else if (character == ';' || character == '|') {
                return true;
            }
        }
        return false;
    }

    /**
     * The on-surface colour is passed as fallback, the same colour the button uses for text when
     * no concrete colour is set.
     */
    private int resolvePreviewColour(String normalized) {
        int fallback = ContextCompat.getColor(requireContext(), R.color.sbt_on_surface);
        return ColourExpressionSupport.resolveColor(normalized, fallback, Color.WHITE, true);
    }

    // Picks black or white text from the colour's luminance composited over white.
    private int contrastTextColor(int previewColor) {
        // Uses the 0.299/0.587/0.114 luma weights on channels blended over white. Opaque red gives
        // 76.2/255 ≈ 0.30, so the text is white. Opaque yellow gives 226.1/255 ≈ 0.89, so the text
        // is black. Black at alpha 128 blends each channel to 127, about 0.50, so the text is
        // white.
        int alpha = Color.alpha(previewColor);
        double luminance = (0.299d * compositeChannel(Color.red(previewColor), alpha, 255))
                + (0.587d * compositeChannel(Color.green(previewColor), alpha, 255))
                + (0.114d * compositeChannel(Color.blue(previewColor), alpha, 255));
        return (luminance / 255d) > 0.55d ? Color.BLACK : Color.WHITE;
    }

    /**
     * Blends one channel over a background by alpha. Alpha 255 returns the channel unchanged, and
     * alpha 0 returns the background. For example, channel 0 at alpha 128 over 255 gives
     * round(32385/255) = 127.
     */
    private int compositeChannel(int channel, int alpha, int background) {
        return Math.round(((channel * alpha) + (background * (255 - alpha))) / 255f);
    }

    private void bindExpandableHelp(TextView toggle, TextView help, int showLabelResId, int hideLabelResId) {
        if (toggle == null || help == null) {
            return;
        }
        toggle.setOnClickListener(view -> {
            // The new state is the opposite of the current visibility; a view that is INVISIBLE
            // also counts as collapsed.
            boolean expanded = help.getVisibility() != View.VISIBLE;
            help.setVisibility(expanded ? View.VISIBLE : View.GONE);
            toggle.setText(expanded ? hideLabelResId : showLabelResId);
        });
    }

    /**
     * Makes the mapping steppers compact by removing their minimum height, vertical padding and
     * vertical insets after the shared stepper styling is applied.
     */
    private void trimMappingStepButton(MaterialButton button) {
        if (button == null) {
            return;
        }
        ViewTreeSupport.styleStepperButton(button);
        // TextView.setMinHeight and View.setMinimumHeight each impose their own floor on the
        // measured height, so both are cleared.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(button.getPaddingLeft(), 0, button.getPaddingRight(), 0);
        // Called by name through reflection, so a button class without these setters simply keeps
        // its insets.
        tryInvokeIntMethod(button, "setInsetTop", 0);
        tryInvokeIntMethod(button, "setInsetBottom", 0);
    }

    // Calls an optional int setter by reflection; missing methods are ignored.
    private void tryInvokeIntMethod(Object button, String methodName, int value) {
        if (button == null || methodName == null) {
            return;
        }
        // Any Exception is swallowed, including a missing method and a failure inside the setter
        // itself.
        try {
            button.getClass().getMethod(methodName, int.class).invoke(button, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Walks the view tree and sets alpha and the enabled state on every node. Exact TextView
     * instances stay enabled so plain labels keep their normal text colours. Subclasses such as
     * Button, EditText and SwitchMaterial fail the exact class check and are disabled. Alpha is
     * set on every level, so rendered opacity compounds with depth: two levels down a disabled
     * view appears at about 0.82 × 0.82 ≈ 0.67.
     */
    private void setSectionEnabled(View section, boolean enabled) {
        if (section == null) {
            return;
        }
        section.setAlpha(enabled ? 1f : 0.82f);
        if (section.getClass() != TextView.class) {
            section.setEnabled(enabled);
        }
        if (section instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) section;
            for (int i = 0; i < group.getChildCount(); i++) {
                setSectionEnabled(group.getChildAt(i), enabled);
            }
        } else if (section.getClass() == TextView.class) {
            section.setEnabled(true);
        }
    }

    private void bindNumberControl(SharedPreferences prefs, EditText input, MaterialButton minus, MaterialButton plus,
                                   String key, int min, int max, int defaultValue) {
        // A one-element array gives the lambdas and the anonymous watcher a shared mutable flag.
        // persistInt sets it while rewriting the field, so the watcher does not react to its own
        // setText.
        boolean[] suppressWatcher = new boolean[] { false };
        ViewTreeSupport.styleStepperButton(minus);
        ViewTreeSupport.styleStepperButton(plus);
        if (minus != null) {
            minus.setOnClickListener(view -> {
                // The stepper reads the field and uses the stored value only as the parse
                // fallback, then clamps. For example, thickness 12 plus 1 becomes clamp(13, 1, 12)
                // = 12, which is stored and written back again.
                int current = ViewTreeSupport.parseInt(input, prefs.getInt(key, defaultValue));
                persistInt(prefs, key, ViewTreeSupport.clamp(current - 1, min, max), input, suppressWatcher);
            });
        }
        if (plus != null) {
            plus.setOnClickListener(view -> {
                int current = ViewTreeSupport.parseInt(input, prefs.getInt(key, defaultValue));
                persistInt(prefs, key, ViewTreeSupport.clamp(current + 1, min, max), input, suppressWatcher);
            });
        }
        if (input == null) {
            return;
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The flag check stops the loop setText → afterTextChanged → persistInt → setText.
                if (suppressWatcher[0] || editable == null) {
                    return;
                }
                // A cleared field is not stored, so the user can erase it and type a new number.
                // Losing focus then stores a value again.
                if (editable.toString().trim().isEmpty()) {
                    return;
                }
                // Values are clamped on every keystroke. Typing "99" into thickness stores 9 after
                // the first digit, then 12 after the second, and the field is rewritten to "12".
                int value = ViewTreeSupport.parseInt(input, prefs.getInt(key, defaultValue));
                persistInt(prefs, key, ViewTreeSupport.clamp(value, min, max), input, suppressWatcher);
            }
        });
        // Losing focus parses the field again, with the stored value as fallback, and writes the
        // clamped result back. This covers a field that was left empty.
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                return;
            }
            int value = ViewTreeSupport.parseInt(input, prefs.getInt(key, defaultValue));
            persistInt(prefs, key, ViewTreeSupport.clamp(value, min, max), input, suppressWatcher);
        });
    }

    /**
     * Clears the container and builds three cards. The transparent and fullscreen groups each pair
     * a portrait and a landscape scenario that are always written together, and the lockscreen
     * group has a single scenario.
     */
    private void renderScenarioCards(LinearLayout container, SharedPreferences prefs) {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        addScenarioCard(container, prefs, new ScenarioGroup(
                R.string.battery_bar_scenario_group_transparent,
                Scenario.TRANSPARENT_PORTRAIT,
                Scenario.TRANSPARENT_LANDSCAPE));
        addScenarioCard(container, prefs, new ScenarioGroup(
                R.string.battery_bar_scenario_group_fullscreen,
                Scenario.FULLSCREEN_PORTRAIT,
                Scenario.FULLSCREEN_LANDSCAPE));
        addScenarioCard(container, prefs, new ScenarioGroup(
                R.string.battery_bar_lockscreen_override,
                Scenario.LOCKSCREEN));
    }

    /**
     * Builds one card with two switches and a block of geometry controls. The first switch shows
     * whether every scenario in the group is enabled. The second shows whether no scenario in the
     * group has its geometry override flag set.
     */
    private void addScenarioCard(LinearLayout container, SharedPreferences prefs, ScenarioGroup group) {
        Context context = container.getContext();
        com.google.android.material.card.MaterialCardView card = new com.google.android.material.card.MaterialCardView(context);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.topMargin = ViewTreeSupport.dp(context, 16);
        card.setLayoutParams(cardParams);
        card.setUseCompatPadding(true);
        card.setStrokeColor(ContextCompat.getColor(context, R.color.sbt_card_outline));
        card.setStrokeWidth(ViewTreeSupport.dp(context, 1));

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(
                ViewTreeSupport.dp(context, 16),
                ViewTreeSupport.dp(context, 16),
                ViewTreeSupport.dp(context, 16),
                ViewTreeSupport.dp(context, 16));
        card.addView(body);

        body.addView(sectionTitle(context, group.labelRes()));
        SwitchMaterial enabled = new SwitchMaterial(context);
        enabled.setText(R.string.battery_bar_enabled);
        enabled.setChecked(scenarioGroupEnabled(prefs, group));
        body.addView(enabled);
        SwitchMaterial useBase = new SwitchMaterial(context);
        useBase.setText(R.string.battery_bar_use_base_settings);
        useBase.setChecked(scenarioGroupUsesBase(prefs, group));
        body.addView(useBase);
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        body.addView(controls);

        // The controls get their starting values before bindScenarioGeometryControls attaches
        // listeners, so filling them does not write to the preferences.
        GeometryControls geometry = createGeometryControls(context, controls);
        applyGeometryToControls(geometry, scenarioGroupGeometryFromPrefs(prefs, group));
        // The geometry block is editable only while the group is enabled and not following the
        // base settings.
        Runnable updateEnabled = () -> setSectionEnabled(controls, enabled.isChecked() && !useBase.isChecked());
        enabled.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setScenarioGroupEnabled(prefs, group, isChecked);
            updateEnabled.run();
        });
        useBase.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The controls are reset to the base geometry first. Their listeners may store an
            // override while that happens, and setScenarioGroupUseBase then writes the override
            // flags last, so the stored flags end up matching the switch.
            if (isChecked) {
                applyGeometryToControls(geometry, globalGeometryFromPrefs(prefs));
            }
            // When the switch is turned off, the geometry currently shown is stored as the
            // override for every scenario in the group.
            setScenarioGroupUseBase(prefs, group, isChecked, geometryFromControls(geometry, prefs));
            updateEnabled.run();
        });
        bindScenarioGeometryControls(prefs, group, geometry);
        updateEnabled.run();

        container.addView(card);
    }

    /**
     * Builds the position radios, the alignment row, and the thickness and edge offset steppers
     * into the container, and returns handles to them all. Listeners are attached separately by
     * bindScenarioGeometryControls.
     */
    private GeometryControls createGeometryControls(Context context, LinearLayout container) {
        container.addView(sectionLabel(context, R.string.battery_bar_position_title));
        RadioGroup positionGroup = new RadioGroup(context);
        positionGroup.setLayoutParams(matchWrapParams(8));
        RadioButton positionFollow = optionRadio(context, R.string.battery_bar_curved_geometry_length);
        RadioButton positionTop = optionRadio(context, R.string.battery_bar_position_top);
        RadioButton positionBottom = optionRadio(context, R.string.battery_bar_position_bottom);
        // These reuse the layout's ids so that positionValue and curvedGeometryValue can map a
        // checked id in these dynamically built groups. Several cards share these ids, so the
        // group neither saves nor restores its radios' state: the last card's state would be
        // restored into every radio with that id, the base section's too, and the listeners would
        // store it.
        positionGroup.setSaveFromParentEnabled(false);
        positionFollow.setId(R.id.battery_bar_curved_geometry_length);
        positionTop.setId(R.id.battery_bar_position_top);
        positionBottom.setId(R.id.battery_bar_position_bottom);
        positionGroup.addView(positionFollow);
        positionGroup.addView(positionTop);
        positionGroup.addView(positionBottom);
        container.addView(positionGroup);

        container.addView(sectionLabel(context, R.string.battery_bar_alignment_title));
        LinearLayout alignmentRow = new LinearLayout(context);
        alignmentRow.setOrientation(LinearLayout.HORIZONTAL);
        alignmentRow.setLayoutParams(matchWrapParams(8));
        // These radios sit in cells rather than in a RadioGroup. Exclusivity comes from
        // applyAlignmentSelection, and geometryFromControls reads rtl first, then center, and
        // falls back to ltr.
        RadioButton alignLtr = new RadioButton(context);
        RadioButton alignRtl = new RadioButton(context);
        RadioButton alignCenter = new RadioButton(context);
        View alignLtrCell = alignmentCell(context, alignLtr, R.drawable.sbt_align_ltr);
        View alignCenterCell = alignmentCell(context, alignCenter, R.drawable.sbt_align_center);
        View alignRtlCell = alignmentCell(context, alignRtl, R.drawable.sbt_align_rtl);
        // Cells are laid out left to right in the order ltr, center, rtl.
        alignmentRow.addView(alignLtrCell);
        alignmentRow.addView(alignCenterCell);
        alignmentRow.addView(alignRtlCell);
        container.addView(alignmentRow);

        container.addView(sectionLabel(context, R.string.battery_bar_thickness_title));
        NumberControls thickness = numberControls(context);
        container.addView(thickness.row());

        container.addView(sectionLabel(context, R.string.battery_bar_edge_offset_title));
        NumberControls edgeOffset = numberControls(context);
        container.addView(edgeOffset.row());

        return new GeometryControls(positionGroup, positionFollow, positionTop, positionBottom,
                alignLtrCell, alignCenterCell, alignRtlCell,
                alignLtr, alignCenter, alignRtl,
                thickness.input(), thickness.minus(), thickness.plus(),
                edgeOffset.input(), edgeOffset.minus(), edgeOffset.plus());
    }

    /**
     * A bold, all-caps medium heading shown at the top of each scenario card.
     */
    private TextView sectionTitle(Context context, int textRes) {
        TextView text = new TextView(context);
        text.setText(textRes);
        text.setTextAppearance(android.R.style.TextAppearance_Material_Medium);
        text.setAllCaps(true);
        text.setLetterSpacing(0.03f);
        text.setTypeface(text.getTypeface(), android.graphics.Typeface.BOLD);
        return text;
    }

    /**
     * A body-text label with a 16 dp top margin, placed above each group of controls.
     */
    private TextView sectionLabel(Context context, int textRes) {
        TextView text = new TextView(context);
        text.setText(textRes);
        text.setTextAppearance(android.R.style.TextAppearance_Material_Body2);
        text.setLayoutParams(matchWrapParams(16));
        return text;
    }

    /**
     * Full-width, wrap-height parameters with the given top margin in dp, converted through the
     * fragment's context.
     */
    private LinearLayout.LayoutParams matchWrapParams(int topDp) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewTreeSupport.dp(requireContext(), topDp);
        return params;
    }

    /**
     * A radio with a 36 dp minimum height that carries its text.
     */
    private RadioButton optionRadio(Context context, int textRes) {
        RadioButton radio = new RadioButton(context);
        radio.setText(textRes);
        radio.setMinHeight(ViewTreeSupport.dp(context, 36));
        return radio;
    }

    /**
     * Builds one alignment option as a vertical cell: a radio stripped of minimum size and
     * padding, above a 24 dp icon. Weight 1 with width 0 splits the row into three equal cells.
     * The cell is clickable and focusable so the whole cell can take the listener attached later.
     */
    private View alignmentCell(Context context, RadioButton radio, int iconRes) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setClickable(true);
        cell.setFocusable(true);
        cell.setPadding(
                ViewTreeSupport.dp(context, 4),
                ViewTreeSupport.dp(context, 4),
                ViewTreeSupport.dp(context, 4),
                ViewTreeSupport.dp(context, 4));
        LinearLayout.LayoutParams cellParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        cell.setLayoutParams(cellParams);

        radio.setMinHeight(0);
        radio.setMinWidth(0);
        radio.setPadding(0, 0, 0, 0);
        radio.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.addView(radio);

        AppCompatImageView icon = new AppCompatImageView(context);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                ViewTreeSupport.dp(context, 24),
                ViewTreeSupport.dp(context, 24));
        iconParams.topMargin = ViewTreeSupport.dp(context, 4);
        icon.setLayoutParams(iconParams);
        icon.setImageResource(iconRes);
        cell.addView(icon);
        return cell;
    }

    /**
     * Builds a horizontal stepper: a 40 dp "-" button, a 72 dp numeric input with autofill turned
     * off, and a 40 dp "+" button. The row is returned together with handles to all three.
     */
    private NumberControls numberControls(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(matchWrapParams(8));

        MaterialButton minus = new MaterialButton(
                context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        minus.setText("-");
        minus.setLayoutParams(new LinearLayout.LayoutParams(
                ViewTreeSupport.dp(context, 40),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewTreeSupport.styleStepperButton(minus);

        EditText input = new EditText(context);
        LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(
                ViewTreeSupport.dp(context, 72),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        inputParams.leftMargin = ViewTreeSupport.dp(context, 8);
        inputParams.rightMargin = ViewTreeSupport.dp(context, 8);
        input.setLayoutParams(inputParams);
        input.setEms(3);
        input.setGravity(Gravity.CENTER);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setMaxLines(1);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);

        MaterialButton plus = new MaterialButton(
                context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        plus.setText("+");
        plus.setLayoutParams(new LinearLayout.LayoutParams(
                ViewTreeSupport.dp(context, 40),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewTreeSupport.styleStepperButton(plus);

        row.addView(minus);
        row.addView(input);
        row.addView(plus);
        return new NumberControls(row, input, minus, plus);
    }

    /**
     * Pushes a geometry into a card's controls. If the card's listeners are attached, these
     * setChecked and setText calls fire them.
     */
    private void applyGeometryToControls(GeometryControls controls, BatteryBarGeometry geometry) {
        if (controls == null || geometry == null) {
            return;
        }
        applyPositionSelection(controls.positionFollow(), controls.positionTop(), controls.positionBottom(),
                geometry.position, geometry.curvedGeometryMode);
        applyAlignmentSelection(controls.alignLtr(), controls.alignRtl(), controls.alignCenter(),
                geometry.alignment);
        setIntInput(controls.thicknessInput(), geometry.thicknessDp);
        setIntInput(controls.edgeOffsetInput(), geometry.edgeOffsetDp);
    }

    /**
     * Every handler rebuilds the whole geometry from all of the card's controls and stores it for
     * each scenario in the group, so a single edit saves every field at once.
     */
    private void bindScenarioGeometryControls(SharedPreferences prefs, ScenarioGroup group,
                                              GeometryControls controls) {
        if (prefs == null || group == null || controls == null) {
            return;
        }
        controls.positionGroup().setOnCheckedChangeListener((radioGroup, checkedId) ->
                persistScenarioGeometry(prefs, group, geometryFromControls(controls, prefs)));
        // Both the cells and their radios get a listener, as in the base section.
        bindScenarioAlignmentCell(prefs, group, controls, controls.alignRtlCell(), "rtl");
        bindScenarioAlignmentCell(prefs, group, controls, controls.alignCenterCell(), "center");
        bindScenarioAlignmentCell(prefs, group, controls, controls.alignLtrCell(), "ltr");
        bindScenarioAlignmentCell(prefs, group, controls, controls.alignRtl(), "rtl");
        bindScenarioAlignmentCell(prefs, group, controls, controls.alignCenter(), "center");
        bindScenarioAlignmentCell(prefs, group, controls, controls.alignLtr(), "ltr");
        bindScenarioNumberControl(prefs, group, controls, controls.thicknessInput(),
                controls.thicknessMinus(), controls.thicknessPlus(), false);
        bindScenarioNumberControl(prefs, group, controls, controls.edgeOffsetInput(),
                controls.edgeOffsetMinus(), controls.edgeOffsetPlus(), true);
    }

    private void bindScenarioAlignmentCell(SharedPreferences prefs, ScenarioGroup group,
                                           GeometryControls controls, View clickTarget, String value) {
        if (clickTarget == null) {
            return;
        }
        clickTarget.setOnClickListener(view -> {
            // Skips clicks on a control that setSectionEnabled has disabled.
            if (!clickTarget.isEnabled()) {
                return;
            }
            applyAlignmentSelection(controls.alignLtr(), controls.alignRtl(), controls.alignCenter(), value);
            persistScenarioGeometry(prefs, group, geometryFromControls(controls, prefs));
        });
    }

    /**
     * Works like bindNumberControl, except that it stores the card's full encoded geometry instead
     * of one int key, and falls back to the base geometry's value when the field cannot be parsed.
     */
    private void bindScenarioNumberControl(SharedPreferences prefs, ScenarioGroup group, GeometryControls controls,
                                           EditText input, MaterialButton minus, MaterialButton plus,
                                           boolean isEdgeOffset) {
        boolean[] suppressWatcher = new boolean[] { false };
        if (minus != null) {
            minus.setOnClickListener(view -> {
                int current = scenarioNumberValue(input, prefs, isEdgeOffset);
                // The minus step relies on the clamp. With thickness at 1, minus gives 0, which is
                // clamped back to 1.
                setScenarioNumberValue(input, current - 1, isEdgeOffset, suppressWatcher);
                persistScenarioGeometry(prefs, group, geometryFromControls(controls, prefs));
            });
        }
        if (plus != null) {
            plus.setOnClickListener(view -> {
                int current = scenarioNumberValue(input, prefs, isEdgeOffset);
                setScenarioNumberValue(input, current + 1, isEdgeOffset, suppressWatcher);
                persistScenarioGeometry(prefs, group, geometryFromControls(controls, prefs));
            });
        }
        if (input == null) {
            return;
        }
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (suppressWatcher[0] || editable == null || editable.toString().trim().isEmpty()) {
                    return;
                }
                // The value is clamped and rewritten under the suppress flag, so the field shows
                // the number that is actually stored.
                int value = scenarioNumberValue(input, prefs, isEdgeOffset);
                setScenarioNumberValue(input, value, isEdgeOffset, suppressWatcher);
                persistScenarioGeometry(prefs, group, geometryFromControls(controls, prefs));
            }
        });
        input.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                return;
            }
            int value = scenarioNumberValue(input, prefs, isEdgeOffset);
            setScenarioNumberValue(input, value, isEdgeOffset, suppressWatcher);
            persistScenarioGeometry(prefs, group, geometryFromControls(controls, prefs));
        });
    }

    /**
     * Reads a card field. The fallback is the base thickness or offset, and the result is clamped
     * to 1 to 12 for thickness or 0 to 64 for edge offset, the same ranges the base steppers use.
     */
    private int scenarioNumberValue(EditText input, SharedPreferences prefs, boolean isEdgeOffset) {
        BatteryBarGeometry global = globalGeometryFromPrefs(prefs);
        int fallback = isEdgeOffset ? global.edgeOffsetDp : global.thicknessDp;
        int value = ViewTreeSupport.parseInt(input, fallback);
        return isEdgeOffset
                ? ViewTreeSupport.clamp(value, 0, 64)
                : ViewTreeSupport.clamp(value, 1, 12);
    }

    /**
     * Clamps with the same ranges before the field is rewritten, so a stepper cannot push a value
     * outside them.
     */
    private void setScenarioNumberValue(EditText input, int value, boolean isEdgeOffset, boolean[] suppressWatcher) {
        int clamped = isEdgeOffset
                ? ViewTreeSupport.clamp(value, 0, 64)
                : ViewTreeSupport.clamp(value, 1, 12);
        persistIntInput(input, clamped, suppressWatcher);
    }

    /**
     * Writes nothing to the preferences. It only rewrites the field with the flag raised and moves
     * the cursor to the end of the text.
     */
    private void persistIntInput(EditText input, int value, boolean[] suppressWatcher) {
        if (input == null) {
            return;
        }
        suppressWatcher[0] = true;
        input.setText(String.valueOf(value));
        input.setSelection(input.getText().length());
        suppressWatcher[0] = false;
    }

    /**
     * Reads all of a card's controls into a geometry. With no radio checked, the id is -1, which
     * maps to "top" and "off".
     */
    private BatteryBarGeometry geometryFromControls(GeometryControls controls, SharedPreferences prefs) {
        BatteryBarGeometry fallback = globalGeometryFromPrefs(prefs);
        if (controls == null) {
            return fallback;
        }
        int checkedId = controls.positionGroup().getCheckedRadioButtonId();
        String alignment = controls.alignRtl().isChecked()
                ? "rtl"
                : controls.alignCenter().isChecked() ? "center" : "ltr";
        return new BatteryBarGeometry(
                positionValue(checkedId),
                alignment,
                scenarioNumberValue(controls.thicknessInput(), prefs, false),
                scenarioNumberValue(controls.edgeOffsetInput(), prefs, true),
                curvedGeometryValue(checkedId));
    }

    /**
     * Besides storing the encoded geometry, every write also sets the override flag for each
     * scenario in the group.
     */
    private void persistScenarioGeometry(SharedPreferences prefs, ScenarioGroup group,
                                         BatteryBarGeometry geometry) {
        if (prefs == null || group == null || geometry == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Scenario scenario : group.scenarios()) {
            editor.putBoolean(BatteryBarGeometry.enabledKey(scenario), true);
            editor.putString(BatteryBarGeometry.valueKey(scenario), geometry.encode());
        }
        editor.apply();
        SbtSettings.ensureReadable(requireContext());
    }

    /**
     * Reads the per-scenario flag from SbtSettings.batteryBarScenarioEnabledKey. This is a
     * different key from BatteryBarGeometry.enabledKey, which holds the override flag. A missing
     * key counts as enabled, so the group is enabled unless some scenario is explicitly off.
     */
    private boolean scenarioGroupEnabled(SharedPreferences prefs, ScenarioGroup group) {
        if (prefs == null || group == null) {
            return true;
        }
        for (Scenario scenario : group.scenarios()) {
            if (!prefs.getBoolean(SbtSettings.batteryBarScenarioEnabledKey(scenario.id), true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the same flag to every scenario in the group, so the pair can never be left
     * half-enabled by this switch.
     */
    private void setScenarioGroupEnabled(SharedPreferences prefs, ScenarioGroup group, boolean enabled) {
        if (prefs == null || group == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Scenario scenario : group.scenarios()) {
            editor.putBoolean(SbtSettings.batteryBarScenarioEnabledKey(scenario.id), enabled);
        }
        editor.apply();
        SbtSettings.ensureReadable(requireContext());
    }

    /**
     * A missing override flag defaults to false, so a group uses the base settings until at least
     * one of its scenarios has the flag set.
     */
    private boolean scenarioGroupUsesBase(SharedPreferences prefs, ScenarioGroup group) {
        if (prefs == null || group == null) {
            return true;
        }
        for (Scenario scenario : group.scenarios()) {
            if (prefs.getBoolean(BatteryBarGeometry.enabledKey(scenario), false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turning the override off only clears the flags and leaves any stored geometry in place.
     * Turning it on also stores the given geometry for every scenario.
     */
    private void setScenarioGroupUseBase(SharedPreferences prefs, ScenarioGroup group, boolean useBase,
                                         BatteryBarGeometry geometry) {
        if (prefs == null || group == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (Scenario scenario : group.scenarios()) {
            editor.putBoolean(BatteryBarGeometry.enabledKey(scenario), !useBase);
            if (!useBase && geometry != null) {
                editor.putString(BatteryBarGeometry.valueKey(scenario), geometry.encode());
            }
        }
        editor.apply();
        SbtSettings.ensureReadable(requireContext());
    }

    /**
     * The base geometry, with the same defaults onCreateView uses. It is the fallback for card
     * fields and for decoding stored scenario geometry.
     */
    private BatteryBarGeometry globalGeometryFromPrefs(SharedPreferences prefs) {
        return new BatteryBarGeometry(
                prefs.getString("battery_bar_position", "top"),
                prefs.getString("battery_bar_alignment", "ltr"),
                prefs.getInt("battery_bar_thickness_dp", 2),
                prefs.getInt("battery_bar_edge_offset_dp", 0),
                prefs.getString("battery_bar_curved_geometry_mode",
                        "off"));
    }

    /**
     * A missing key passes null to decode, together with the base geometry to fall back on.
     */
    private BatteryBarGeometry scenarioGeometryFromPrefs(SharedPreferences prefs, Scenario scenario) {
        return BatteryBarGeometry.decode(
                prefs.getString(BatteryBarGeometry.valueKey(scenario), null),
                globalGeometryFromPrefs(prefs));
    }

    /**
     * The first scenario in the group's order with both the override flag and a stored value wins.
     * For the transparent group, portrait is checked before landscape. If neither qualifies, the
     * card shows the base geometry.
     */
    private BatteryBarGeometry scenarioGroupGeometryFromPrefs(SharedPreferences prefs, ScenarioGroup group) {
        if (prefs == null || group == null) {
            return globalGeometryFromPrefs(prefs);
        }
        for (Scenario scenario : group.scenarios()) {
            if (prefs.getBoolean(BatteryBarGeometry.enabledKey(scenario), false)
                    && prefs.contains(BatteryBarGeometry.valueKey(scenario))) {
                return scenarioGeometryFromPrefs(prefs, scenario);
            }
        }
        return globalGeometryFromPrefs(prefs);
    }

    /**
     * Steps one end and clamps it against the other. With min 40 and max 41, moving min up gives
     * clamp(41, 0, 40) = 40, so nothing changes, but the value is still persisted.
     */
    private void adjustMapping(SharedPreferences prefs, RangeSlider slider, TextView labelMin, TextView labelMax,
                               boolean movingMin, int delta) {
        List<Float> values = slider.getValues();
        if (values.size() < 2) {
            return;
        }
        int minValue = Math.round(values.get(0));
        int maxValue = Math.round(values.get(1));
        if (movingMin) {
            minValue = ViewTreeSupport.clamp(minValue + delta, 0, maxValue - 1);
        } else {
            maxValue = ViewTreeSupport.clamp(maxValue + delta, minValue + 1, 100);
        }
        persistMapping(prefs, minValue, maxValue, slider, labelMin, labelMax);
    }

    /**
     * Clamps min to 0 to 99 and max to 1 to 100, then forces max above min before storing. With
     * min 99 and max 50, max becomes 100. With 60 and 60, max becomes 61.
     */
    private void persistMapping(SharedPreferences prefs, int minValue, int maxValue,
                                RangeSlider slider, TextView labelMin, TextView labelMax) {
        int clampedMin = ViewTreeSupport.clamp(minValue, 0, 99);
        int clampedMax = ViewTreeSupport.clamp(maxValue, 1, 100);
        if (clampedMax <= clampedMin) {
            clampedMax = Math.min(100, clampedMin + 1);
            if (clampedMax <= clampedMin) {
                clampedMin = Math.max(0, clampedMax - 1);
            }
        }
        prefs.edit()
                .putInt("battery_bar_min_level", clampedMin)
                .putInt("battery_bar_max_level", clampedMax)
                .apply();
        SbtSettings.ensureReadable(requireContext());
        // Passes true so the slider is always reset to the values actually stored.
        setMapping(clampedMin, clampedMax, slider, labelMin, labelMax, true);
    }

    /**
     * Syncs the slider and both labels to the given levels. Unless fromTrustedUpdate is true, the
     * slider is touched only when its rounded values differ, and any null view is skipped.
     */
    private void setMapping(int minValue, int maxValue, RangeSlider slider, TextView labelMin, TextView labelMax,
                            boolean fromTrustedUpdate) {
        if (slider != null) {
            List<Float> values = slider.getValues();
            boolean changed = values.size() < 2
                    || Math.round(values.get(0)) != minValue
                    || Math.round(values.get(1)) != maxValue;
            if (fromTrustedUpdate || changed) {
                slider.setValues((float) minValue, (float) maxValue);
            }
        }
        if (labelMin != null) {
            labelMin.setText(getString(R.string.battery_bar_mapping_min_label, minValue));
        }
        if (labelMax != null) {
            labelMax.setText(getString(R.string.battery_bar_mapping_max_label, maxValue));
        }
    }

    /**
     * Stores the int, then rewrites the field with the suppress flag raised. The finally block
     * lowers the flag even if setText throws, so the watcher is never left muted.
     */
    private void persistInt(SharedPreferences prefs, String key, int value, EditText input, boolean[] suppressWatcher) {
        prefs.edit().putInt(key, value).apply();
        SbtSettings.ensureReadable(requireContext());
        if (suppressWatcher != null) {
            suppressWatcher[0] = true;
        }
        try {
            setIntInput(input, value);
            if (input != null) {
                input.setSelection(input.getText().length());
            }
        } finally {
            if (suppressWatcher != null) {
                suppressWatcher[0] = false;
            }
        }
    }

    /**
     * Encodes the list and stores it as a string set under "battery_bar_thresholds".
     */
    private void persistThresholds(SharedPreferences prefs, ArrayList<BatteryBarStyle.Threshold> thresholds) {
        prefs.edit()
                .putStringSet("battery_bar_thresholds", new LinkedHashSet<>(BatteryBarStyle.encodeThresholds(thresholds)))
                .apply();
        SbtSettings.ensureReadable(requireContext());
    }

    private ArrayList<BatteryBarStyle.Threshold> loadThresholds(SharedPreferences prefs) {
        return BatteryBarStyle.loadThresholds(prefs, "battery_bar_thresholds");
    }

    /**
     * Sorts by percent from high to low for display, so stored thresholds 15, 80 and 50 show as
     * 80, 50, 15.
     */
    private ArrayList<BatteryBarStyle.Threshold> sortedThresholdsForUi(SharedPreferences prefs) {
        ArrayList<BatteryBarStyle.Threshold> thresholds = loadThresholds(prefs);
        thresholds.sort((left, right) -> Integer.compare(right.percent, left.percent));
        return thresholds;
    }

    /**
     * Rebuilds every row from the preferences. Each row has a percent button, a delete button, and
     * discharge and charge colour buttons. Rows are identified by the captured percent, not by
     * index, because every handler reloads the list from the preferences.
     */
    private void renderThresholdRows(LinearLayout container, SharedPreferences prefs) {
        if (container == null) {
            return;
        }
        Context context = container.getContext();
        container.removeAllViews();
        for (BatteryBarStyle.Threshold threshold : sortedThresholdsForUi(prefs)) {
            int thresholdPercent = threshold.percent;
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.sbt_threshold_card);
            int padding = ViewTreeSupport.dp(context, 12);
            row.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams rowParams =
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = ViewTreeSupport.dp(context, 12);
            row.setLayoutParams(rowParams);

            LinearLayout row1 = new LinearLayout(context);
            row1.setOrientation(LinearLayout.HORIZONTAL);
            row1.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(row1);

            MaterialButton editPercent = createRowButton(context);
            editPercent.setText(getString(R.string.battery_bar_threshold_label, threshold.percent));
            editPercent.setOnClickListener(v -> showThresholdPercentDialog(threshold, prefs, container,
                    newPercent -> {
                        ArrayList<BatteryBarStyle.Threshold> thresholds = loadThresholds(prefs);
                        // The row's own percent is excluded, so confirming the unchanged value is
                        // accepted, while taking another row's percent is refused.
                        if (containsThreshold(thresholds, newPercent, thresholdPercent)) {
                            showMessageDialog(R.string.battery_bar_threshold_duplicate);
                            return;
                        }
                        // Compares the row's position in the sorted list before and after the
                        // change. Changing 50 to 90 in 80, 50, 15 moves it from index 1 to index
                        // 0, so the reordered message is shown.
                        int beforeIndex = indexOfPercent(sortedThresholdsForUi(prefs), thresholdPercent);
                        replaceThresholdPercent(thresholds, thresholdPercent, newPercent);
                        persistThresholds(prefs, thresholds);
                        int afterIndex = indexOfPercent(sortedThresholdsForUi(prefs), newPercent);
                        renderThresholdRows(container, prefs);
                        if (beforeIndex != -1 && afterIndex != -1 && beforeIndex != afterIndex) {
                            showMessageDialog(R.string.battery_bar_threshold_reordered);
                        }
                    }));
            row1.addView(editPercent, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            MaterialButton delete = createRowButton(context);
            delete.setText("X");
            delete.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            delete.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                    ContextCompat.getColor(context, R.color.sbt_danger)));
            delete.setOnClickListener(v -> {
                ArrayList<BatteryBarStyle.Threshold> thresholds = loadThresholds(prefs);
                removeThreshold(thresholds, thresholdPercent);
                persistThresholds(prefs, thresholds);
                renderThresholdRows(container, prefs);
            });
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(
                    ViewTreeSupport.dp(context, 44),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            deleteParams.leftMargin = ViewTreeSupport.dp(context, 8);
            row1.addView(delete, deleteParams);

            MaterialButton colourDischarge = createRowButton(context);
            updateColourButtonLabel(colourDischarge,
                    R.string.battery_bar_threshold_discharge_colour,
                    threshold.dischargeColor,
                    R.string.battery_bar_colour_auto);
            colourDischarge.setOnClickListener(v -> showThresholdColourDialog(threshold, true, prefs, container));
            row.addView(colourDischarge);

            MaterialButton colourCharge = createRowButton(context);
            // Used only to preview the "@default_charge" marker. It is the default charge colour,
            // or the threshold's own discharge colour when no default charge colour is set.
            String fallbackCharge =
                    BatteryBarStyle.normalizeColor(prefs.getString("battery_bar_default_charge_color", ""));
            if (fallbackCharge.isEmpty()) {
                fallbackCharge = threshold.dischargeColor;
            }
            updateColourButtonLabel(colourCharge,
                    R.string.battery_bar_threshold_charge_colour,
                    threshold.chargeColor,
                    R.string.battery_bar_colour_same_as_default,
                    fallbackCharge);
            colourCharge.setOnClickListener(v -> showThresholdColourDialog(threshold, false, prefs, container));
            row.addView(colourCharge);

            container.addView(row);
        }
    }

    /**
     * An outlined button that fills the row width, with an 8 dp top margin.
     */
    private MaterialButton createRowButton(Context context) {
        MaterialButton button = new MaterialButton(
                context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = ViewTreeSupport.dp(context, 8);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Callers pass -1 as excludePercent when adding a new threshold.
     */
    private boolean containsThreshold(ArrayList<BatteryBarStyle.Threshold> thresholds, int newPercent,
                                      int excludePercent) {
        for (BatteryBarStyle.Threshold threshold : thresholds) {
            if (threshold.percent == newPercent && threshold.percent != excludePercent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first match, or -1 when no threshold has that percent.
     */
    private int indexOfPercent(ArrayList<BatteryBarStyle.Threshold> thresholds, int percent) {
        for (int i = 0; i < thresholds.size(); i++) {
            if (thresholds.get(i).percent == percent) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces only the first threshold with the old percent and keeps both of its colours.
     */
    private void replaceThresholdPercent(ArrayList<BatteryBarStyle.Threshold> thresholds,
                                         int oldPercent, int newPercent) {
        for (int i = 0; i < thresholds.size(); i++) {
            BatteryBarStyle.Threshold threshold = thresholds.get(i);
            if (threshold.percent == oldPercent) {
                thresholds.set(i, new BatteryBarStyle.Threshold(newPercent, threshold.dischargeColor, threshold.chargeColor));
                return;
            }
        }
    }

    /**
     * Removes only the first threshold with that percent.
     */
    private void removeThreshold(ArrayList<BatteryBarStyle.Threshold> thresholds, int percent) {
        for (int i = 0; i < thresholds.size(); i++) {
            if (thresholds.get(i).percent == percent) {
                thresholds.remove(i);
                return;
            }
        }
    }

    /**
     * Only the charge dialog gets the extra shortcut buttons. An empty charge value means the same
     * colour as discharge. The callback reloads the list and matches by percent, so it works on
     * the current stored list.
     */
    private void showThresholdColourDialog(BatteryBarStyle.Threshold threshold, boolean discharge,
                                           SharedPreferences prefs, LinearLayout container) {
        int labelResId = discharge
                ? R.string.battery_bar_threshold_discharge_colour
                : R.string.battery_bar_threshold_charge_colour;
        String initial = discharge ? threshold.dischargeColor : threshold.chargeColor;
        int emptyStateResId = discharge
                ? R.string.battery_bar_colour_auto
                : R.string.battery_bar_colour_same_as_discharge;
        showColourDialog(labelResId, initial, emptyStateResId, !discharge, value -> {
            ArrayList<BatteryBarStyle.Threshold> thresholds = loadThresholds(prefs);
            for (int i = 0; i < thresholds.size(); i++) {
                BatteryBarStyle.Threshold current = thresholds.get(i);
                if (current.percent == threshold.percent) {
                    thresholds.set(i, new BatteryBarStyle.Threshold(
                            current.percent,
                            discharge ? value : current.dischargeColor,
                            discharge ? current.chargeColor : value));
                    break;
                }
            }
            persistThresholds(prefs, thresholds);
            renderThresholdRows(container, prefs);
        });
    }

    /**
     * Used for the two default colour keys. The neutral button stores "", and the button label is
     * refreshed right after the write.
     */
    private void showColourDialog(String key, int titleResId, int emptyStateResId,
                                  SharedPreferences prefs, MaterialButton targetButton) {
        showColourDialog(titleResId, prefs.getString(key, ""), emptyStateResId, false, value -> {
            prefs.edit().putString(key, value).apply();
            SbtSettings.ensureReadable(requireContext());
            updateColourButtonLabel(targetButton, titleResId, value, emptyStateResId);
        });
    }

    private void showColourDialog(int titleResId, String initial, int emptyStateResId, boolean showChargeDefault,
                                  ColourConsumer consumer) {
        Context context = requireContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = ViewTreeSupport.dp(context, 24);
        content.setPadding(padding, ViewTreeSupport.dp(context, 8), padding, 0);
        EditText input = new EditText(context);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setHint(getString(R.string.battery_bar_colour_dialog_hint));
        input.setText(BatteryBarStyle.normalizeColor(initial));
        content.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        MaterialButton sameAsDischarge = null;
        MaterialButton sameAsDefault = null;
        if (showChargeDefault) {
            TextView hint = new TextView(context);
            hint.setText(R.string.battery_bar_threshold_charge_note);
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            hintParams.topMargin = ViewTreeSupport.dp(context, 8);
            hint.setLayoutParams(hintParams);
            hint.setGravity(Gravity.START);
            content.addView(hint);
            sameAsDischarge = new MaterialButton(
                    context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            sameAsDischarge.setText(R.string.battery_bar_colour_same_as_discharge);
            LinearLayout.LayoutParams dischargeParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dischargeParams.topMargin = ViewTreeSupport.dp(context, 8);
            sameAsDischarge.setLayoutParams(dischargeParams);
            content.addView(sameAsDischarge);
            sameAsDefault = new MaterialButton(
                    context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
            sameAsDefault.setText(R.string.battery_bar_colour_same_as_default);
            LinearLayout.LayoutParams defaultParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            defaultParams.topMargin = ViewTreeSupport.dp(context, 8);
            sameAsDefault.setLayoutParams(defaultParams);
            content.addView(sameAsDefault);
        }

        AlertDialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                .setTitle(titleResId)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(showChargeDefault ? null : getString(emptyStateResId),
                        (dialogInterface, which) -> consumer.accept(""))
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    String value = input.getText() == null ? "" : input.getText().toString();
                    consumer.accept(BatteryBarStyle.normalizeColor(value));
                })
                .show();
        tintDialogButtons(dialog, context);
        // These listeners are attached after show() because they dismiss the dialog, which exists
        // only once show() has returned it.
        if (sameAsDischarge != null) {
            sameAsDischarge.setOnClickListener(v -> {
                consumer.accept("");
                dialog.dismiss();
            });
        }
        if (sameAsDefault != null) {
            sameAsDefault.setOnClickListener(v -> {
                consumer.accept("@default_charge");
                dialog.dismiss();
            });
        }
        focusInput(dialog, input);
    }

    /**
     * Asks for a percent. The input is parsed with the current percent, or 15 for a new threshold,
     * as fallback, then clamped by BatteryBarStyle.clampPercent. The duplicate check runs here
     * only for new thresholds, and edits are checked by the caller.
     */
    private void showThresholdPercentDialog(BatteryBarStyle.Threshold threshold, SharedPreferences prefs,
                                            LinearLayout container, IntConsumer consumer) {
        Context context = requireContext();
        EditText input = new EditText(context);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setHint(getString(R.string.battery_bar_threshold_percent_hint));
        if (threshold != null) {
            input.setText(String.valueOf(threshold.percent));
        }
        AlertDialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                .setTitle(R.string.battery_bar_threshold_percent_title)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    int value = BatteryBarStyle.clampPercent(
                            ViewTreeSupport.parseInt(input, threshold != null ? threshold.percent : 15));
                    if (threshold == null && containsThreshold(loadThresholds(prefs), value, -1)) {
                        // The positive button still closes the dialog, and a separate message
                        // dialog reports the duplicate.
                        showMessageDialog(R.string.battery_bar_threshold_duplicate);
                        return;
                    }
                    consumer.accept(value);
                })
                .show();
        tintDialogButtons(dialog, context);
        focusInput(dialog, input);
    }

    /**
     * A message dialog with a single OK button, tinted like the others.
     */
    private void showMessageDialog(int messageResId) {
        Context context = requireContext();
        AlertDialog dialog = new com.google.android.material.dialog.MaterialAlertDialogBuilder(context)
                .setMessage(messageResId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        tintDialogButtons(dialog, context);
    }

    /**
     * Runs after show(), because AlertDialog.getButton returns null until the dialog has been
     * created. A button the dialog does not show is also skipped.
     */
    private void tintDialogButtons(AlertDialog dialog, Context context) {
        if (dialog == null || context == null) {
            return;
        }
        int color = ContextCompat.getColor(context, R.color.sbt_accent_dark);
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (positive != null) {
            positive.setTextColor(color);
        }
        if (negative != null) {
            negative.setTextColor(color);
        }
        if (neutral != null) {
            neutral.setTextColor(color);
        }
    }

    /**
     * Writes without raising any suppress flag, so an attached text watcher will react to this
     * change.
     */
    private void setIntInput(EditText input, int value) {
        if (input != null) {
            input.setText(String.valueOf(value));
        }
    }

    /**
     * Bottom takes priority. Follow is checked only when the position is not "bottom" and the mode
     * read through SbtSettings.readBatteryBarCurvedGeometryMode is "length". Top is checked
     * otherwise. Position "bottom" with mode "length" selects bottom.
     */
    private void applyPositionSelection(RadioButton follow, RadioButton top, RadioButton bottom,
                                        String value, String geometryMode) {
        boolean bottomSelected = "bottom".equals(value);
        boolean followSelected = !bottomSelected
                && "length".equals(SbtSettings.readBatteryBarCurvedGeometryMode(geometryMode));
        if (follow != null) {
            follow.setChecked(followSelected);
        }
        if (top != null) {
            top.setChecked(!bottomSelected && !followSelected);
        }
        if (bottom != null) {
            bottom.setChecked(bottomSelected);
        }
    }

    /**
     * Only the bottom id gives "bottom". Follow, top and an unchecked -1 all give "top".
     */
    private String positionValue(int checkedId) {
        if (checkedId == R.id.battery_bar_position_bottom) {
            return "bottom";
        }
        return "top";
    }

    /**
     * Chooses the label with the same priority as applyPositionSelection, but compares the stored
     * mode directly with "length".
     */
    private String batteryBarPositionLabel(BatteryBarGeometry geometry) {
        if (geometry != null && "bottom".equals(geometry.position)) {
            return getString(R.string.battery_bar_position_bottom);
        }
        if (geometry != null
                && "length".equals(geometry.curvedGeometryMode)) {
            return getString(R.string.battery_bar_curved_geometry_length);
        }
        return getString(R.string.battery_bar_position_top);
    }

    /**
     * Only the follow id gives "length". Every other id gives "off".
     */
    private String curvedGeometryValue(int checkedId) {
        if (checkedId == R.id.battery_bar_curved_geometry_length) {
            return "length";
        }
        return "off";
    }

    /**
     * An unknown value such as "" unchecks all three radios.
     */
    private void applyAlignmentSelection(RadioButton ltr, RadioButton rtl, RadioButton center, String value) {
        if (ltr != null) {
            ltr.setChecked("ltr".equals(value));
        }
        if (rtl != null) {
            rtl.setChecked("rtl".equals(value));
        }
        if (center != null) {
            center.setChecked("center".equals(value));
        }
    }

    /**
     * Keeps the soft keyboard visible for the dialog. Focus, the cursor move and the keyboard
     * request are posted so they run after the input is laid out in the shown dialog.
     */
    private void focusInput(AlertDialog dialog, EditText input) {
        if (dialog == null || input == null) {
            return;
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        input.post(() -> {
            input.requestFocus();
            if (input.getText() != null) {
                input.setSelection(input.getText().length());
            }
            android.view.inputmethod.InputMethodManager imm =
                    requireContext().getSystemService(android.view.inputmethod.InputMethodManager.class);
            if (imm != null) {
                imm.showSoftInput(input, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * A single-method callback, so it can be written as a lambda; it receives the chosen colour
     * string.
     */
    private interface ColourConsumer {
        void accept(String value);
    }

    /**
     * A single-method callback, so it can be written as a lambda; it receives the confirmed
     * percent.
     */
    private interface IntConsumer {
        void accept(int value);
    }

    /**
     * A card title plus the scenarios that one card reads and writes together.
     */
    private record ScenarioGroup(int labelRes, Scenario... scenarios) {
    }

    /**
     * The stepper row plus the input and the two buttons inside it.
     */
    private record NumberControls(LinearLayout row, EditText input, MaterialButton minus, MaterialButton plus) {
    }

    /**
     * Handles to one card's geometry controls. They are kept so that the handlers can read every
     * field when rebuilding the geometry.
     */
    private record GeometryControls(
            RadioGroup positionGroup,
            RadioButton positionFollow,
            RadioButton positionTop,
            RadioButton positionBottom,
            View alignLtrCell,
            View alignCenterCell,
            View alignRtlCell,
            RadioButton alignLtr,
            RadioButton alignCenter,
            RadioButton alignRtl,
            EditText thicknessInput,
            MaterialButton thicknessMinus,
            MaterialButton thicknessPlus,
            EditText edgeOffsetInput,
            MaterialButton edgeOffsetMinus,
            MaterialButton edgeOffsetPlus) {
    }
}
