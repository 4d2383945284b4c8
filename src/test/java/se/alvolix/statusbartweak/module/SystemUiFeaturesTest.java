package se.alvolix.statusbartweak.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.android.systemui.StandInSystemUi;
import com.android.systemui.statusbar.phone.PhoneStatusBarView;

import io.github.libxposed.api.XposedModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

import se.alvolix.statusbartweak.shell.settings.BatteryBarStyle;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

import xposed.standin.StandInFramework;

/** F1, F3, F4 and F5: the module loaded by the stand-in framework, SystemUI's stand-in making the calls. */
@RunWith(RobolectricTestRunner.class)
public class SystemUiFeaturesTest {
    private final StandInFramework framework = new StandInFramework();
    private XposedModule module;

    @Before
    public void setUp() throws Exception {
        ModuleExample.newProcess();
        module = ModuleExample.start(framework, "com.android.systemui");
    }

    @Test
    public void statusBarStateMovesTheScene() {
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);
        assertTrue(ModuleExample.scene(module).isUnlocked());
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 1);
        assertTrue(ModuleExample.scene(module).isLockscreen());
        systemUi.statusBarStateController.setIsDozing(true);
        assertTrue(ModuleExample.scene(module).isAod());
        systemUi.statusBarStateController.setIsDozing(false);
        assertTrue(ModuleExample.scene(module).isLockscreen());
        StandInSystemUi.call(systemUi.keyguardStateController, "notifyKeyguardGoingAway", true);
        assertTrue(ModuleExample.scene(module).isUnlocked());
    }

    @Test
    public void clocksShowTheCustomFormats() {
        ModuleExample.settings()
                .putBoolean(SbtSettings.KEY_CLOCK_CUSTOM_FORMAT_ENABLED, true)
                .putString(SbtSettings.KEY_CLOCK_CUSTOM_FORMAT, "'up'\\n'down'")
                .putBoolean(SbtSettings.KEY_DRAWER_CLOCK_CUSTOM_FORMAT_ENABLED, true)
                .putString(SbtSettings.KEY_DRAWER_CLOCK_CUSTOM_FORMAT, "'drawer'")
                .putBoolean(SbtSettings.KEY_DRAWER_DATE_CUSTOM_FORMAT_ENABLED, true)
                .putString(SbtSettings.KEY_DRAWER_DATE_CUSTOM_FORMAT, "'today'")
                .commit();
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);
        StandInSystemUi.call(systemUi.clock, "updateClock");
        ModuleExample.idle();

        assertEquals("down", systemUi.clock.getText().toString());
        assertEquals(List.of("up"), ModuleExample.overlayRows(systemUi.clock));
        assertEquals("drawer", systemUi.shadeClock.getText().toString());
        assertEquals("today", systemUi.shadeDate.getText().toString());

        // Custom colours end at their close tag, and a font colour's alpha stays on its own run.
        ModuleExample.settings().putString(SbtSettings.KEY_DRAWER_CLOCK_CUSTOM_FORMAT,
                "{#ff0000}'a'{#00ff00}'b'<font color='#4000ff00'>'c'</font>").commit();
        SbtSettings.ensureReadable(RuntimeEnvironment.getApplication());
        ModuleExample.idle();
        Spanned drawer = (Spanned) systemUi.shadeClock.getText();
        assertEquals("abc", drawer.toString());
        int[] colours = new int[3];
        for (int i = 0; i < 3; i++) {
            ForegroundColorSpan[] spans = drawer.getSpans(i, i + 1, ForegroundColorSpan.class);
            assertEquals(1, spans.length);
            colours[i] = spans[0].getForegroundColor();
        }
        assertArrayEquals(new int[] {0xffff0000, 0xff00ff00, 0x4000ff00}, colours);
    }

    @Test
    public void notificationIconLimitFollowsTheSetting() {
        ModuleExample.settings().putInt(SbtSettings.KEY_UNLOCKED_MAX_ICONS_PER_ROW, 6).commit();
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);

        assertEquals(6, ModuleExample.maxStaticIcons(systemUi));
        assertEquals(6, ModuleExample.shownIcons(systemUi));

        // The layout switch takes over, and SystemUI's own limit comes back.
        ModuleExample.settings().putBoolean(SbtSettings.KEY_CLOCK_ENABLED, true).commit();
        SbtSettings.ensureReadable(RuntimeEnvironment.getApplication());
        ModuleExample.idle();
        assertEquals(4, ModuleExample.maxStaticIcons(systemUi));
    }

    @Test
    public void batteryBarFollowsTheSettingsAndTheirChanges() throws Throwable {
        ModuleExample.settings()
                .putString(SbtSettings.KEY_BATTERY_BAR_POSITION, "bottom")
                .putInt(SbtSettings.KEY_BATTERY_BAR_THICKNESS_DP, 3)
                .putStringSet(SbtSettings.KEY_BATTERY_BAR_THRESHOLDS, Set.copyOf(BatteryBarStyle
                        .encodeThresholds(List.of(new BatteryBarStyle.Threshold(30, "#ff0000", "")))))
                .commit();
        ModuleExample.battery(RuntimeEnvironment.getApplication(), 25);
        // A status bar inflated before anything reads the settings: F5's receiver is registered
        // before the settings cache's own, and runs first.
        framework.construct(PhoneStatusBarView.class, RuntimeEnvironment.getApplication(), null);
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);
        int width = systemUi.statusBar.getWidth();
        int height = systemUi.statusBar.getHeight();
        int dp = Math.round(systemUi.context.getResources().getDisplayMetrics().density);

        assertEquals(new Rect(0, height - 3 * dp, width / 4, height), ModuleExample.batteryBarRect(systemUi));
        assertEquals(0xff0000, ModuleExample.batteryBarColor(systemUi));

        ModuleExample.settings().putInt(SbtSettings.KEY_BATTERY_BAR_THICKNESS_DP, 6).commit();
        SbtSettings.ensureReadable(RuntimeEnvironment.getApplication());
        ModuleExample.idle();
        assertEquals(new Rect(0, height - 6 * dp, width / 4, height), ModuleExample.batteryBarRect(systemUi));
    }
}
