/*
 * Loads per-app icon blocking rules from shared preferences into editable rows, shows them in a
 * list, and writes one row back when it changes. reloadRowsSnapshot fills a caller-owned list of
 * RowItem objects, which HiddenAppsAdapter renders and whose mode cells report taps to a
 * RowModeToggleListener. showModePopup edits one row in a dialog: mode toggles write into the row
 * at once, while exception rules are edited on a copy that reaches the row only on OK.
 * persistRowState then merges that row into the stored maps. Two schemes identify modes: bit masks
 * 1, 2 and 4 for rows and rules, and indexes 0 to 2 for the popup's boolean arrays.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Static helpers and nested types only; the private constructor blocks instances.
 */
final class HiddenAppsUiSupport {
    /**
     * Positions in the popup's selected and initial boolean arrays, unlike the 1/2/4 bit masks
     * used by rows, rules and toggleRowMode.
     */
    private static final int MODE_INDEX_AOD = 0;
    private static final int MODE_INDEX_LOCK = 1;
    private static final int MODE_INDEX_UNLOCK = 2;

    /**
     * Called after a row's block flags or exception rules change in the popup: once per mode tap,
     * once on OK, and on cancel only if flags differ from when the dialog opened.
     */
    interface RowChangedListener {
        void onChanged(@NonNull RowItem row);
    }

    /**
     * Receives the tapped row and one of the masks 1, 2 or 4 from a list cell; the list does not
     * change the row itself.
     */
    interface RowModeToggleListener {
        void onToggle(@NonNull RowItem row, int modeMask);
    }

    /**
     * One list entry for a package: label and icon are fixed at build time, while the block flags,
     * last-seen data and rules are edited in place by the popup and toggles.
     */
    static final class RowItem {
        final String packageName;
        final String label;
        final Drawable icon;
        boolean blockAod;
        boolean blockLock;
        boolean blockUnlock;
        /**
         * Zero or less means no last-seen line is shown; together with the offset it is formatted
         * by formatLastSeen in the zone it was recorded in.
         */
        long lastSeenMs;
        int lastSeenTimezoneOffsetMinutes;
        /**
         * Replaced by a fresh list on reload and on popup OK rather than edited in place, so a
         * dialog's working copy never aliases it.
         */
        @NonNull
        ArrayList<EditableExceptionRule> exceptionRules = new ArrayList<>();

        RowItem(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }

        /**
         * Decides the highlighted background in the list; rows added only because they were seen
         * start with all three flags false.
         */
        boolean hasAnyBlocked() {
            return blockAod || blockLock || blockUnlock;
        }

        /**
         * Counts only rules whose trimmed regex is non-empty, so a blank rule left over from the
         * dialog is not shown in the exceptions count. Example: rules with regex " a ", "" and
         * null give 1.
         */
        int exceptionCount() {
            int count = 0;
            for (EditableExceptionRule rule : exceptionRules) {
                if (rule == null) {
                    continue;
                }
                if (normalizeRegex(rule.regex) == null) {
                    continue;
                }
                count++;
            }
            return count;
        }
    }

    /**
     * Mutable rule used while editing; regex may be null or blank until it is saved, and such
     * rules are dropped when converted for storage.
     */
    static final class EditableExceptionRule {
        @Nullable
        String regex;
        boolean blockAod;
        boolean blockLock;
        boolean blockUnlock;
    }

    /**
     * Caches the child views of one list row so a recycled row view skips its findViewById
     * lookups.
     */
    private static final class RowHolder {
        View root;
        View iconAodCell;
        View iconLockCell;
        View iconUnlockCell;
        ImageView iconAod;
        ImageView iconLock;
        ImageView iconUnlock;
        TextView crossAod;
        TextView crossLock;
        TextView crossUnlock;
        TextView label;
        TextView pkg;
        TextView lastSeen;
    }

    /**
     * The list keeps a reference to the caller's rows list, so changing that list and refreshing
     * the adapter shows the new contents.
     */
    static final class HiddenAppsAdapter extends BaseAdapter {
        @NonNull
        private final Context context;
        @NonNull
        private final ArrayList<RowItem> rows;
        @Nullable
        private final RowModeToggleListener rowModeToggleListener;

        HiddenAppsAdapter(
                @NonNull Context context,
                @NonNull ArrayList<RowItem> rows,
                @Nullable RowModeToggleListener rowModeToggleListener
        ) {
            this.context = context;
            this.rows = rows;
            this.rowModeToggleListener = rowModeToggleListener;
        }

        @Override
        public int getCount() {
            return rows != null ? rows.size() : 0;
        }

        @Override
        @Nullable
        public Object getItem(int position) {
            if (rows == null || position < 0 || position >= rows.size()) {
                return null;
            }
            return rows.get(position);
        }

