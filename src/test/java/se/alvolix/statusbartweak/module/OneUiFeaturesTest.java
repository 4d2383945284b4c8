/*
 * Checks four lock screen and always-on-display behaviours of the module inside SystemUI. Each
 * test commits any settings it needs and then calls start() to launch the module and SystemUI on a
 * new framework. It then builds SystemUI classes with StandInSystemUi.construct and invokes their
 * methods by name through StandInSystemUi.call, so the module's hooks act on those calls. Results
 * are read from the classes' own fields, such as mState, mIndications and mAdapterItems, or from
 * the views involved. The manufacturer is set in setUp, before any settings are written or start()
 * runs.
 */
package se.alvolix.statusbartweak.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.view.View;
import android.widget.TextView;

import com.android.systemui.StandInSystemUi;
import com.android.systemui.doze.DozeMachine;
import com.android.systemui.doze.PluginAODManager;
import com.android.systemui.plugins.aod.PluginAODSystemUIConfiguration;
import com.android.systemui.shade.NotificationPanelViewController;
import com.android.systemui.statusbar.IndicationEventType;
import com.android.systemui.statusbar.KeyguardSecIndicationController;
import com.android.systemui.statusbar.NotificationLockscreenUserManager;
import com.android.systemui.statusbar.phone.CentralSurfacesCommandQueueCallbacks;
import com.android.systemui.statusbar.phone.KeyguardSecBottomAreaView;
import com.android.systemui.statusbar.phone.KeyguardSecBottomAreaViewController;
import com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityController;
import com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityData;
import com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityDataHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;

import aod.PluginBottomView;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

import xposed.standin.StandInFramework;

