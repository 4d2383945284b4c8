package se.alvolix.statusbartweak.runtime.settings;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.systemui.StandInSystemUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import se.alvolix.statusbartweak.shell.settings.SbtSettings;

import xposed.standin.StandInFramework;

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
        Context systemUi = new StandInSystemUi(Robolectric.buildActivity(Activity.class).setup().get(),
                new StandInFramework()).context;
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
