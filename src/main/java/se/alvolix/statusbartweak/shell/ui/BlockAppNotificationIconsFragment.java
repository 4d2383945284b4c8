/*
 * Settings screen that lists app rows built by HiddenAppsUiSupport from the "sbt_settings"
 * preferences and lets the user change each row's hidden modes. Mode changes come either from the
 * adapter's inline toggle or from a popup opened by tapping a row. Both paths persist the row
 * through HiddenAppsUiSupport and then redraw the list. The row list is refilled when the view is
 * created, on swipe-to-refresh and after clearing the seen session. Clearing also schedules
 * delayed reloads on a main-looper handler that is emptied when the view is destroyed. The whole
 * list is disabled and dimmed unless the "clock_enabled" preference is true.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Settings tab listing hidden-app notification entries and session visibility.
 */
public class BlockAppNotificationIconsFragment extends Fragment {
    /**
     * Shared with the adapter, which reads it directly; reloadRowsSnapshot refills it in place,
     * and notifyDataSetChanged must follow each change.
     */
    private final ArrayList<HiddenAppsUiSupport.RowItem> rows = new ArrayList<>();
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private SharedPreferences prefs;
    private PackageManager packageManager;
    private HiddenAppsUiSupport.HiddenAppsAdapter adapter;
    private Drawable fallbackIcon;
    private ListView listView;
    private TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_block_app_notification_icons, container, false);
        Context context = requireContext();

        // Preferences are opened before reloadRowsSnapshot and applyLayoutAvailability run below,
        // since both read them.
        prefs = context.getSharedPreferences("sbt_settings", Context.MODE_PRIVATE);
        packageManager = context.getPackageManager();
        fallbackIcon = packageManager.getDefaultActivityIcon();

        emptyView = root.findViewById(R.id.hidden_apps_empty);
        listView = root.findViewById(R.id.hidden_apps_list);
        SwipeRefreshLayout refresh = root.findViewById(R.id.hidden_apps_swipe);
        View clearButton = root.findViewById(R.id.hidden_apps_clear_session);

        adapter = new HiddenAppsUiSupport.HiddenAppsAdapter(context, rows, (item, newState) -> {
            // The row is persisted and redrawn only when toggleRowMode reports that it applied the
            // change.
            if (!HiddenAppsUiSupport.toggleRowMode(item, newState)) return;
            HiddenAppsUiSupport.persistRowState(requireContext(), prefs, item);
            // Reads the field when the callback fires, after construction has assigned it, and
            // skips the redraw if it is null.
            HiddenAppsUiSupport.HiddenAppsAdapter currentAdapter = adapter;
            if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Guards rows.get against a position outside the current list.
            if (position < 0 || position >= rows.size()) return;
            // Clears any checked state left by the tap before the row flashes and the mode popup
            // opens.
            listView.clearChoices();
            adapter.notifyDataSetChanged();
            HiddenAppsUiSupport.flashRowTapFeedback(view);
            HiddenAppsUiSupport.showModePopup(
                    BlockAppNotificationIconsFragment.this,
                    rows.get(position),
                    item -> {
                        HiddenAppsUiSupport.persistRowState(requireContext(), prefs, item);
                        HiddenAppsUiSupport.HiddenAppsAdapter currentAdapter = adapter;
                        if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
                    }
            );
        });
        refresh.setOnRefreshListener(() -> {
            reloadRowsSnapshot();
            // The spinner is stopped as soon as the reload call returns.
            refresh.setRefreshing(false);
        });
        clearButton.setOnClickListener(v -> {
            resetSeenSessionNow();
            reloadRowsSnapshot();
            scheduleAutoRefreshAfterClear();
        });

        reloadRowsSnapshot();
        applyLayoutAvailability(root);
        return root;
    }

    @Override
    public void onDestroyView() {
        // Drops queued reloads so none of them run after the view and its list are gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Keeps only seen-session entries whose key is still in the blocked-modes map or the active
     * session, then saves the trimmed map; e.g. seen {a, b, c} with blocked {a} and active {c}
     * leaves {a, c}.
     */
    private void resetSeenSessionNow() {
        if (prefs == null) return;
        Map<String, AppIconRules.SeenApp> seen = AppIconRules.loadSeenSession(prefs);
        Set<String> retained = new HashSet<>(AppIconRules.loadBlockedModes(prefs).keySet());
        retained.addAll(AppIconRules.loadActiveSession(prefs));
        seen.keySet().removeIf(key -> !retained.contains(key));
        AppIconRules.saveSeenSession(prefs, seen);
        SbtSettings.ensureReadable(requireContext());
    }

    private void scheduleAutoRefreshAfterClear() {
        // Pending reloads from an earlier clear are dropped first, so repeated taps leave a single
        // set of reloads at 150, 600 and 1400 ms instead of stacking them.
        uiHandler.removeCallbacksAndMessages(null);
        uiHandler.postDelayed(this::reloadRowsSnapshot, 150L);
        uiHandler.postDelayed(this::reloadRowsSnapshot, 600L);
        uiHandler.postDelayed(this::reloadRowsSnapshot, 1400L);
    }

    private void reloadRowsSnapshot() {
        HiddenAppsUiSupport.reloadRowsSnapshot(
                requireContext(),
                prefs,
                packageManager,
                fallbackIcon,
                rows
        );
        HiddenAppsUiSupport.HiddenAppsAdapter currentAdapter = adapter;
        if (currentAdapter != null) currentAdapter.notifyDataSetChanged();
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (emptyView == null) return;
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void applyLayoutAvailability(View root) {
        if (root == null || prefs == null) return;
        // Every control under the content view is enabled only when "clock_enabled" is true, with
        // false as the default; otherwise the content is dimmed to 45% opacity and the disabled
        // hint is shown.
        boolean hasContent = prefs.getBoolean("clock_enabled", false);

        View content = root.findViewById(R.id.hidden_apps_content);
        TextView disabledHint = root.findViewById(R.id.hidden_apps_disabled_hint);
        if (content != null) {
            ViewTreeSupport.setEnabledRecursive(content, hasContent);
            content.setAlpha(hasContent ? 1f : 0.45f);
        }
        if (disabledHint != null) {
            disabledHint.setVisibility(hasContent ? View.GONE : View.VISIBLE);
            disabledHint.setAlpha(1f);
        }
    }
}