        /**
         * Ids are positions, so they are not stable across a reload that reorders rows.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            RowHolder holder;
            // A new row view gets its holder stored as the view tag; a recycled convertView reads
            // it back, which relies on every view passed in coming from this adapter.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_hidden_app, parent, false);
                holder = new RowHolder();
                holder.root = view.findViewById(R.id.hidden_item_root);
                holder.iconAodCell = view.findViewById(R.id.icon_mode_aod_cell);
                holder.iconLockCell = view.findViewById(R.id.icon_mode_lock_cell);
                holder.iconUnlockCell = view.findViewById(R.id.icon_mode_unlock_cell);
                holder.iconAod = view.findViewById(R.id.icon_mode_aod);
                holder.iconLock = view.findViewById(R.id.icon_mode_lock);
                holder.iconUnlock = view.findViewById(R.id.icon_mode_unlock);
                holder.crossAod = view.findViewById(R.id.icon_mode_aod_cross);
                holder.crossLock = view.findViewById(R.id.icon_mode_lock_cross);
                holder.crossUnlock = view.findViewById(R.id.icon_mode_unlock_cross);
                holder.label = view.findViewById(R.id.hidden_item_label);
                holder.pkg = view.findViewById(R.id.hidden_item_package);
                holder.lastSeen = view.findViewById(R.id.hidden_item_last_seen);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (RowHolder) view.getTag();
            }

            RowItem row = rows.get(position);
            holder.label.setText(row.label);
            // A positive count switches to a plural string that takes the package name and the
            // count as its two arguments.
            int exceptionCount = row.exceptionCount();
            if (exceptionCount > 0) {
                holder.pkg.setText(context.getResources().getQuantityString(
                        R.plurals.hidden_apps_package_with_exceptions,
                        exceptionCount,
                        row.packageName,
                        exceptionCount
                ));
            } else {
                holder.pkg.setText(row.packageName);
            }
            String lastSeenText = formatLastSeen(context, row);
            // The text is cleared as well as hidden so a recycled view keeps no stale timestamp.
            if (lastSeenText == null) {
                holder.lastSeen.setVisibility(View.GONE);
                holder.lastSeen.setText("");
            } else {
                holder.lastSeen.setVisibility(View.VISIBLE);
                holder.lastSeen.setText(lastSeenText);
            }

            bindModeIconTriple(
                    holder.iconAod,
                    holder.crossAod,
                    holder.iconLock,
                    holder.crossLock,
                    holder.iconUnlock,
                    holder.crossUnlock,
                    row.icon,
                    row.blockAod,
                    row.blockLock,
                    row.blockUnlock
            );
            // Rows with at least one blocked mode get the active background; the rest stay
            // transparent.
            int rootColor = row.hasAnyBlocked() ? ContextCompat.getColor(context, R.color.sbt_hidden_item_active_bg) : Color.TRANSPARENT;
            holder.root.setBackgroundColor(rootColor);
            // Clears a pressed state a recycled view may still carry from flashRowTapFeedback.
            holder.root.setPressed(false);

            // Listeners are rebound on every bind so a recycled cell reports the row now at this
            // position, not the one it showed before.
            bindModeToggle(holder.iconAodCell, row, 1);
            bindModeToggle(holder.iconLockCell, row, 2);
            bindModeToggle(holder.iconUnlockCell, row, 4);
            return view;
        }

        /**
         * A missing cell is skipped; with no listener the click does nothing.
         */
        private void bindModeToggle(@Nullable View iconCell, @NonNull RowItem row, int modeMask) {
            if (iconCell == null) {
                return;
            }
            iconCell.setOnClickListener(v -> {
                if (rowModeToggleListener != null) {
                    rowModeToggleListener.onToggle(row, modeMask);
                }
            });
        }
    }

    /**
     * Holds the views of one exception rule row plus the text watcher currently attached to its
     * regex field.
     */
    private static final class ExceptionRuleHolder extends RecyclerView.ViewHolder {
        final View dragRoot;
        final TextView title;
        final TextView deleteButton;
        final EditText regexField;
        final View aodCell;
        final View lockCell;
        final View unlockCell;
        final ImageView aodIcon;
        final ImageView lockIcon;
        final ImageView unlockIcon;
        final TextView aodCross;
        final TextView lockCross;
        final TextView unlockCross;
        /**
         * Tracked so the next bind can detach it before calling setText, which would otherwise
         * fire it and write into a rule.
         */
        @Nullable
        TextWatcher watcher;

        ExceptionRuleHolder(@NonNull View itemView) {
            super(itemView);
            dragRoot = itemView.findViewById(R.id.exception_rule_drag_root);
            title = itemView.findViewById(R.id.exception_rule_title);
            deleteButton = itemView.findViewById(R.id.exception_rule_delete);
            regexField = itemView.findViewById(R.id.exception_rule_regex);
            aodCell = itemView.findViewById(R.id.exception_rule_aod_cell);
            lockCell = itemView.findViewById(R.id.exception_rule_lock_cell);
            unlockCell = itemView.findViewById(R.id.exception_rule_unlock_cell);
            aodIcon = itemView.findViewById(R.id.exception_rule_aod_icon);
            lockIcon = itemView.findViewById(R.id.exception_rule_lock_icon);
            unlockIcon = itemView.findViewById(R.id.exception_rule_unlock_icon);
            aodCross = itemView.findViewById(R.id.exception_rule_aod_cross);
            lockCross = itemView.findViewById(R.id.exception_rule_lock_cross);
            unlockCross = itemView.findViewById(R.id.exception_rule_unlock_cross);
        }
    }

