/*
 * Builds the whole page in code: a ScrollView holding one vertical layout padded by 20 dp on each
 * side, with each group of controls in an outlined, titled card. Every control is bound straight
 * to its key in the app's shared preferences through ViewTreeSupport, so changes are saved as they
 * happen. The item order card comes ready-made from LayoutOrderingUi, built from the same
 * preferences. All steppers go through one helper with the same fixed arguments after their
 * bounds, so they look and behave alike.
 */
package se.alvolix.statusbartweak.shell.ui;

import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.bindBooleanPreference;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.boundCheckBox;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.dp;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.intPreferenceStepper;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.sectionTitleText;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.titleText;
import static se.alvolix.statusbartweak.shell.ui.ViewTreeSupport.verticalLayout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.SbtDefaults;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * The layout start page, built in code: the layout master switch, the paddings, the item order
 * with the notification icon sort order, and the settings shared by every layout mode.
 */
public class LayoutHomeFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // Every control reads and writes this preferences file; nothing is cached in the fragment.
        SharedPreferences prefs = context.getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE);
        // A ScrollView takes a single child, so every card goes into content, which grows as cards
        // are added.
        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = verticalLayout(context);
        // 20 dp is converted to pixels for the current display density before being used as
        // padding.
        int pad = dp(context, 20);
        content.setPadding(pad, pad, pad, pad);
        scrollView.addView(content);
        content.addView(titleText(context, R.string.layout_home_title));

        // The runtime reads clock_enabled as the switch for the whole custom layout.
        SwitchMaterial master = new SwitchMaterial(context);
        master.setText(R.string.layout_enabled);
        // Bound with the same trailing false argument as the checkboxes below.
        bindBooleanPreference(context, prefs, master, SbtSettings.KEY_CLOCK_ENABLED,
                SbtDefaults.CLOCK_ENABLED_DEFAULT, false);
        content.addView(card(context, R.string.layout_master_toggle_title, master));

        // SbtDefaults gives no padding bounds of their own; the paddings share the item padding's.
        LinearLayout padding = verticalLayout(context);
        padding.addView(stepper(context, prefs, R.string.layout_left_padding_label,
                SbtSettings.KEY_LAYOUT_PADDING_LEFT_PX, SbtDefaults.LAYOUT_PADDING_LEFT_PX_DEFAULT,
                SbtDefaults.LAYOUT_ITEM_PADDING_PX_MIN, SbtDefaults.LAYOUT_ITEM_PADDING_PX_MAX));
        // The same label string serves both sides; each checkbox sits directly under its side's
        // stepper.
        padding.addView(boundCheckBox(context, prefs, R.string.layout_padding_add_stock,
                SbtSettings.KEY_LAYOUT_PADDING_LEFT_ADD_STOCK,
                SbtDefaults.LAYOUT_PADDING_LEFT_ADD_STOCK_DEFAULT, false));
        padding.addView(stepper(context, prefs, R.string.layout_right_padding_label,
                SbtSettings.KEY_LAYOUT_PADDING_RIGHT_PX, SbtDefaults.LAYOUT_PADDING_RIGHT_PX_DEFAULT,
                SbtDefaults.LAYOUT_ITEM_PADDING_PX_MIN, SbtDefaults.LAYOUT_ITEM_PADDING_PX_MAX));
        padding.addView(boundCheckBox(context, prefs, R.string.layout_padding_add_stock,
                SbtSettings.KEY_LAYOUT_PADDING_RIGHT_ADD_STOCK,
                SbtDefaults.LAYOUT_PADDING_RIGHT_ADD_STOCK_DEFAULT, false));
        content.addView(card(context, R.string.layout_padding_title, padding));

        // The ordering card is placed between the padding card and the misc card.
        content.addView(LayoutOrderingUi.createCard(context, prefs));

        LinearLayout misc = verticalLayout(context);
        misc.addView(stepper(context, prefs, R.string.layout_item_padding_label,
                SbtSettings.KEY_LAYOUT_ITEM_PADDING_PX, SbtDefaults.LAYOUT_ITEM_PADDING_PX_DEFAULT,
                SbtDefaults.LAYOUT_ITEM_PADDING_PX_MIN, SbtDefaults.LAYOUT_ITEM_PADDING_PX_MAX));
        // The gap around the cutout takes the cutout gap bounds of SbtDefaults (-5..20 px).
        misc.addView(stepper(context, prefs, R.string.layout_cutout_gap_label,
                SbtSettings.KEY_LAYOUT_PADDING_CUTOUT_PX, SbtDefaults.LAYOUT_PADDING_CUTOUT_PX_DEFAULT,
                SbtDefaults.CLOCK_MIDDLE_CUTOUT_GAP_PX_MIN, SbtDefaults.CLOCK_MIDDLE_CUTOUT_GAP_PX_MAX));
        // A plain bound checkbox, stored under its own key as the user changes it.
        misc.addView(boundCheckBox(context, prefs, R.string.layout_ignore_under_display_cameras,
                SbtSettings.KEY_LAYOUT_IGNORE_UNDER_DISPLAY_CAMERAS,
                SbtDefaults.LAYOUT_IGNORE_UNDER_DISPLAY_CAMERAS_DEFAULT, false));
        // The stepper's bounds come from SbtDefaults' limits for icons per row.
        misc.addView(stepper(context, prefs, R.string.label_max_unlocked_icons_per_row,
                SbtSettings.KEY_UNLOCKED_MAX_ICONS_PER_ROW, SbtDefaults.UNLOCKED_MAX_ICONS_PER_ROW_DEFAULT,
                SbtDefaults.UNLOCKED_MAX_ICONS_PER_ROW_MIN, SbtDefaults.UNLOCKED_MAX_ICONS_PER_ROW_MAX));
        content.addView(card(context, R.string.layout_misc_title, misc));
        // The ScrollView is returned, not content, so the page scrolls when the cards are taller
        // than the screen.
        return scrollView;
    }

    /**
     * The same stepper shape as the unlocked layout page's size steppers, with a reset button.
     */
    private View stepper(Context context, SharedPreferences prefs, int titleRes, String key,
            int defaultValue, int min, int max) {
        // Every stepper on this page passes these same fixed arguments after max, so changing them
        // here changes all five steppers.
        return intPreferenceStepper(context, prefs, titleRes, key, defaultValue, min, max,
                false, 3, 0, 0, 0, true, true, null);
    }

    private View card(Context context, int titleRes, View content) {
        // Wraps the content in an outlined card headed by a section title built from titleRes.
        return ViewTreeSupport.outlinedCard(context, sectionTitleText(context, titleRes, false), content);
    }
}
