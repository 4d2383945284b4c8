/*
 * Inflates the miscellaneous settings page and binds three switches, each to a boolean key in the
 * private "sbt_settings" preferences, with one ViewTreeSupport.bindBooleanPreference call per
 * switch that names the view id, the key and two trailing flags.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

public class MiscFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_misc, container, false);
        SharedPreferences prefs = requireContext().getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);
        SbtSettings.ensureReadable(requireContext());

        // These three calls differ only in id, key and the first trailing flag: false for the
        // call-visibility switch, true for both unplugged battery-percent switches. The last flag
        // is false for all three.
        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.misc_aod_keep_visible_during_call_switch,
                "aod_keep_visible_during_call",
                false,
                false
        );

        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.misc_battery_lockscreen_unplugged_percent_switch,
                "battery_lockscreen_unplugged_percent",
                true,
                false
        );

        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.misc_battery_aod_unplugged_percent_switch,
                "battery_aod_unplugged_percent",
                true,
                false
        );

        return root;
    }
}
