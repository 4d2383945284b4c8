package se.alvolix.statusbartweak.shell.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * The "copy from" dropdown of the layout pages: picking another mode copies one section's
 * settings (position, middle side, offset, counts, sizes) from that mode into this one, saves
 * them and runs the caller's callback so the page shows the copied values.
 */
final class LayoutSectionCopySupport {
    enum Mode { UNLOCKED, LOCKSCREEN, AOD }

    enum Section { CLOCK, STATUS, NOTIFICATIONS_ICONS }

    /**
     * Icon containers per section: one position, side and offset key for each.
     */
    private static final int SLOTS = 3;

    private LayoutSectionCopySupport() {
    }

    /**
     * Puts the dropdown right after the anchor checkbox, in the anchor's row. lockedCards tells
     * that the locked scenes show notification cards, so their notification icon settings are
     * not in use and are not offered.
     */
    static void addDropdown(Context context, SharedPreferences prefs, CheckBox anchor, Mode mode,
            Section section, boolean lockedCards, Runnable onCopied) {
        // Without a ViewGroup parent there is no row to join, so nothing is added.
        if (anchor == null || !(anchor.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup row = (ViewGroup) anchor.getParent();
        // Source and target profiles come from the same method, so their keys line up by index.
        View dropdown = dropdown(context, sources(mode, section, lockedCards),
                source -> copy(prefs, profile(source, section), profile(mode, section)), onCopied);
        // The dropdown is null when no mode is offered, for example for notification icons on the
        // unlocked page when the locked scenes show cards.
        if (dropdown != null) {
            row.addView(dropdown, row.indexOfChild(anchor) + 1);
        }
    }

    /**
     * Puts the dropdown into the container at insertIndex (limited to the child count).
     */
    static void addDropdownRow(Context context, SharedPreferences prefs, LinearLayout container,
            Mode mode, Section section, boolean lockedCards, int insertIndex, Runnable onCopied) {
        View dropdown = dropdown(context, sources(mode, section, lockedCards),
                source -> copy(prefs, profile(source, section), profile(mode, section)), onCopied);
        if (container != null && dropdown != null) {
            // For example, with 5 children an index of 9 becomes 5, which appends, and -1 becomes
            // 0.
            container.addView(dropdown, Math.max(0, Math.min(insertIndex, container.getChildCount())));
        }
    }

    /**
     * Copies the notification cards settings between the lockscreen and the always-on display.
     */
    static void addCardsDropdown(Context context, SharedPreferences prefs, LinearLayout container,
            Mode mode, Runnable onCopied) {
        List<Mode> sources = new ArrayList<>();
        // The unlocked page gets an empty source list and so no dropdown. Lockscreen and always-on
        // display copy from each other.
        if (mode != Mode.UNLOCKED) {
            sources.add(mode == Mode.AOD ? Mode.LOCKSCREEN : Mode.AOD);
        }
        View dropdown = dropdown(context, sources,
                source -> copy(prefs, cardsProfile(source), cardsProfile(mode)), onCopied);
        if (container != null && dropdown != null) {
            container.addView(dropdown);
        }
    }

    private interface SourceCopy {
        void copyFrom(Mode source);
    }

    private static List<Mode> sources(Mode mode, Section section, boolean lockedCards) {
        List<Mode> sources = new ArrayList<>();
        for (Mode candidate : Mode.values()) {
            // The always-on display has no clock card, so it has no clock settings to copy.
            boolean unused = (section == Section.CLOCK && candidate == Mode.AOD)
                    || (section == Section.NOTIFICATIONS_ICONS && lockedCards && candidate != Mode.UNLOCKED);
            if (candidate != mode && !unused) {
                sources.add(candidate);
            }
        }
        return sources;
    }

    /**
     * A spinner whose first entry is the "copy from" prompt; null when there is nothing to copy.
     */
    private static View dropdown(Context context, List<Mode> sources,
            SourceCopy copy, Runnable onCopied) {
        if (sources.isEmpty()) {
            return null;
        }
        List<String> labels = new ArrayList<>();
        labels.add(context.getString(R.string.layout_copy_from));
        for (Mode source : sources) {
            labels.add(context.getString(label(source)));
        }
        Spinner spinner = new Spinner(context);
        // A restored non-zero selection would fire onItemSelected and copy without a pick.
        spinner.setSaveEnabled(false);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Entry 0 is the prompt; the spinner falls back to it after every copy.
                if (position <= 0) {
                    return;
                }
                // position - 1 skips the prompt: entry 1 is sources.get(0).
                copy.copyFrom(sources.get(position - 1));
                SbtSettings.ensureReadable(context);
                // Selecting entry 0 fires the listener again with position 0, which returns at
                // once.
                spinner.setSelection(0);
                if (onCopied != null) {
                    onCopied.run();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    private static int label(Mode mode) {
        // Any mode other than lockscreen and always-on display is labelled unlocked.
        if (mode == Mode.LOCKSCREEN) {
            return R.string.section_lockscreen;
        }
        return mode == Mode.AOD ? R.string.section_aod : R.string.section_unlocked;
    }

    /**
     * Writes each source value, or the source's default when it has none, under the target key.
     * A slot without a default and without a value is removed, so it inherits from the slot
     * before it as the settings reader does.
     */
    private static void copy(SharedPreferences prefs, Profile from, Profile to) {
        // The snapshot is read before editing, and all writes go out in one apply.
        Map<String, ?> all = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        // Both profiles must have the same length and order, because the loop is driven by the
        // source's keys.
        for (int i = 0; i < from.keys.size(); i++) {
            // A stored value wins over the default. The source's default is written, not the
            // target's: copying cards from the always-on display with no stored height gives
            // cards_lock_icon_height_steps 65, not 59.
            Object value = all.containsKey(from.keys.get(i)) ? all.get(from.keys.get(i)) : from.defaults.get(i);
            String target = to.keys.get(i);
            if (value instanceof Integer) {
                editor.putInt(target, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(target, (Boolean) value);
            } else if (value instanceof String) {
                editor.putString(target, (String) value);
            } else {
                // A stored value of any type other than Integer, Boolean or String also removes
                // the target key.
                editor.remove(target);
            }
        }
        editor.apply();
    }

    /**
     * Keys and defaults are parallel lists; entry i of each belongs together.
     */
    private static final class Profile {
        final List<String> keys = new ArrayList<>();
        final List<Object> defaults = new ArrayList<>();

        Profile add(String key, Object defaultValue) {
            keys.add(key);
            defaults.add(defaultValue);
            return this;
        }
    }

    private static Profile profile(Mode mode, Section section) {
        if (section == Section.CLOCK) {
            // The unlocked clock keeps its older unprefixed keys.
            boolean unlocked = mode == Mode.UNLOCKED;
            // For example, "clock_position" unlocked and "layout_lock_clock_position" on the
            // lockscreen.
            String prefix = unlocked ? "clock_" : "layout_lock_clock_";
            return new Profile()
                    .add(prefix + "position", "middle")
                    .add(prefix + "middle_auto_nearest_side", true)
                    .add(unlocked ? "clock_middle_cutout_side" : prefix + "middle_side", "left")
                    .add(prefix + "vertical_offset_px", 0)
                    .add(prefix + "text_size_steps", 44);
        }
        boolean status = section == Section.STATUS;
        // Examples: "layout_notif" unlocked, "layout_lock_notifications" on the lockscreen.
        String prefix = mode == Mode.UNLOCKED ? (status ? "layout_status" : "layout_notif")
                : (mode == Mode.LOCKSCREEN ? "layout_lock_" : "layout_aod_")
                        + (status ? "status" : "notifications");
        // Count keys are, for example, "layout_notif_unlocked_count" unlocked and
        // "layout_aod_status_count" on the always-on display. Icon height defaults to 38 for
        // status and 46 for notifications.
        Profile profile = new Profile()
                .add(prefix + (mode == Mode.UNLOCKED ? "_unlocked_count" : "_count"), 1)
                .add(prefix + "_icon_height_steps", status ? 38 : 46);
        for (int slot = 0; slot < SLOTS; slot++) {
            // Only the first slot has a default; later slots inherit from the one before.
            boolean first = slot == 0;
            // The slot key names come from SbtSettings.indexedKey. The first slot's position
            // defaults to right for status and left for notifications.
            profile.add(SbtSettings.indexedKey(prefix + "_position", slot), first ? (status ? "right" : "left") : null)
                    .add(SbtSettings.indexedKey(prefix + "_middle_side", slot), first ? "left" : null)
                    .add(SbtSettings.indexedKey(prefix + "_vertical_offset_px", slot), first ? 0 : null);
        }
        return profile;
    }

    private static Profile cardsProfile(Mode mode) {
        boolean aod = mode == Mode.AOD;
        String prefix = aod ? "cards_aod_" : "cards_lock_";
        Profile profile = new Profile();
        // Names and defaults are parallel lists, so keep them the same length and order.
        List<String> names = Arrays.asList("max_rows", "max_icons_per_row", "even_distribution",
                "limit_to_width", "icon_height_steps");
        List<Object> defaults = Arrays.asList(1, 5, true, true, aod ? 65 : 59);
        for (int i = 0; i < names.size(); i++) {
            profile.add(prefix + names.get(i), defaults.get(i));
        }
        return profile;
    }
}