    /**
     * Edits the dialog's working list of rules in place; deletes report back through
     * onRulesCountChanged, and drags start through the ItemTouchHelper set after construction.
     */
    private static final class ExceptionRulesAdapter extends RecyclerView.Adapter<ExceptionRuleHolder> {
        @NonNull
        private final Context context;
        @Nullable
        private final Drawable appIcon;
        @NonNull
        private final ArrayList<EditableExceptionRule> rules;
        @Nullable
        private final Runnable onRulesCountChanged;
        @Nullable
        private ItemTouchHelper itemTouchHelper;

        ExceptionRulesAdapter(
                @NonNull Context context,
                @Nullable Drawable appIcon,
                @NonNull ArrayList<EditableExceptionRule> rules,
                @Nullable Runnable onRulesCountChanged
        ) {
            this.context = context;
            this.appIcon = appIcon;
            this.rules = rules;
            this.onRulesCountChanged = onRulesCountChanged;
        }

        /**
         * Must be called before a long press can start a drag from the drag handle; until then the
         * long-click listener declines the press.
         */
        void setItemTouchHelper(@NonNull ItemTouchHelper itemTouchHelper) {
            this.itemTouchHelper = itemTouchHelper;
        }

        @Override
        public ExceptionRuleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_hidden_app_exception_rule, parent, false);
            // Fresh RecyclerView layout params make each item fill the list's width and wrap its
            // height, whatever params the inflated layout carries.
            view.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            return new ExceptionRuleHolder(view);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onBindViewHolder(@NonNull ExceptionRuleHolder holder, int position) {
            EditableExceptionRule rule = rules.get(position);
            // Titles count from 1, so position 0 shows the string for exception 1; they are
            // refreshed by notifyDataSetChanged after deletes and drags.
            holder.title.setText(context.getString(R.string.hidden_apps_exception_label, position + 1));

            // The old watcher comes off before setText, otherwise setting the text of a reused
            // holder would write it into the rule it showed before.
            if (holder.watcher != null) {
                holder.regexField.removeTextChangedListener(holder.watcher);
            }
            holder.regexField.setText(rule.regex != null ? rule.regex : "");
            // The watcher looks up the rule by the holder's current adapter position at edit time,
            // so after a drag the text still goes to the rule this row now shows; stale or removed
            // positions are ignored.
            holder.watcher = new SimpleTextWatcher() {
                @Override
                public void afterTextChanged(@Nullable Editable s) {
                    int adapterPos = holder.getAdapterPosition();
                    if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= rules.size()) {
                        return;
                    }
                    EditableExceptionRule targetRule = rules.get(adapterPos);
                    targetRule.regex = s != null ? s.toString() : null;
                }
            };
            holder.regexField.addTextChangedListener(holder.watcher);
            // Focus and click both ask for the keyboard, since gaining focus alone may not show it
            // inside the dialog.
            holder.regexField.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    showKeyboard(holder.regexField);
                }
            });
            holder.regexField.setOnClickListener(v -> showKeyboard(holder.regexField));
            // Stops the parent from intercepting the gesture so touches in the field stay with it;
            // returning false lets the EditText still handle the event.
            holder.regexField.setOnTouchListener((v, event) -> {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            });

            // Icons take the app's icon for all rules, dimmed and crossed for each mode the rule
            // blocks.
            bindModeIconTriple(
                    holder.aodIcon,
                    holder.aodCross,
                    holder.lockIcon,
                    holder.lockCross,
                    holder.unlockIcon,
                    holder.unlockCross,
                    appIcon,
                    rule.blockAod,
                    rule.blockLock,
                    rule.blockUnlock
            );
            bindExceptionModeToggle(holder, holder.aodCell, 1);
            bindExceptionModeToggle(holder, holder.lockCell, 2);
            bindExceptionModeToggle(holder, holder.unlockCell, 4);

            // Position is read at click time; after removal the full refresh renumbers titles, and
            // the callback lets the dialog relayout the list.
            holder.deleteButton.setOnClickListener(v -> {
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= rules.size()) {
                    return;
                }
                rules.remove(adapterPos);
                notifyDataSetChanged();
                if (onRulesCountChanged != null) {
                    onRulesCountChanged.run();
                }
            });

            // Returning false when no helper is set leaves the long press unconsumed.
            holder.dragRoot.setOnLongClickListener(v -> {
                if (itemTouchHelper == null) {
                    return false;
                }
                itemTouchHelper.startDrag(holder);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return rules != null ? rules.size() : 0;
        }

        /**
         * Flips one flag on the rule at the holder's current position and redraws only this
         * holder's three icons, without notifying the adapter.
         */
        private void bindExceptionModeToggle(
                @NonNull ExceptionRuleHolder holder,
                @Nullable View cell,
                int modeMask
        ) {
            if (cell == null) {
                return;
            }
            cell.setOnClickListener(v -> {
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos == RecyclerView.NO_POSITION || adapterPos >= rules.size()) {
                    return;
                }
                EditableExceptionRule rule = rules.get(adapterPos);
                // Only masks 1, 2 and 4 change a flag; any other value just redraws the icons
                // unchanged.
                if (modeMask == 1) {
                    rule.blockAod = !rule.blockAod;
                } else if (modeMask == 2) {
                    rule.blockLock = !rule.blockLock;
                } else if (modeMask == 4) {
                    rule.blockUnlock = !rule.blockUnlock;
                }
                bindModeIconTriple(
                        holder.aodIcon,
                        holder.aodCross,
                        holder.lockIcon,
                        holder.lockCross,
                        holder.unlockIcon,
                        holder.unlockCross,
                        appIcon,
                        rule.blockAod,
                        rule.blockLock,
                        rule.blockUnlock
                );
            });
        }
    }

    private HiddenAppsUiSupport() {}

    /**
     * Always clears outRows first, so missing context, preferences or package manager leave it
     * empty rather than holding old rows. Stored rule entries come first, sorted by label, then
     * seen-only packages follow.
     */
    static void reloadRowsSnapshot(
            @Nullable Context context,
            @Nullable SharedPreferences prefs,
            @Nullable PackageManager packageManager,
            @Nullable Drawable fallbackIcon,
            @Nullable ArrayList<RowItem> outRows
    ) {
        if (outRows == null) {
            return;
        }
        outRows.clear();
        if (context == null || prefs == null || packageManager == null) {
            return;
        }

        // All three maps are read from preferences on each call, so the snapshot reflects storage
        // at that moment.
        Map<String, Integer> blockedModes = AppIconRules.loadBlockedModes(prefs);
        Map<String, ArrayList<AppIconRules.ExceptionRule>> exceptionRules = AppIconRules.loadExceptionRules(prefs);
        Map<String, AppIconRules.SeenApp> seen = AppIconRules.loadSeenSession(prefs);
        ArrayList<RowItem> rows = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : blockedModes.entrySet()) {
            String packageName = entry.getKey();
            Integer modeMask = entry.getValue();
            // Entries with an invalid package name or a null mask are skipped; a mask of 0 still
            // yields a row with no modes blocked.
            if (!AppIconRules.isValidPackageName(packageName) || modeMask == null) {
                continue;
            }
            int mode = modeMask;
            RowItem row = buildRowItem(context, packageManager, fallbackIcon, packageName);
            // Splits the stored mask into flags; for example mask 5 sets blockAod and blockUnlock
            // and leaves blockLock false.
            row.blockAod = (mode & 1) != 0;
            row.blockLock = (mode & 2) != 0;
            row.blockUnlock = (mode & 4) != 0;
            row.exceptionRules = toEditableExceptionRules(exceptionRules.get(packageName));
            applySeenInfo(row, seen.get(packageName));
            rows.add(row);
        }
        // Labels are compared lowercased with the root locale so case does not split the order;
        // equal labels fall back to package name for a fixed order.
        rows.sort((left, right) -> {
            String leftLabel = left.label.toLowerCase(Locale.ROOT);
            String rightLabel = right.label.toLowerCase(Locale.ROOT);
            int byLabel = leftLabel.compareTo(rightLabel);
            if (byLabel != 0) {
                return byLabel;
            }
            return left.packageName.compareTo(right.packageName);
        });
        outRows.addAll(rows);

        // Seen apps without a stored rule are appended after the configured ones.
        Set<String> existingPackages = new HashSet<>();
        // Seeds the set with configured packages so a seen app that already has a rule is not
        // listed twice.
        for (RowItem row : rows) {
            existingPackages.add(row.packageName);
        }
        // Seen-only rows keep the order AppIconRules.sortSeenOldestFirst returns and start with
        // all flags false, though any stored exception rules for the package are still loaded.
        for (AppIconRules.SeenApp app : AppIconRules.sortSeenOldestFirst(seen)) {
            if (app == null) {
                continue;
            }
            if (!AppIconRules.isValidPackageName(app.packageName)) {
                continue;
            }
            if (existingPackages.contains(app.packageName)) {
                continue;
            }
            RowItem row = buildRowItem(context, packageManager, fallbackIcon, app.packageName);
            row.exceptionRules = toEditableExceptionRules(exceptionRules.get(app.packageName));
            applySeenInfo(row, app);
            outRows.add(row);
            // Added as well, so a package appearing twice in the seen order yields one row.
            existingPackages.add(app.packageName);
        }
    }

    /**
     * Copies last-seen time and offset; without seen data the row keeps 0 and shows no last-seen
     * line.
     */
    private static void applySeenInfo(@Nullable RowItem row, @Nullable AppIconRules.SeenApp seen) {
        if (row == null || seen == null) {
            return;
        }
        row.lastSeenMs = seen.lastSeenMs;
        row.lastSeenTimezoneOffsetMinutes = seen.lastSeenTimezoneOffsetMinutes;
    }

    @NonNull
    private static RowItem buildRowItem(
            @NonNull Context context,
            @NonNull PackageManager packageManager,
            @Nullable Drawable fallbackIcon,
            @NonNull String packageName
    ) {
        // Defaults hold if the package cannot be found: the package name as label and the fallback
        // icon, which may be null.
        String label = packageName;
        Drawable icon = fallbackIcon;
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
            );
            CharSequence loaded = packageManager.getApplicationLabel(info);
            if (loaded != null && loaded.length() > 0) {
                label = loaded.toString();
            }
            // If this lookup throws, a label already loaded is kept and the icon stays the
            // fallback.
            icon = packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A blank label, whether from the package or a blank package name, is replaced by the
        // unknown-package string.
        if (label == null || label.trim().isEmpty()) {
            label = context.getString(R.string.hidden_apps_package_unknown);
        }
        return new RowItem(packageName, label, icon);
    }

    /**
     * Opens the edit dialog for one row; with no fragment or row nothing happens. requireContext
     * throws if the fragment is not attached.
     */
    static void showModePopup(
            @Nullable Fragment fragment,
            @Nullable RowItem row,
            @Nullable RowChangedListener onChanged
    ) {
        if (fragment == null || row == null) {
            return;
        }
        Context context = fragment.requireContext();
        View content = LayoutInflater.from(context).inflate(R.layout.dialog_hidden_app_config, null, false);
        TextView title = content.findViewById(R.id.hidden_app_config_title);
        title.setText(row.label);
        View defaultAodCell = content.findViewById(R.id.hidden_app_default_aod_cell);
        View defaultLockCell = content.findViewById(R.id.hidden_app_default_lock_cell);
        View defaultUnlockCell = content.findViewById(R.id.hidden_app_default_unlock_cell);
        ImageView defaultAodIcon = content.findViewById(R.id.hidden_app_default_aod_icon);
        ImageView defaultLockIcon = content.findViewById(R.id.hidden_app_default_lock_icon);
        ImageView defaultUnlockIcon = content.findViewById(R.id.hidden_app_default_unlock_icon);
        TextView defaultAodCross = content.findViewById(R.id.hidden_app_default_aod_cross);
        TextView defaultLockCross = content.findViewById(R.id.hidden_app_default_lock_cross);
        TextView defaultUnlockCross = content.findViewById(R.id.hidden_app_default_unlock_cross);
        RecyclerView exceptionsList = content.findViewById(R.id.hidden_app_exceptions_list);
        View addExceptionButton = content.findViewById(R.id.hidden_app_add_exception);

        // selected is shared by the three mode toggles and the OK button; initial is a separate
        // snapshot for restoring on cancel.
        boolean[] selected = new boolean[]{row.blockAod, row.blockLock, row.blockUnlock};
        boolean[] initial = selected.clone();
        bindModeIconTriple(
                defaultAodIcon,
                defaultAodCross,
                defaultLockIcon,
                defaultLockCross,
                defaultUnlockIcon,
                defaultUnlockCross,
                row.icon,
                selected[MODE_INDEX_AOD],
                selected[MODE_INDEX_LOCK],
                selected[MODE_INDEX_UNLOCK]
        );
        // Each default-mode cell writes into the row and notifies the listener on every tap,
        // before OK is pressed.
        bindPopupDefaultModeToggle(defaultAodCell, defaultAodIcon, defaultAodCross, row.icon, selected, MODE_INDEX_AOD, row, onChanged);
        bindPopupDefaultModeToggle(defaultLockCell, defaultLockIcon, defaultLockCross, row.icon, selected, MODE_INDEX_LOCK, row, onChanged);
        bindPopupDefaultModeToggle(defaultUnlockCell, defaultUnlockIcon, defaultUnlockCross, row.icon, selected, MODE_INDEX_UNLOCK, row, onChanged);

        // Rules are edited on a normalized copy, so cancel discards rule changes without touching
        // row.exceptionRules.
        ArrayList<EditableExceptionRule> dialogRules = copyEditableExceptionRules(row.exceptionRules);
        ExceptionRulesAdapter rulesAdapter = new ExceptionRulesAdapter(
                context,
                row.icon,
                dialogRules,
                () -> requestExceptionsRelayout(exceptionsList)
        );
        exceptionsList.setLayoutManager(new LinearLayoutManager(context));
        exceptionsList.setAdapter(rulesAdapter);
        // No item animator, because the list is relaid out by hand after each change.
        exceptionsList.setItemAnimator(null);
        // Lets the list take focus only when no child wants it, so the regex fields can receive
        // focus.
        exceptionsList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // With nested scrolling off, the list does not take part in a nested scroll with its
        // container.
        exceptionsList.setNestedScrollingEnabled(false);
        // Only up and down drags are allowed, and swipe directions are 0, so rows cannot be swiped
        // away.
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0
        ) {
            @Override
            public boolean onMove(
                    @NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder,
                    @NonNull RecyclerView.ViewHolder target
            ) {
                // Positions are checked against the working list; a stale or out-of-range holder
                // rejects the move.
                int from = viewHolder.getAdapterPosition();
                int to = target.getAdapterPosition();
                if (from < 0 || to < 0 || from >= dialogRules.size() || to >= dialogRules.size()) {
                    return false;
                }
                // Reporting an unchanged position as moved keeps the drag going without touching
                // the list.
                if (from == to) {
                    return true;
                }
                // A remove/insert rather than a swap, so the rules keep the order that
                // notifyItemMoved shows even when one step jumps over several rows.
                dialogRules.add(to, dialogRules.remove(from));
                rulesAdapter.notifyItemMoved(from, to);
                requestExceptionsRelayout(exceptionsList);
                return true;
            }

            @Override
            public void clearView(
                    @NonNull RecyclerView recyclerView,
                    @NonNull RecyclerView.ViewHolder viewHolder
            ) {
                // The base call resets the dragged view before the full refresh rebinds every row.
                super.clearView(recyclerView, viewHolder);
                // Renumbers the "Exception N" titles once the drag has ended.
                rulesAdapter.notifyDataSetChanged();
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // No swipe handling.
            }
        });
        helper.attachToRecyclerView(exceptionsList);
        rulesAdapter.setItemTouchHelper(helper);
        // A blank rule is appended; its index is taken before the refresh, so with two rules
        // inserted is 2. Scrolling is posted so it runs after the list has laid out the new row.
        addExceptionButton.setOnClickListener(v -> {
            dialogRules.add(new EditableExceptionRule());
            int inserted = dialogRules.size() - 1;
            rulesAdapter.notifyDataSetChanged();
            requestExceptionsRelayout(exceptionsList);
            exceptionsList.post(() -> exceptionsList.scrollToPosition(inserted));
        });

        // Runs for both the Cancel button and an outside tap or back press; it only writes and
        // notifies when live toggles changed the row's flags.
        Runnable restoreOnCancel = () -> {
            if (row.blockAod == initial[MODE_INDEX_AOD]
                    && row.blockLock == initial[MODE_INDEX_LOCK]
                    && row.blockUnlock == initial[MODE_INDEX_UNLOCK]) {
                return;
            }
            row.blockAod = initial[MODE_INDEX_AOD];
            row.blockLock = initial[MODE_INDEX_LOCK];
            row.blockUnlock = initial[MODE_INDEX_UNLOCK];
            notifyRowChanged(onChanged, row);
        };

        // OK copies the toggled flags and a fresh normalized copy of the working rules into the
        // row, then notifies once.
        AlertDialog dialog = new MaterialAlertDialogBuilder(context)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, (d, which) -> restoreOnCancel.run())
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    row.blockAod = selected[MODE_INDEX_AOD];
                    row.blockLock = selected[MODE_INDEX_LOCK];
                    row.blockUnlock = selected[MODE_INDEX_UNLOCK];
                    row.exceptionRules = copyEditableExceptionRules(dialogRules);
                    notifyRowChanged(onChanged, row);
                })
                .show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(d -> restoreOnCancel.run());
        if (dialog.getWindow() != null) {
            // Clearing the alt-focusable flag lets the dialog's text fields use the soft keyboard;
            // the keyboard starts hidden and the window resizes around it once shown.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Full width, height wrapping content; this is set after show so it applies to the
            // created window.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );
        }
        compactDialogButtons(dialog, context);
        // One more posted relayout once the dialog is shown, so the list is measured with its
        // initial rules.
        requestExceptionsRelayout(exceptionsList);
    }

    /**
     * Reads both stored maps, updates only this row's package in each, and saves them, so other
     * packages' entries are kept.
     */
    static void persistRowState(
            @Nullable Context context,
            @Nullable SharedPreferences prefs,
            @Nullable RowItem row
    ) {
        if (context == null || prefs == null || row == null) {
            return;
        }
        Map<String, Integer> stored = AppIconRules.loadBlockedModes(prefs);
        Map<String, ArrayList<AppIconRules.ExceptionRule>> storedRules = AppIconRules.loadExceptionRules(prefs);
        AppIconRules.setModeBlocked(stored, row.packageName, row.blockAod, row.blockLock, row.blockUnlock);
        // Rules are converted for storage here, which drops blank regexes and packs the flags back
        // into masks.
        AppIconRules.setExceptionRules(storedRules, row.packageName, toPersistedExceptionRules(row.exceptionRules));
        AppIconRules.saveBlockedModes(prefs, stored);
        AppIconRules.saveExceptionRules(prefs, storedRules);
        // Called after both saves, so it runs on the newly written preferences.
        SbtSettings.ensureReadable(context);
    }

    // Mode mask bits: 1 = AOD, 2 = lock screen, 4 = unlocked.
    static boolean toggleRowMode(@Nullable RowItem row, int modeMask) {
        // Returns whether a flag changed; a null row or a mask other than 1, 2 or 4, such as 3,
        // changes nothing and returns false.
        if (row == null) {
            return false;
        }
        if (modeMask == 1) {
            row.blockAod = !row.blockAod;
            return true;
        }
        if (modeMask == 2) {
            row.blockLock = !row.blockLock;
            return true;
        }
        if (modeMask == 4) {
            row.blockUnlock = !row.blockUnlock;
            return true;
        }
        return false;
    }

    /**
     * Shows the pressed state for 120 ms, then jumps the background to its final state so it ends
     * without a release transition.
     */
    static void flashRowTapFeedback(@Nullable View root) {
        if (root == null) {
            return;
        }
        root.setPressed(true);
        root.postDelayed(() -> {
            root.setPressed(false);
            root.jumpDrawablesToCurrentState();
        }, 120L);
    }

    private static void notifyRowChanged(@Nullable RowChangedListener onChanged, @Nullable RowItem row) {
        if (onChanged == null || row == null) {
            return;
        }
        onChanged.onChanged(row);
    }

    /**
     * Wires one mode cell in the popup: each tap flips the shared selected entry, redraws that
     * icon, copies the value into the row and notifies. Out-of-range indexes or a missing cell
     * leave it unwired.
     */
    private static void bindPopupDefaultModeToggle(
            @Nullable View cell,
            @NonNull ImageView icon,
            @NonNull TextView cross,
            @Nullable Drawable drawable,
            @NonNull boolean[] selected,
            int modeIndex,
            @NonNull RowItem row,
            @Nullable RowChangedListener onChanged
    ) {
        if (selected == null || modeIndex < 0 || modeIndex >= selected.length) {
            return;
        }
        if (cell == null) {
            return;
        }
        cell.setOnClickListener(v -> {
            selected[modeIndex] = !selected[modeIndex];
            bindModeIcon(icon, cross, drawable, selected[modeIndex]);
            applyModeIndexToRow(row, modeIndex, selected[modeIndex]);
            notifyRowChanged(onChanged, row);
        });
    }

    /**
     * Uses index positions 0 to 2, not bit masks; any other index changes nothing.
     */
    private static void applyModeIndexToRow(@Nullable RowItem row, int modeIndex, boolean blocked) {
        if (row == null) {
            return;
        }
        if (modeIndex == MODE_INDEX_AOD) {
            row.blockAod = blocked;
            return;
        }
        if (modeIndex == MODE_INDEX_LOCK) {
            row.blockLock = blocked;
            return;
        }
        if (modeIndex == MODE_INDEX_UNLOCK) {
            row.blockUnlock = blocked;
        }
    }

    /**
     * Draws the same icon in all three mode cells with each cell's own blocked state.
     */
    private static void bindModeIconTriple(
            @NonNull ImageView aodIcon,
            @NonNull TextView aodCross,
            @NonNull ImageView lockIcon,
            @NonNull TextView lockCross,
            @NonNull ImageView unlockIcon,
            @NonNull TextView unlockCross,
            @Nullable Drawable icon,
            boolean blockAod,
            boolean blockLock,
            boolean blockUnlock
    ) {
        bindModeIcon(aodIcon, aodCross, icon, blockAod);
        bindModeIcon(lockIcon, lockCross, icon, blockLock);
        bindModeIcon(unlockIcon, unlockCross, icon, blockUnlock);
    }

    private static void bindModeIcon(
            @NonNull ImageView icon,
            @NonNull TextView cross,
            @Nullable Drawable drawable,
            boolean blocked
    ) {
        if (icon == null || cross == null) {
            return;
        }
        // Each ImageView gets its own mutated copy of the drawable from its constant state, since
        // one Drawable instance holds a single callback view; drawables without a constant state
        // are set as is.
        if (drawable != null && drawable.getConstantState() != null) {
            Drawable copy = drawable.getConstantState().newDrawable().mutate();
            icon.setImageDrawable(copy);
        } else {
            icon.setImageDrawable(drawable);
        }
        // Blocked modes show the icon at a quarter opacity with the cross overlay visible;
        // unblocked ones show it fully opaque with the cross gone.
        icon.setAlpha(blocked ? 0.25f : 1.0f);
        cross.setVisibility(blocked ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted so it runs after pending adapter changes; it requests layout on the list, its parent
     * and its grandparent so the enclosing views re-measure after rules are added, removed or
     * moved.
     */
    private static void requestExceptionsRelayout(@Nullable RecyclerView exceptionsList) {
        if (exceptionsList == null) {
            return;
        }
        exceptionsList.post(() -> {
            exceptionsList.requestLayout();
            ViewParent parent = exceptionsList.getParent();
            if (parent instanceof View) {
                ((View) parent).requestLayout();
                ViewParent parent2 = parent.getParent();
                if (parent2 instanceof View) {
                    ((View) parent2).requestLayout();
                }
            }
        });
    }

    /**
     * Converts stored rules for editing: null entries and rules whose regex trims to empty are
     * dropped, and mask bits 1, 2 and 4 become the three flags.
     */
    @NonNull
    private static ArrayList<EditableExceptionRule> toEditableExceptionRules(
            @Nullable List<AppIconRules.ExceptionRule> source
    ) {
        ArrayList<EditableExceptionRule> out = new ArrayList<>();
        if (source == null) {
            return out;
        }
        for (AppIconRules.ExceptionRule rule : source) {
            if (rule == null) {
                continue;
            }
            EditableExceptionRule editable = new EditableExceptionRule();
            editable.regex = normalizeRegex(rule.regex);
            editable.blockAod = (rule.modeMask & 1) != 0;
            editable.blockLock = (rule.modeMask & 2) != 0;
            editable.blockUnlock = (rule.modeMask & 4) != 0;
            if (editable.regex == null) {
                continue;
            }
            out.add(editable);
        }
        return out;
    }

    /**
     * Copies kept rules into new objects so the dialog and the row never share rule instances;
     * unlike storage conversion, blank regexes stay, normalized to null.
     */
    @NonNull
    private static ArrayList<EditableExceptionRule> copyEditableExceptionRules(
            @Nullable List<EditableExceptionRule> source
    ) {
        ArrayList<EditableExceptionRule> out = new ArrayList<>();
        if (source == null) {
            return out;
        }
        for (EditableExceptionRule rule : source) {
            if (rule == null) {
                continue;
            }
            EditableExceptionRule copy = new EditableExceptionRule();
            copy.regex = normalizeRegex(rule.regex);
            copy.blockAod = rule.blockAod;
            copy.blockLock = rule.blockLock;
            copy.blockUnlock = rule.blockUnlock;
            out.add(copy);
        }
        return out;
    }

    /**
     * Packs flags into a mask, for example blockAod and blockUnlock give 1 | 4 = 5; rules with a
     * blank or null regex are left out.
     */
    @NonNull
    private static ArrayList<AppIconRules.ExceptionRule> toPersistedExceptionRules(
            @Nullable List<EditableExceptionRule> source
    ) {
        ArrayList<AppIconRules.ExceptionRule> out = new ArrayList<>();
        if (source == null) {
            return out;
        }
        for (EditableExceptionRule rule : source) {
            if (rule == null) {
                continue;
            }
            String regex = normalizeRegex(rule.regex);
            if (regex == null) {
                continue;
            }
            int mask = 0;
            if (rule.blockAod) {
                mask |= 1;
            }
            if (rule.blockLock) {
                mask |= 2;
            }
            if (rule.blockUnlock) {
                mask |= 4;
            }
            out.add(new AppIconRules.ExceptionRule(regex, mask));
        }
        return out;
    }

    /**
     * Returns the trimmed text, or null for null or whitespace-only input; for example "  ab "
     * becomes "ab".
     */
    @Nullable
    private static String normalizeRegex(@Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return trimmed;
    }

    /**
     * Formats the time in the zone recorded with it, adding an offset suffix only when that offset
     * differs from the current one. Example: offset 120 while the device is at 0 gives a time in
     * GMT+02:00 followed by "+02".
     */
    @Nullable
    private static String formatLastSeen(@Nullable Context context, @Nullable RowItem row) {
        if (context == null || row == null || row.lastSeenMs <= 0L) {
            return null;
        }
        int offsetMinutes = row.lastSeenTimezoneOffsetMinutes;
        // A new format per call, with the root locale for fixed Western digits and pattern output.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(timeZoneForOffset(offsetMinutes));
        String formatted = format.format(new Date(row.lastSeenMs));
        if (offsetMinutes != AppIconRules.currentTimezoneOffsetMinutes()) {
            formatted = formatted + formatOffsetSuffix(offsetMinutes);
        }
        return context.getString(R.string.hidden_apps_last_seen, formatted);
    }

    @NonNull
    private static TimeZone timeZoneForOffset(int offsetMinutes) {
        int absMinutes = Math.abs(offsetMinutes);
        int hours = absMinutes / 60;
        int minutes = absMinutes % 60;
        String sign = offsetMinutes < 0 ? "-" : "+";
        return TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d", sign, hours, minutes));
    }

    @NonNull
    private static String formatOffsetSuffix(int offsetMinutes) {
        int absMinutes = Math.abs(offsetMinutes);
        int hours = absMinutes / 60;
        int minutes = absMinutes % 60;
        String sign = offsetMinutes >= 0 ? "+" : "-";
        if (minutes == 0) {
            return String.format(Locale.ROOT, "%s%02d", sign, hours);
        }
        return String.format(Locale.ROOT, "%s%02d:%02d", sign, hours, minutes);
    }

    /**
     * Posted so focus and the keyboard request run after the current touch or focus event has been
     * handled.
     */
    private static void showKeyboard(@Nullable EditText regexField) {
        if (regexField == null) {
            return;
        }
        regexField.post(() -> {
            regexField.requestFocus();
            InputMethodManager imm = (InputMethodManager) regexField.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            // Falls back to a forced show only when the implicit request reports that the keyboard
            // was not shown.
            regexField.requestFocusFromTouch();
            boolean shown = imm.showSoftInput(regexField, InputMethodManager.SHOW_IMPLICIT);
            if (!shown) {
                imm.showSoftInput(regexField, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Shrinks the dialog's button area to 2 dp of vertical padding and tints both buttons; for
     * example a density of 2.75 gives round(5.5) = 6 pixels.
     */
    private static void compactDialogButtons(@Nullable AlertDialog dialog, @Nullable Context context) {
        if (dialog == null || context == null) {
            return;
        }
        int verticalPadding = Math.round(context.getResources().getDisplayMetrics().density * 2.0f);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        int accent = ContextCompat.getColor(context, R.color.sbt_accent_dark);
        if (positive != null) {
            // Both minimum heights are zeroed so the reduced padding, not a minimum size, sets the
            // button height.
            positive.setMinHeight(0);
            positive.setMinimumHeight(0);
            positive.setPadding(
                    positive.getPaddingLeft(),
                    verticalPadding,
                    positive.getPaddingRight(),
                    verticalPadding
            );
            positive.setTextColor(accent);
        }
        if (negative != null) {
            negative.setMinHeight(0);
            negative.setMinimumHeight(0);
            negative.setPadding(negative.getPaddingLeft(), verticalPadding, negative.getPaddingRight(), verticalPadding);
            negative.setTextColor(accent);
        }
        // Without a positive button the row padding is not changed, even if the negative button
        // was styled.
        if (positive == null) {
            return;
        }
        ViewParent parent = positive.getParent();
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        // The positive button's parent is taken as the button row, and its own parent as the
        // container; both get the same vertical padding.
        ViewGroup row = (ViewGroup) parent;
        row.setPadding(row.getPaddingLeft(), verticalPadding, row.getPaddingRight(), verticalPadding);
        ViewParent parent2 = row.getParent();
        if (parent2 instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) parent2;
            container.setPadding(
                    container.getPaddingLeft(),
                    verticalPadding,
                    container.getPaddingRight(),
                    verticalPadding
            );
        }
    }

    /**
     * Leaves only afterTextChanged abstract, so subclasses such as the regex watcher implement
     * just that callback.
     */
    static abstract class SimpleTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Intentionally unused.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Intentionally unused.
        }
    }
}
