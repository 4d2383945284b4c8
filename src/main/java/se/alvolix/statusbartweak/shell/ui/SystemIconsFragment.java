package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.SbtDefaults;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;
import se.alvolix.statusbartweak.shell.settings.SystemIconRules;

/**
 * Hides system status icons per mode (AOD, lockscreen, unlocked) and picks how dual-SIM signal
 * icons are shown. Each icon row reuses item_hidden_app and its three mode cells.
 */
public class SystemIconsFragment extends Fragment {
    /**
     * Slots as the runtime's SnapshotIconFilter matches them, with a label and an icon.
     */
    private record SystemIcon(String slot, int labelRes, int iconRes) {}

    private static final SystemIcon[] CONNECTIVITY = {
            new SystemIcon("wifi", R.string.system_icon_wifi, android.R.drawable.presence_online),
            new SystemIcon("mobile", R.string.system_icon_mobile, R.drawable.sbt_qs_mobile_signal),
            new SystemIcon("bluetooth", R.string.system_icon_bluetooth, android.R.drawable.ic_menu_share),
            new SystemIcon("hotspot", R.string.system_icon_hotspot, R.drawable.sbt_ic_hotspot),
            new SystemIcon("nfc", R.string.system_icon_nfc, R.drawable.sbt_ic_nfc),
            new SystemIcon("vpn", R.string.system_icon_vpn, android.R.drawable.ic_lock_lock),
            new SystemIcon("airplane", R.string.system_icon_airplane, android.R.drawable.ic_menu_send),
            new SystemIcon("data_saver", R.string.system_icon_data_saver, android.R.drawable.presence_online)
    };
    private static final SystemIcon[] NOTIFICATIONS = {
            new SystemIcon("zen", R.string.system_icon_do_not_disturb, android.R.drawable.presence_busy),
            new SystemIcon("volume", R.string.system_icon_volume, android.R.drawable.ic_lock_silent_mode),
            new SystemIcon("alarm_clock", R.string.system_icon_alarm, android.R.drawable.ic_lock_idle_alarm)
    };
    private static final SystemIcon[] SYSTEM = {
            new SystemIcon("battery", R.string.system_icon_battery_icon, R.drawable.sbt_ic_battery),
            new SystemIcon("location", R.string.system_icon_location, android.R.drawable.ic_menu_mylocation)
    };

    /**
     * Stored values of the dual-SIM signal mode, in the order the options are listed.
     */
    private static final String[] DUAL_SIM_MODES = {
            SbtSettings.SYSTEM_ICON_DUAL_SIM_SEPARATE,
            SbtSettings.SYSTEM_ICON_DUAL_SIM_FIRST,
            SbtSettings.SYSTEM_ICON_DUAL_SIM_SECOND,
            SbtSettings.SYSTEM_ICON_DUAL_SIM_STRONGEST,
            SbtSettings.SYSTEM_ICON_DUAL_SIM_WEAKEST,
            SbtSettings.SYSTEM_ICON_DUAL_SIM_DATA,
            SbtSettings.SYSTEM_ICON_DUAL_SIM_PHONE
    };
    private static final int[] DUAL_SIM_LABELS = {
            R.string.system_icons_dual_sim_separate,
            R.string.system_icons_dual_sim_sim1,
            R.string.system_icons_dual_sim_sim2,
            R.string.system_icons_dual_sim_strongest,
            R.string.system_icons_dual_sim_weakest,
            R.string.system_icons_dual_sim_data,
            R.string.system_icons_dual_sim_phone
    };

    /**
     * item_hidden_app's mode cells: cell, icon, cross, and the mode bit each one toggles.
     */
    private static final int[][] MODE_CELLS = {
            {R.id.icon_mode_aod_cell, R.id.icon_mode_aod, R.id.icon_mode_aod_cross, SystemIconRules.MODE_AOD},
            {R.id.icon_mode_lock_cell, R.id.icon_mode_lock, R.id.icon_mode_lock_cross, SystemIconRules.MODE_LOCK},
            {R.id.icon_mode_unlock_cell, R.id.icon_mode_unlock, R.id.icon_mode_unlock_cross,
                    SystemIconRules.MODE_UNLOCK}
    };

