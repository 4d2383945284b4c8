package se.alvolix.statusbartweak.shell.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/** The settings provider as SystemUI reaches it: ContentResolver.call on the app's authority. */
@RunWith(RobolectricTestRunner.class)
public class SbtSettingsProviderTest {
    private static final Uri URI = Uri.parse("content://se.alvolix.statusbartweak.settings");

    private Context context;
    private ContentResolver resolver;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        prefs = context.getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void getAllReturnsStoredValuesAndDefaults() {
        Bundle defaults = resolver.call(URI, SbtSettingsProvider.METHOD_GET_ALL, null, null);
        assertNotNull(defaults);
        assertFalse(defaults.getBoolean("clock_enabled", true));
        assertEquals(3, defaults.getInt("unlocked_max_icons_per_row"));

        prefs.edit().putBoolean("clock_enabled", true).putInt("unlocked_max_icons_per_row", 7).commit();
        Bundle stored = resolver.call(URI, SbtSettingsProvider.METHOD_GET_ALL, null, null);
        assertTrue(stored.getBoolean("clock_enabled"));
        assertEquals(7, stored.getInt("unlocked_max_icons_per_row"));
    }

    @Test
    public void seenAndActiveIconAppsAreStoredForTheHiddenAppsPage() {
        Bundle seen = new Bundle();
        seen.putString("package", "com.example.chat");
        seen.putLong("last_seen_ms", 1_700_000_000_000L);
        resolver.call(URI, SbtSettingsProvider.METHOD_NOTE_SEEN_ICON_APP, null, seen);
        Bundle invalid = new Bundle();
        invalid.putString("package", "not a package");
        resolver.call(URI, SbtSettingsProvider.METHOD_NOTE_SEEN_ICON_APP, null, invalid);

        assertEquals(Set.of("com.example.chat"), AppIconRules.loadSeenSession(prefs).keySet());
        assertEquals(1_700_000_000_000L,
                AppIconRules.loadSeenSession(prefs).get("com.example.chat").lastSeenMs);

        Bundle active = new Bundle();
        active.putStringArrayList("value", new ArrayList<>(Arrays.asList("com.example.chat", "com.example.mail")));
        resolver.call(URI, SbtSettingsProvider.METHOD_SET_ACTIVE_ICON_APPS, null, active);
        assertEquals(Set.of("com.example.chat", "com.example.mail"), AppIconRules.loadActiveSession(prefs));

        resolver.call(URI, SbtSettingsProvider.METHOD_SET_ACTIVE_ICON_APPS, null, new Bundle());
        assertTrue(AppIconRules.loadActiveSession(prefs).isEmpty());
    }

    @Test
    public void unknownMethodFallsThroughToTheDefault() {
        assertEquals(null, resolver.call(URI, "no_such_method", null, null));
    }
}
