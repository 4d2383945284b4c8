/*
 * Each control on this page loads its value from the app's shared preferences when the view is
 * created, writes back on every change and then calls SbtSettings.ensureReadable. Each of the
 * three pattern cards registers a preview renderer in previews. refreshPreviews runs all of them
 * and re-posts itself on the main-thread handler: every second while any pattern shows seconds,
 * otherwise on the next minute boundary. onResume starts that cycle and onPause cancels it. The
 * stored patterns dialog reads and writes only the status bar clock field, which the first card
 * returns.
 */
package se.alvolix.statusbartweak.shell.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import se.alvolix.statusbartweak.R;
import se.alvolix.statusbartweak.runtime.features.clock.ClockPatternPreviewRenderer;
import se.alvolix.statusbartweak.shell.settings.SbtDefaults;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/**
 * Clock settings: the custom status bar clock format and the drawer clock and date formats, each
 * with a live preview, the format help, a font family picker, the clock outline and a store of
 * saved patterns.
 */
public class ClockFragment extends Fragment {
    /**
     * Text size in sp for every preview. It is set once per card together with white text, and the
     * renderer reads the colour back from the view.
     */
    private static final float PREVIEW_TEXT_SP = 16f;
    /**
     * Re-render interval while any pattern shows seconds.
     */
    private static final long SECOND_MS = 1000L;
    /**
     * Minute length, used both as the fallback interval and to align the next tick to a minute
     * boundary.
     */
    private static final long MINUTE_MS = 60_000L;