/** F6 and F7 in SystemUI on a Samsung build: the module loaded by the stand-in framework, SystemUI's stand-in making the calls. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = ModuleExample.ONE_UI_SANDBOX)
public class OneUiFeaturesTest {
    private StandInSystemUi systemUi;

    @Before
    public void setUp() {
        // Runs before every test, so each later start() brings the module and SystemUI up with
        // this manufacturer value already in place.
        ShadowBuild.setManufacturer("samsung");
    }

    /** Starts the module and SystemUI once the test's settings are written. */
    private Context start() throws Exception {
        // A new framework on each call, so each test gets its own set of placed hooks.
        StandInFramework framework = new StandInFramework();
        ModuleExample.newProcess();
        // The module is started for the SystemUI process first; SystemUI then starts on the same
        // framework, with the hooks already placed.
        ModuleExample.start(framework, "com.android.systemui");
        systemUi = ModuleExample.startSystemUi(framework);
        return systemUi.context;
    }

    @Test
    public void aodStaysOnDuringACall() throws Exception {
        // The two halves of this test differ only in the audio mode, so any difference in the
        // results comes from the call state.
        ModuleExample.settings().putBoolean(SbtSettings.KEY_AOD_KEEP_VISIBLE_DURING_CALL, true).commit();
        AudioManager audio = start().getSystemService(AudioManager.class);
        CentralSurfacesCommandQueueCallbacks callbacks = StandInSystemUi.construct(CentralSurfacesCommandQueueCallbacks.class);
        DozeMachine doze = StandInSystemUi.construct(DozeMachine.class);
        PluginAODSystemUIConfiguration configuration = StandInSystemUi.construct(PluginAODSystemUIConfiguration.class);
        // Stores 1 under key 2. In a call, get(2, 0) is expected to answer 0; in normal mode it
        // answers 1. So the stored value is overridden only while the mode is MODE_IN_CALL.
        configuration.set(2, 1);

        // During a call, a request to suppress ambient display is ignored, so
        // mAmbientDisplaySuppressed stays false, and a DOZE request ends in DOZE_AOD.
        audio.setMode(AudioManager.MODE_IN_CALL);
        StandInSystemUi.call(callbacks, "suppressAmbientDisplay", true);
        StandInSystemUi.call(doze, "requestState", DozeMachine.State.DOZE);
        assertFalse(callbacks.mAmbientDisplaySuppressed);
        assertEquals(DozeMachine.State.DOZE_AOD, doze.mState);
        assertEquals(0, StandInSystemUi.call(configuration, "get", 2, 0));

        // Back in MODE_NORMAL, the same three calls reach SystemUI unchanged: suppression sticks,
        // DOZE stays DOZE and the stored 1 is returned.
        audio.setMode(AudioManager.MODE_NORMAL);
        StandInSystemUi.call(callbacks, "suppressAmbientDisplay", true);
        StandInSystemUi.call(doze, "requestState", DozeMachine.State.DOZE);
        assertTrue(callbacks.mAmbientDisplaySuppressed);
        assertEquals(DozeMachine.State.DOZE, doze.mState);
        assertEquals(1, StandInSystemUi.call(configuration, "get", 2, 0));
    }

    @Test
    public void lockscreenShowsTheBatteryPercentWhileUnplugged() throws Exception {
        Context context = start();
        KeyguardSecIndicationController indications = StandInSystemUi.construct(KeyguardSecIndicationController.class, context);
        // No setting is written in this test, so the feature runs with its default value; the
        // battery level is set to 57 before the indications are first built.
        ModuleExample.battery(context, 57);
        StandInSystemUi.call(indications, "addInitialIndication");
        // The same "57%" text is placed under both BATTERY and BATTERY_RESTING.
        assertEquals("57%", indications.mIndications.get(IndicationEventType.BATTERY).toString());
        assertEquals("57%", indications.mIndications.get(IndicationEventType.BATTERY_RESTING).toString());

        // A sticky broadcast replaces the stored battery intent, so the next read sees the same
        // level 57 but an AC charger plugged in; with that, addInitialIndication leaves
        // mIndications empty.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        StandInSystemUi.call(indications, "addInitialIndication");
        assertTrue(indications.mIndications.isEmpty());
    }

    @Test
    public void aodBottomShowsTheBatteryPercentWhileUnplugged() throws Exception {
        Context context = start();
        ModuleExample.battery(context, 57);
        // PluginAODManager is given the panel controller, which wraps the bottom-area controller
        // and its view, all built on the started context.
        PluginAODManager manager = StandInSystemUi.construct(PluginAODManager.class, new NotificationPanelViewController(
                new KeyguardSecBottomAreaViewController(new KeyguardSecBottomAreaView(context))));
        PluginBottomView plugin = new PluginBottomView(context);
        // Dozing is switched on before the plugin view arrives through mBottomAreaCallback. Once
        // both have happened, the text reads "57%" and is visible, while plugin.p.c.k is GONE.
        StandInSystemUi.call(manager, "setIsDozing", true);
        StandInSystemUi.call(manager.mBottomAreaCallback, "setBottomArea", plugin);
        TextView text = plugin.p.c.d;
        assertEquals("57%", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.GONE, plugin.p.c.k.getVisibility());

        // Leaving doze clears and hides the same TextView and makes plugin.p.c.k visible again, so
        // the plugin view is updated in place rather than replaced.
        StandInSystemUi.call(manager, "setIsDozing", false);
        assertEquals("", text.getText().toString());
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, plugin.p.c.k.getVisibility());
    }

    @Test
    public void mediaChipIsHiddenOnlyWhileUnlocked() throws Exception {
        ModuleExample.settings().putBoolean(SbtSettings.KEY_STATUS_CHIPS_HIDE_MEDIA_UNLOCKED, true).commit();
        Context context = start();
        // The two entries differ in their third argument; only the entry built with true is
        // dropped after unlocking.
        OngoingActivityData media = new OngoingActivityData("com.example.player", "Song", true);
        OngoingActivityData timer = new OngoingActivityData("com.example.clock", "Timer", false);
        // sOngoingActivities is a static list, so it is emptied before the two entries are added
        // in this order.
        OngoingActivityDataHelper.sOngoingActivities.clear();
        OngoingActivityDataHelper.sOngoingActivities.addAll(List.of(media, timer));
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // With the keyguard locked, the controller built next lists both entries in their original
        // order.
        shadowOf(keyguard).setKeyguardLocked(true);
        OngoingActivityController chips = StandInSystemUi.construct(
                OngoingActivityController.class, new NotificationLockscreenUserManager());
        assertEquals(List.of(media, timer), chips.mAdapterItems);

        // Unlocking involves both the keyguard state change and the ACTION_USER_UNLOCKED
        // broadcast. idle() lets the queued broadcast be handled before mAdapterItems is checked,
        // and the list then holds only the timer.
        shadowOf(keyguard).setKeyguardLocked(false);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        ModuleExample.idle();
        assertEquals(List.of(timer), chips.mAdapterItems);
    }
}
