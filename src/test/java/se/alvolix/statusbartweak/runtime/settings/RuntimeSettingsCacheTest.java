package se.alvolix.statusbartweak.runtime.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import se.alvolix.statusbartweak.shell.settings.SbtSettings;

/** SystemUI's view of the app's settings: read through the provider, reloaded on the broadcast. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeSettingsCacheTest {
    @Test
    public void systemUiReadsThroughTheProviderAndReloadsOnTheSettingsChangedBroadcast() throws Exception {
        Field registered = RuntimeSettingsCache.class.getDeclaredField("receiverRegistered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        RuntimeSettingsCache.invalidate();
        Context app = RuntimeEnvironment.getApplication();
        // SystemUI has its own package and preference files: only the provider holds the app's values.
        Context systemUi = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.android.systemui";
            }

            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("systemui_" + name, mode);
            }
        };
        SharedPreferences prefs = app.getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putInt("unlocked_max_icons_per_row", 5).commit();
        assertEquals(5, RuntimeSettingsCache.get(systemUi).unlockedMaxIconsPerRow);

        prefs.edit().putInt("unlocked_max_icons_per_row", 9).commit();
        assertEquals("cached until the app announces a change",
                5, RuntimeSettingsCache.get(systemUi).unlockedMaxIconsPerRow);
        SbtSettings.ensureReadable(app);
        ShadowLooper.idleMainLooper();
        assertEquals(9, RuntimeSettingsCache.get(systemUi).unlockedMaxIconsPerRow);
    }
}