    /**
     * Bound to the main looper, so ticks run on the UI thread where the preview views may be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each entry re-renders one preview and reports whether its pattern shows seconds.
     */
    private final ArrayList<BooleanSupplier> previews = new ArrayList<>();
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel whichever tick is queued.
     */
    private final Runnable tick = this::refreshPreviews;
    /**
     * Assigned in onCreateView before any binding runs. Every listener on this page reads and
     * writes this file.
     */
    private SharedPreferences prefs;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_clock, container, false);
        prefs = requireContext().getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE);
        // onCreateView can run again on the same fragment instance. Clearing stops suppliers tied
        // to the views of an earlier creation from being rendered as well.
        previews.clear();

        // Only this card's field is kept: the stored patterns dialog restores into it and stores
        // from it.
        EditText statusbarInput = bindPatternCard(root, R.id.clock_custom_format_enabled,
                R.id.clock_custom_format_container, R.id.clock_custom_format_input,
                R.id.clock_custom_format_preview, SbtSettings.KEY_CLOCK_CUSTOM_FORMAT_ENABLED,
                SbtDefaults.CLOCK_CUSTOM_FORMAT_ENABLED_DEFAULT, SbtSettings.KEY_CLOCK_CUSTOM_FORMAT,
                SbtDefaults.CLOCK_CUSTOM_FORMAT_DEFAULT);
        bindPatternCard(root, R.id.drawer_clock_custom_format_enabled,
                R.id.drawer_clock_custom_format_container, R.id.drawer_clock_custom_format_input,
                R.id.drawer_clock_custom_format_preview, SbtSettings.KEY_DRAWER_CLOCK_CUSTOM_FORMAT_ENABLED,
                SbtDefaults.DRAWER_CLOCK_CUSTOM_FORMAT_ENABLED_DEFAULT, SbtSettings.KEY_DRAWER_CLOCK_CUSTOM_FORMAT,
                SbtDefaults.DRAWER_CLOCK_CUSTOM_FORMAT_DEFAULT);
        bindPatternCard(root, R.id.drawer_date_custom_format_enabled,
                R.id.drawer_date_custom_format_container, R.id.drawer_date_custom_format_input,
                R.id.drawer_date_custom_format_preview, SbtSettings.KEY_DRAWER_DATE_CUSTOM_FORMAT_ENABLED,
                SbtDefaults.DRAWER_DATE_CUSTOM_FORMAT_ENABLED_DEFAULT, SbtSettings.KEY_DRAWER_DATE_CUSTOM_FORMAT,
                SbtDefaults.DRAWER_DATE_CUSTOM_FORMAT_DEFAULT);

        TextView helpToggle = root.findViewById(R.id.clock_custom_format_help_toggle);
        View help = root.findViewById(R.id.clock_custom_format_help_container);
        // Each click flips the help between shown and gone and swaps the toggle's label to match.
        helpToggle.setOnClickListener(view -> {
            boolean show = help.getVisibility() != View.VISIBLE;
            help.setVisibility(show ? View.VISIBLE : View.GONE);
            helpToggle.setText(show ? R.string.clock_custom_format_help_hide : R.string.clock_custom_format_help_show);
        });

        bindOutline(root);
        root.findViewById(R.id.clock_font_picker_button).setOnClickListener(view -> showFontPicker());
        root.findViewById(R.id.clock_restore_stored_patterns_button)
                .setOnClickListener(view -> showStoredPatterns(statusbarInput));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders every preview right away. When the fragment counts as resumed, it also queues
        // the next tick.
        refreshPreviews();
    }

    @Override
    public void onPause() {
        // Drops the queued tick so previews stop updating while the page is not in front. The next
        // onResume starts the cycle again.
        handler.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * Binds one format card: the switch enables the card's controls, every edit is stored as typed
     * and re-renders the preview. Returns the pattern field.
     */
    private EditText bindPatternCard(View root, int enabledId, int containerId, int inputId, int previewId,
            String enabledKey, boolean enabledDefault, String formatKey, String formatDefault) {
        // The switch is bound first, so the card's controls start enabled or dimmed according to
        // the stored flag.
        bindSwitch(root.findViewById(enabledId), enabledKey, enabledDefault, root.findViewById(containerId));
        EditText input = root.findViewById(inputId);
        ClockPatternPreviewView preview = root.findViewById(previewId);
        preview.setPreviewTextAppearance(Color.WHITE, PREVIEW_TEXT_SP);
        // With saving off, the view's own state restore cannot overwrite the pattern loaded from
        // preferences. That restore would also fire the watcher and store the old text.
        input.setSaveEnabled(false);
        // The text is set before the watcher is attached, so loading the stored pattern neither
        // writes it back nor triggers a refresh.
        input.setText(prefs.getString(formatKey, formatDefault));
        // The supplier reads the field's current text each time it runs, so a tick always renders
        // the latest edit.
        previews.add(() -> {
            // The renderer shows "Syntax error" for a row it cannot parse; the pattern is still
            // stored, as the runtime shows the same text.
            ClockPatternPreviewRenderer.Result result = ClockPatternPreviewRenderer.render(
                    requireContext(), input.getText().toString(), preview.getPreviewTextColor());
            preview.setPreview(result);
            preview.setContentDescription(result.contentDescription());
            return result.containsSeconds();
        });
        // Every keystroke stores the text exactly as typed, untrimmed; an emptied field stores an
        // empty string.
        input.addTextChangedListener(afterTextChanged(text -> {
            prefs.edit().putString(formatKey, text).apply();
            SbtSettings.ensureReadable(requireContext());
            // Besides re-rendering, this restarts the tick schedule, because seconds may have
            // appeared in or gone from the pattern.
            refreshPreviews();
        }));
        return input;
    }

    /**
     * Re-renders every preview, then again in a second when a pattern shows seconds, else at the
     * next minute.
     */
    private void refreshPreviews() {
        // Cancelling first keeps at most one tick queued, whether this was called by the tick
        // itself, by an edit or by onResume.
        handler.removeCallbacks(tick);
        // Without a context, such as after the fragment is detached, the suppliers' requireContext
        // would throw, so nothing is rendered or scheduled.
        if (getContext() == null) {
            return;
        }
        boolean seconds = false;
        for (BooleanSupplier preview : previews) {
            // The non-short-circuit OR runs every supplier, so all previews are re-rendered even
            // after one has already reported seconds.
            seconds |= preview.getAsBoolean();
        }
        if (isResumed()) {
            // For example, when currentTimeMillis % 60000 is 42300, the delay is 60000 - 42300 =
            // 17700 ms, so the next render lands on the minute.
            handler.postDelayed(tick, seconds ? SECOND_MS : MINUTE_MS - System.currentTimeMillis() % MINUTE_MS);
        }
    }

    private void bindOutline(View root) {
        bindSwitch(root.findViewById(R.id.clock_outline_enabled), SbtSettings.KEY_CLOCK_OUTLINE_ENABLED,
                SbtDefaults.CLOCK_OUTLINE_ENABLED_DEFAULT, root.findViewById(R.id.clock_outline_container));
        EditText color = root.findViewById(R.id.clock_outline_color);
        color.setSaveEnabled(false);
        // The colour is loaded before the watcher is attached, so the initial set does not write
        // back.
        color.setText(prefs.getString(SbtSettings.KEY_CLOCK_OUTLINE_COLOR, SbtDefaults.CLOCK_OUTLINE_COLOR_DEFAULT));
        color.addTextChangedListener(afterTextChanged(text -> {
            // The colour is stored trimmed, unlike the patterns, and it is not checked here.
            prefs.edit().putString(SbtSettings.KEY_CLOCK_OUTLINE_COLOR, text.trim()).apply();
            SbtSettings.ensureReadable(requireContext());
        }));

        Slider thickness = root.findViewById(R.id.clock_outline_thickness);
        TextView thicknessValue = root.findViewById(R.id.clock_outline_thickness_value);
        // The stored value is clamped into the slider's range, because a Material Slider rejects a
        // value outside from..to.
        int current = ViewTreeSupport.clamp(
                prefs.getInt(SbtSettings.KEY_CLOCK_OUTLINE_THICKNESS_DP, SbtDefaults.CLOCK_OUTLINE_THICKNESS_DP_DEFAULT),
                SbtDefaults.CLOCK_OUTLINE_THICKNESS_DP_MIN, SbtDefaults.CLOCK_OUTLINE_THICKNESS_DP_MAX);
        thickness.setValueTo(SbtDefaults.CLOCK_OUTLINE_THICKNESS_DP_MAX);
        thickness.setValueFrom(SbtDefaults.CLOCK_OUTLINE_THICKNESS_DP_MIN);
        thickness.setValue(current);
        thicknessValue.setText(getString(R.string.clock_outline_thickness_value, current));
        // The listener is added after setValue, so setting the initial value persists nothing.
        // fromUser is not checked, so any later value change is stored.
        thickness.addOnChangeListener((slider, value, fromUser) -> {
            // Slider values are floats and are rounded to whole dp, for example 2.6 becomes 3.
            int dp = Math.round(value);
            thicknessValue.setText(getString(R.string.clock_outline_thickness_value, dp));
            ViewTreeSupport.persistIntPreference(requireContext(), prefs, SbtSettings.KEY_CLOCK_OUTLINE_THICKNESS_DP, dp);
        });
    }

    /**
     * Binds a switch to its key and enables and dims the controls it governs to match.
     */
    private void bindSwitch(CompoundButton toggle, String key, boolean defaultValue, View governed) {
        // As with the text fields, the view's state restore is kept from overriding the stored
        // flag. The check state is set before the listener exists, so it is not written back.
        toggle.setSaveEnabled(false);
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        Runnable apply = () -> {
            ViewTreeSupport.setEnabledRecursive(governed, toggle.isChecked());
            // When off, the governed controls are disabled recursively and drawn at 45% opacity.
            governed.setAlpha(toggle.isChecked() ? 1f : 0.45f);
        };
        // Run once so the governed views match the switch's initial state without waiting for a
        // change.
        apply.run();
        toggle.setOnCheckedChangeListener((button, checked) -> {
            prefs.edit().putBoolean(key, checked).apply();
            SbtSettings.ensureReadable(requireContext());
            apply.run();
        });
    }

    /**
     * Lists the system's font families, each name shown in its own face; a tap copies the name
     * for use in a pattern's font tag.
     */
    private void showFontPicker() {
        Context context = requireContext();
        List<String> families = FontFamilySupport.listAvailableFamilies();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_clock_font_family,
                R.id.font_family_name, families) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // super.getView fills the name text view given to the adapter; the sample view
                // then shows the same name in that family's face.
                View view = super.getView(position, convertView, parent);
                TextView sample = view.findViewById(R.id.font_family_sample);
                sample.setText(getItem(position));
                sample.setTypeface(Typeface.create(getItem(position), Typeface.NORMAL));
                return view;
            }
        };
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.clock_font_picker_title)
                .setAdapter(adapter, (dialog, which) -> {
                    String family = families.get(which);
                    // The family name is both the clip's label and its text.
                    context.getSystemService(ClipboardManager.class)
                            .setPrimaryClip(ClipData.newPlainText(family, family));
                    Toast.makeText(context, getString(R.string.clock_font_picker_copied, family),
                            Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Lists the stored patterns; picking one puts it back into the status bar clock field, and
     * the positive button stores the field's current pattern.
     */
    private void showStoredPatterns(EditText statusbarInput) {
        // The set from preferences is copied into a list and sorted, so the dialog shows the
        // patterns in a stable alphabetical order.
        List<String> stored = new ArrayList<>(prefs.getStringSet(SbtSettings.KEY_CLOCK_STORED_PATTERNS,
                Collections.emptySet()));
        Collections.sort(stored);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.clock_restore_stored_patterns)
                .setPositiveButton(R.string.clock_store_current_pattern,
                        (dialog, which) -> storePattern(statusbarInput.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null);
        if (stored.isEmpty()) {
            builder.setMessage(R.string.clock_stored_patterns_hint);
        } else {
            builder.setItems(stored.toArray(new CharSequence[0]),
                    (dialog, which) -> statusbarInput.setText(stored.get(which)));
        }
        builder.show();
    }

    /**
     * A blank pattern is not stored.
     */
    private void storePattern(String pattern) {
        // A pattern made only of whitespace counts as blank. Other patterns are stored as they
        // are, untrimmed.
        if (pattern.trim().isEmpty()) {
            return;
        }
        // A new set is built because Android forbids changing the instance getStringSet returns.
        // Re-adding an existing pattern leaves the set unchanged.
        Set<String> stored = new HashSet<>(prefs.getStringSet(SbtSettings.KEY_CLOCK_STORED_PATTERNS,
                Collections.emptySet()));
        stored.add(pattern);
        prefs.edit().putStringSet(SbtSettings.KEY_CLOCK_STORED_PATTERNS, stored).apply();
    }

    /**
     * Adapts a Consumer to a TextWatcher that overrides only afterTextChanged and passes the full
     * text after each change.
     */
    private static TextWatcher afterTextChanged(Consumer<String> onText) {
        return new HiddenAppsUiSupport.SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                onText.accept(s.toString());
            }
        };
    }
}