    private SharedPreferences prefs;
    private Map<String, Integer> blockedModes;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_system_icons, container, false);
        prefs = requireContext().getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE);
        // parseBlockedModes may hand back an immutable empty map, so the page edits a copy.
        blockedModes = new HashMap<>(SystemIconRules.parseBlockedModes(prefs.getStringSet(
                SystemIconRules.PREF_KEY_BLOCKED_MODES, Collections.emptySet())));

        LinearLayout connectivity = root.findViewById(R.id.system_icons_connectivity_container);
        for (SystemIcon icon : CONNECTIVITY) {
            addIconRow(inflater, connectivity, icon);
            // The dual-SIM choice sits right under the mobile signal row it applies to.
            if ("mobile".equals(icon.slot())) {
                addDualSimSignalMode(connectivity);
            }
        }
        for (SystemIcon icon : NOTIFICATIONS) {
            addIconRow(inflater, root.findViewById(R.id.system_icons_notifications_container), icon);
        }
        for (SystemIcon icon : SYSTEM) {
            addIconRow(inflater, root.findViewById(R.id.system_icons_system_container), icon);
        }
        applyLayoutAvailability(root);
        return root;
    }

    private void addIconRow(LayoutInflater inflater, LinearLayout container, SystemIcon icon) {
        View row = inflater.inflate(R.layout.item_hidden_app, container, false);
        ((TextView) row.findViewById(R.id.hidden_item_label)).setText(icon.labelRes());
        ((TextView) row.findViewById(R.id.hidden_item_package)).setText(icon.slot());
        row.findViewById(R.id.hidden_item_last_seen).setVisibility(View.GONE);
        for (int[] cell : MODE_CELLS) {
            ((ImageView) row.findViewById(cell[1])).setImageResource(icon.iconRes());
            // A tap flips the mode's bit for the slot and stores the whole set again.
            row.findViewById(cell[0]).setOnClickListener(view -> {
                SystemIconRules.setModeBlocked(blockedModes, icon.slot(), cell[3], !isBlocked(icon.slot(), cell[3]));
                prefs.edit().putStringSet(SystemIconRules.PREF_KEY_BLOCKED_MODES,
                        SystemIconRules.encodeBlockedModes(blockedModes)).apply();
                SbtSettings.ensureReadable(requireContext());
                showRow(row, icon.slot());
            });
        }
        showRow(row, icon.slot());
        container.addView(row);
    }

    /**
     * A hidden mode shows a faded icon under a cross; rows with any hidden mode are tinted.
     */
    private void showRow(View row, String slot) {
        for (int[] cell : MODE_CELLS) {
            boolean blocked = isBlocked(slot, cell[3]);
            row.findViewById(cell[1]).setAlpha(blocked ? 0.25f : 1.0f);
            row.findViewById(cell[2]).setVisibility(blocked ? View.VISIBLE : View.GONE);
        }
        row.findViewById(R.id.hidden_item_root).setBackgroundColor(blockedModes.containsKey(slot)
                ? ContextCompat.getColor(requireContext(), R.color.sbt_hidden_item_active_bg)
                : Color.TRANSPARENT);
    }

    private boolean isBlocked(String slot, int modeMask) {
        Integer mask = blockedModes.get(slot);
        return mask != null && (mask & modeMask) != 0;
    }

    private void addDualSimSignalMode(LinearLayout container) {
        Context context = requireContext();
        container.addView(ViewTreeSupport.bodyText(context, R.string.system_icons_dual_sim_signal_mode, 12));
        RadioGroup group = new RadioGroup(context);
        group.setOrientation(RadioGroup.VERTICAL);
        // An unknown stored value reads as "separate", the same as the runtime reads it.
        String current = SbtSettings.readSystemIconDualSimSignalMode(prefs.getString(
                SbtSettings.KEY_SYSTEM_ICON_DUAL_SIM_SIGNAL_MODE,
                SbtDefaults.SYSTEM_ICON_DUAL_SIM_SIGNAL_MODE_DEFAULT));
        for (int i = 0; i < DUAL_SIM_MODES.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            button.setTag(DUAL_SIM_MODES[i]);
            button.setText(DUAL_SIM_LABELS[i]);
            group.addView(button);
            if (DUAL_SIM_MODES[i].equals(current)) {
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            View checked = radioGroup.findViewById(checkedId);
            if (checked == null) {
                return;
            }
            prefs.edit().putString(SbtSettings.KEY_SYSTEM_ICON_DUAL_SIM_SIGNAL_MODE,
                    (String) checked.getTag()).apply();
            SbtSettings.ensureReadable(requireContext());
        });
        container.addView(group);
    }

    /**
     * The icon filter runs only inside the custom layout, so the rows are dimmed with a hint while
     * the layout master switch is off, as on the hidden-apps page.
     */
    private void applyLayoutAvailability(View root) {
        boolean enabled = prefs.getBoolean(SbtSettings.KEY_CLOCK_ENABLED, SbtDefaults.CLOCK_ENABLED_DEFAULT);
        View content = root.findViewById(R.id.system_icons_content);
        ViewTreeSupport.setEnabledRecursive(content, enabled);
        content.setAlpha(enabled ? 1f : 0.45f);
        root.findViewById(R.id.system_icons_disabled_hint).setVisibility(enabled ? View.GONE : View.VISIBLE);
    }
}
