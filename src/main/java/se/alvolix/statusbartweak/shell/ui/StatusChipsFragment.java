/*
 * Inflates the status-chip settings page and binds five switches, each to a boolean key in the
 * private "sbt_settings" preferences, through ViewTreeSupport.bindBooleanPreference. All five
 * calls pass false and then true as the two trailing flags; the misc page passes false as its last
 * flag, so that last flag is what sets these bindings apart from the misc ones.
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

public class StatusChipsFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_status_chips, container, false);
        SharedPreferences prefs = requireContext().getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);
        SbtSettings.ensureReadable(requireContext());

        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.status_chips_hide_all_switch,
                "status_chips_hide_all",
                false,
                true
        );

        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.status_chips_hide_media_unlocked_switch,
                "status_chips_hide_media_unlocked",
                false,
                true
        );

        // The key shortens "navigation" to "nav" and drops nothing else, so the stored name cannot
        // be rebuilt from the view id.
        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.status_chips_hide_navigation_unlocked_switch,
                "status_chips_hide_nav_unlocked",
                false,
                true
        );

        // The view id ends in "_unlocked" but the key does not, unlike the media and navigation
        // keys. Keys and ids are separate names, so renaming a view does not rename the stored
        // preference.
        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.status_chips_hide_call_unlocked_switch,
                "status_chips_hide_call",
                false,
                true
        );

        ViewTreeSupport.bindBooleanPreference(
                requireContext(),
                prefs,
                root,
                R.id.status_chips_hide_battery_switch,
                "status_chips_hide_battery",
                false,
                true
        );

        return root;
    }
}
