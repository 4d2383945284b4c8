/*
 * Each control loads its current value when the view is built and saves on change, either through
 * DebugNotifications or directly into the app's shared preferences. Changing the Debug Icons count
 * or cycle flag also asks for POST_NOTIFICATIONS when it is missing. The launcher's callback then
 * posts the pending set, which onResume rebuilds as well. The camera section is built from the
 * stored camera id, its detected type and the override map. After each override change it is saved
 * and the section is rebuilt from preferences. The restart button runs a root shell command and
 * reports only whether the command could be launched.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.debug.DebugNotifications;
import se.alvolix.statusbartweak.shell.settings.ClockCameraTypeSupport;
import se.alvolix.statusbartweak.shell.settings.SbtDefaults;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Debug tools: the Debug Icons notifications (count and cycle), the layout visualisers, log
 * writing, the detected camera with its type override, and a SystemUI restart.
 */
public class IconsDebugFragment extends Fragment {
    /**
     * Posting waits for POST_NOTIFICATIONS; once granted, the pending set is posted.
     */
    private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                // registerForActivityResult must be called before the fragment is created, which
                // is why the launcher is a field initializer and not set up in onCreateView.
                if (granted) {
                    DebugNotifications.applyPending(requireContext());
                } else {
                    Toast.makeText(requireContext(), R.string.debug_notification_permission_required,
                            Toast.LENGTH_SHORT).show();
                }
            });
    /**
     * Assigned in onCreateView; the switch bindings and the camera section use it.
     */
    private SharedPreferences prefs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_icons_debug, container, false);
        Context context = requireContext();
        prefs = context.getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE);

        EditText count = root.findViewById(R.id.debug_count_value);
        // With saving off, the view's state restore cannot replace the count read from
        // DebugNotifications.
        count.setSaveEnabled(false);
        count.setText(String.valueOf(DebugNotifications.getDesiredCount(context)));
        // Returning false leaves the Done action unconsumed, so the default handling for it still
        // runs after the count is applied.
        count.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyCount(count);
            }
            return false;
        });
        // Applying on focus loss keeps a value typed without pressing Done. Pressing Done and then
        // leaving applies the same count twice, to the same effect.
        count.setOnFocusChangeListener((view, hasFocus) -> {
            if (!hasFocus) {
                applyCount(count);
            }
        });
        CompoundButton cycle = root.findViewById(R.id.debug_cycle_icons_switch);
        cycle.setSaveEnabled(false);
        cycle.setChecked(DebugNotifications.isCycleEnabled(context));
        cycle.setOnCheckedChangeListener((button, checked) -> {
            // The flag is stored before the permission check, so a later grant posts with the new
            // setting.
            DebugNotifications.setCycleEnabled(requireContext(), checked);
            requestPermissionIfNeeded();
        });

        // Each switch is tied to its key through ViewTreeSupport, with a shared trailing argument
        // of false.
        bind(root, R.id.debug_visualize_notification_container_switch,
                SbtSettings.KEY_DEBUG_VISUALIZE_NOTIFICATION_CONTAINER,
                SbtDefaults.DEBUG_VISUALIZE_NOTIFICATION_CONTAINER_DEFAULT);
        bind(root, R.id.debug_visualize_status_container_switch,
                SbtSettings.KEY_DEBUG_VISUALIZE_STATUS_CONTAINER, SbtDefaults.DEBUG_VISUALIZE_STATUS_CONTAINER_DEFAULT);
        bind(root, R.id.debug_visualize_clock_container_switch,
                SbtSettings.KEY_DEBUG_VISUALIZE_CLOCK_CONTAINER, SbtDefaults.DEBUG_VISUALIZE_CLOCK_CONTAINER_DEFAULT);
        bind(root, R.id.debug_visualize_chip_container_switch,
                SbtSettings.KEY_DEBUG_VISUALIZE_CHIP_CONTAINER, SbtDefaults.DEBUG_VISUALIZE_CHIP_CONTAINER_DEFAULT);
        bind(root, R.id.debug_visualize_camera_cutout_switch,
                SbtSettings.KEY_DEBUG_VISUALIZE_CAMERA_CUTOUT, SbtDefaults.DEBUG_VISUALIZE_CAMERA_CUTOUT_DEFAULT);
        bind(root, R.id.debug_visualize_aod_stock_containers_switch,
                SbtSettings.KEY_DEBUG_VISUALIZE_AOD_STOCK_CONTAINERS,
                SbtDefaults.DEBUG_VISUALIZE_AOD_STOCK_CONTAINERS_DEFAULT);
        bind(root, R.id.debug_experimental_aod_statusbar_root_switch,
                SbtSettings.KEY_DEBUG_EXPERIMENTAL_AOD_STATUSBAR_ROOT,
                SbtDefaults.DEBUG_EXPERIMENTAL_AOD_STATUSBAR_ROOT_DEFAULT);
        bind(root, R.id.debug_write_logs_switch, SbtSettings.KEY_DEBUG_WRITE_LOGS, SbtDefaults.DEBUG_WRITE_LOGS_DEFAULT);

        bindCamera(root);
        // The restart runs on the UI thread when the button is clicked.
        root.findViewById(R.id.debug_restart_systemui_button).setOnClickListener(view -> restartSystemUi());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the Debug Icons set in case some were removed while the page was away.
        DebugNotifications.applyPending(requireContext());
    }

    /**
     * An empty or non-numeric count keeps the current one; others are clamped to 0..50.
     */
    private void applyCount(EditText field) {
        Context context = requireContext();
        // A field that does not parse falls back to the current desired count, so the stored value
        // stays as it was.
        int count = DebugNotifications.clampCount(
                ViewTreeSupport.parseInt(field, DebugNotifications.getDesiredCount(context)));
        // The field is rewritten with the result, so the user sees the clamped or restored value
        // rather than what they typed.
        field.setText(String.valueOf(count));
        DebugNotifications.setDesiredCount(context, count);
        // Asked again after every apply, but the dialog launches only while the permission is
        // missing.
        requestPermissionIfNeeded();
    }

    private void requestPermissionIfNeeded() {
        if (!DebugNotifications.hasPostNotificationsPermission(requireContext())) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void bind(View root, int id, String key, boolean defaultValue) {
        ViewTreeSupport.bindBooleanPreference(requireContext(), prefs, root, id, key, defaultValue, false);
    }

    /**
     * Shows the camera the runtime last reported and lets the user flip its type when the
     * automatic guess is wrong; overrides of other cameras are listed with an undo each.
     */
    private void bindCamera(View root) {
        // An empty id means no camera has been reported. Then known is false, which hides the
        // identified line and the action button.
        String cameraId = prefs.getString(SbtSettings.KEY_DEBUG_CURRENT_CAMERA_ID, "");
        String autoType = prefs.getString(SbtSettings.KEY_DEBUG_CURRENT_CAMERA_AUTO_TYPE, "");
        // loadOverrides may hand back an immutable empty map.
        Map<String, String> overrides = new HashMap<>(ClockCameraTypeSupport.loadOverrides(prefs,
                SbtSettings.KEY_CLOCK_CAMERA_TYPE_OVERRIDES));
        boolean known = cameraId != null && !cameraId.isEmpty();
        // An override is looked up only for a known id, so an unknown camera never shows the
        // override row.
        String override = known ? overrides.get(cameraId) : null;

        ((TextView) root.findViewById(R.id.debug_camera_current_title)).setText(getString(
                R.string.debug_camera_current_title, known ? cameraId : getString(R.string.debug_camera_unknown)));
        TextView identified = root.findViewById(R.id.debug_camera_current_identified);
        identified.setVisibility(known ? View.VISIBLE : View.GONE);
        // The text is set even when the line is hidden, and formatType is given whatever auto type
        // is stored, including an empty one.
        identified.setText(getString(R.string.debug_camera_identified_as, ClockCameraTypeSupport.formatType(autoType)));
        root.findViewById(R.id.debug_camera_current_override_row)
                .setVisibility(override != null ? View.VISIBLE : View.GONE);
        ((TextView) root.findViewById(R.id.debug_camera_current_override)).setText(getString(
                R.string.debug_camera_overridden_as, ClockCameraTypeSupport.formatType(override)));
        MaterialButton action = root.findViewById(R.id.debug_camera_current_action);
        action.setVisibility(known ? View.VISIBLE : View.GONE);
        // With an override the button undoes it; without one it records the opposite of the
        // detected type.
        action.setText(override != null ? R.string.debug_camera_action_undo : R.string.debug_camera_action_wrong);
        // The captured override belongs to this binding. Each save rebuilds the section and
        // attaches a new listener, so the captured value matches what is shown.
        action.setOnClickListener(view -> {
            if (override != null) {
                overrides.remove(cameraId);
            } else {
                overrides.put(cameraId, ClockCameraTypeSupport.oppositeType(autoType));
            }
            saveOverrides(root, overrides);
        });

        LinearLayout list = root.findViewById(R.id.debug_camera_other_list);
        // Previous rows are removed because bindCamera runs again after every save; otherwise rows
        // would pile up.
        list.removeAllViews();
        for (Map.Entry<String, String> entry : overrides.entrySet()) {
            // The current camera is shown in its own section above, so it is not listed again
            // here.
            if (entry.getKey().equals(cameraId)) {
                continue;
            }
            LinearLayout row = new LinearLayout(requireContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(requireContext());
            label.setText(getString(R.string.debug_camera_other_item, entry.getKey(),
                    ClockCameraTypeSupport.formatType(entry.getValue())));
            // Zero width with weight 1 lets the label take the remaining space and pushes the undo
            // button to the row's end.
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            MaterialButton undo = new MaterialButton(requireContext(), null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            undo.setText(R.string.debug_camera_action_undo);
            undo.setOnClickListener(view -> {
                // The entry is removed only when clicked, after the loop has finished, so the map
                // is not changed during iteration.
                overrides.remove(entry.getKey());
                saveOverrides(root, overrides);
            });
            row.addView(undo);
            list.addView(row);
        }
        // The section shows only when at least one override belongs to a camera other than the
        // current one.
        root.findViewById(R.id.debug_camera_other_section)
                .setVisibility(list.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void saveOverrides(View root, Map<String, String> overrides) {
        // The map is saved before the rebuild, so bindCamera reloads exactly what was just stored.
        ClockCameraTypeSupport.saveOverrides(prefs, SbtSettings.KEY_CLOCK_CAMERA_TYPE_OVERRIDES, overrides);
        SbtSettings.ensureReadable(requireContext());
        bindCamera(root);
    }

    /**
     * Needs root: SystemUI is killed through su and restarted by the system.
     */
    private void restartSystemUi() {
        int message;
        try {
            // exec returns once the process has started and is not waited on. The started message
            // therefore means only that the command launched, not that SystemUI restarted.
            Runtime.getRuntime().exec(new String[] {"su", "-c", "pkill -f com.android.systemui"});
            message = R.string.debug_restart_systemui_started;
        } catch (IOException | SecurityException e) {
            // Reached when the process cannot be started, for example when no su binary is found,
            // or when a security check refuses it.
            message = R.string.debug_restart_systemui_failed;
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
