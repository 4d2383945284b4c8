/*
 * Loads the module into Robolectric through its declared entry class, hands each process a
 * StandInFramework and prints the hooks that each feature package placed. It then makes the calls
 * those hooks target and prints what came out. Three runs share the static helpers further down.
 * The module also sees state that lives outside these objects: RuntimeSettingsCache's static
 * fields, the app's SharedPreferences, sticky broadcasts and OngoingActivityDataHelper's static
 * list. So each run resets the cache and writes settings before start, and calls start before
 * startSystemUi. Most results are read back by reflection on private fields and printed rather
 * than asserted.
 */
package se.alvolix.statusbartweak.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.server.notification.GroupHelper;
import com.android.server.notification.NotificationManagerService;
import com.android.server.notification.StandInNotificationManagerService;
import com.android.systemui.StandInSystemUi;
import com.android.systemui.doze.AODUi;
import com.android.systemui.doze.DozeMachine;
import com.android.systemui.doze.DozeSuppressor;
import com.android.systemui.doze.PluginAODManager;
import com.android.systemui.plugins.aod.PluginAODSystemUIConfiguration;
import com.android.systemui.shade.NotificationPanelViewController;
import com.android.systemui.shade.ShadeExpansionStateManager;
import com.android.systemui.statusbar.KeyguardSecIndicationController;
import com.android.systemui.statusbar.NotificationLockscreenUserManager;
import com.android.systemui.statusbar.notification.collection.NotifCollection;
import com.android.systemui.statusbar.notification.collection.NotificationEntry;
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow;
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout;
import com.android.systemui.statusbar.phone.CentralSurfacesCommandQueueCallbacks;
import com.android.systemui.statusbar.phone.KeyguardSecBottomAreaView;
import com.android.systemui.statusbar.phone.KeyguardSecBottomAreaViewController;
import com.android.systemui.statusbar.phone.SecLsScrimControlHelper;
import com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityController;
import com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityData;
import com.android.systemui.statusbar.phone.ongoingactivity.OngoingActivityDataHelper;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import aod.PluginBottomView;
import se.alvolix.statusbartweak.runtime.features.RuntimeContext;
import se.alvolix.statusbartweak.runtime.hooks.ReflectionSupport;
import se.alvolix.statusbartweak.runtime.mode.SceneKey;
import se.alvolix.statusbartweak.runtime.notifications.NotificationUnreadTracker;
import se.alvolix.statusbartweak.runtime.settings.RuntimeSettingsCache;
import se.alvolix.statusbartweak.shell.settings.AppIconRules;
import se.alvolix.statusbartweak.shell.settings.BatteryBarStyle;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;
import se.alvolix.statusbartweak.shell.settings.SbtSettingsProvider;

import xposed.standin.StandInFramework;

/**
 * The module started the way its host starts it, on the stand-in framework (xposed.standin) and the
 * SystemUI stand-in (com.android.systemui.StandInSystemUi). It does only the framework's part: it
 * reads the entry class from META-INF/xposed/java_init.list, creates it, attaches the framework and
 * delivers the lifecycle callbacks in each process of the module's scope and in one outside it,
 * printing the hooks each feature placed. Then system_server posts notifications (F8), and SystemUI
 * makes the calls the features hook (F1, F3, F4, F5), printing what each feature did; on a Samsung
 * build (startTheModuleOnOneUi) it does the same for the One UI features F6 and F7, and with the
 * layout switch on (startTheModuleWithTheLayoutCanvas) for F2.
 * Run: mvn -q test -Dtest=ModuleExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModuleExample {
    /**
     * The module's own package name, used in F8 as the posting package for the first two
     * notifications so they can be told apart from another app's.
     */
    static final String APP = SbtSettings.MODULE_PACKAGE;
    /** The processes of the module's scope (system_server is "system") and one outside it. */
    static final String[] PROCESSES = {
            "com.android.systemui", "system", "com.samsung.android.app.aodservice", "com.android.settings"};
    /**
     * F6 and F7 install only on One UI, which SystemUiCapabilities reads from Build.MANUFACTURER once,
     * when it is loaded; instrumenting its package gives their runs a Robolectric sandbox of their own,
     * so it is loaded there after the manufacturer is set to samsung.
     */
    static final String ONE_UI_SANDBOX = "se.alvolix.statusbartweak.platform";

    /**
     * Runs in order: all four processes, then system_server's F8 path, then SystemUI with settings
     * written and the battery set before the SystemUI objects are built.
     */
    @Test
    public void startTheModule() throws Throwable {
        // Sends android.util.Log output to stdout so the module's own log lines appear between the
        // printed results.
        ShadowLog.stream = System.out;
        // The settings cache is static, so it must be cleared before any module instance reads it
        // in this run.
        newProcess();
        // Both maps are insertion-ordered, so later lookups by process name and the printed blocks
        // follow the PROCESSES order.
        Map<String, StandInFramework> frameworks = new LinkedHashMap<>();
        Map<String, XposedModule> modules = new LinkedHashMap<>();
        for (String process : PROCESSES) {
            // A new framework for each process keeps each process's hook list apart, so the count
            // printed is that process's alone.
            StandInFramework framework = new StandInFramework();
            modules.put(process, start(framework, process));
            frameworks.put(process, framework);
            System.out.println("== " + process + ": " + framework.hooks().size() + " hooks");
            hooksByFeature(framework).forEach((feature, hooks) -> {
                List<String> names = new ArrayList<>();
                // A method hooked in three overloads prints once as, for example,
                // "Clock.updateClock x3"; a single hook prints only its name.
                hooks.forEach((hook, count) -> names.add(count > 1 ? hook + " x" + count : hook));
                System.out.println("  " + feature + ": " + String.join(", ", names));
            });
        }

        System.out.println("== F8 in system_server: enqueued, then posted to GroupHelper");
        // Uses the framework from the "system" process, because that is where start delivered
        // onSystemServerStarting and so where F8's hooks were placed.
        SystemServer server = new SystemServer(frameworks.get("system"));
        // Three posts: the module's package with the debug extra on (id 1), the same package with
        // it off (id 2), and another package (id 3); post forwards a notification to GroupHelper
        // only if it landed in the enqueued set.
        server.post(APP, 1, true);
        server.post(APP, 2, false);
        server.post("com.example.chat", 3, false);
        // The enqueued set holds "package/id" keys, for example the module's package followed by
        // "/1".
        System.out.println("  enqueued: " + server.notifications.enqueued);
        System.out.println("  auto-grouped: " + server.autoGrouped);

        System.out.println("== SystemUI");
        Context app = RuntimeEnvironment.getApplication();
        // Puts CountingProvider under the app's provider authority, so every settings read
        // SystemUI makes through that provider can be counted.
        Robolectric.setupContentProvider(CountingProvider.class, SbtSettingsProvider.AUTHORITY);
        // commit writes synchronously, so these values are stored before SystemUI is built below
        // and reads it.
        settings()
                .putBoolean(SbtSettings.KEY_CLOCK_CUSTOM_FORMAT_ENABLED, true)
                .putString(SbtSettings.KEY_CLOCK_CUSTOM_FORMAT, "EEE d MMM\\nHH:mm")
                .putBoolean(SbtSettings.KEY_DRAWER_CLOCK_CUSTOM_FORMAT_ENABLED, true)
                .putString(SbtSettings.KEY_DRAWER_CLOCK_CUSTOM_FORMAT, "HH:mm:ss")
                .putBoolean(SbtSettings.KEY_DRAWER_DATE_CUSTOM_FORMAT_ENABLED, true)
                .putString(SbtSettings.KEY_DRAWER_DATE_CUSTOM_FORMAT, "EEEE d MMMM")
                .putInt(SbtSettings.KEY_UNLOCKED_MAX_ICONS_PER_ROW, 6)
                .putString(SbtSettings.KEY_BATTERY_BAR_POSITION, "bottom")
                .putInt(SbtSettings.KEY_BATTERY_BAR_THICKNESS_DP, 3)
                .putStringSet(SbtSettings.KEY_BATTERY_BAR_THRESHOLDS, new HashSet<>(BatteryBarStyle
                        .encodeThresholds(List.of(new BatteryBarStyle.Threshold(30, "#ff0000", "")))))
                .commit();
        // 25 is below the single threshold at 30 that was written above, so the bar is drawn with
        // that threshold's entry in play.
        battery(app, 25);
        XposedModule module = modules.get("com.android.systemui");
        // Built only after the settings and the sticky battery state exist, so the hooks see them
        // when SystemUI's objects are constructed.
        StandInSystemUi systemUi = startSystemUi(frameworks.get("com.android.systemui"));

        System.out.println("F1 scene at start: " + scene(module));
        // The printed label calls state 1 KEYGUARD; later, state 0 is printed as SHADE.
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 1);
        System.out.println("F1 setState(KEYGUARD): " + scene(module));
        // Per the printed labels, setIsDozing moves the doze amount to 1 and back to 0, and F1
        // reads that to pick the scene.
        systemUi.statusBarStateController.setIsDozing(true);
        System.out.println("F1 dozing (setDozeAmountInternal 1): " + scene(module));
        systemUi.statusBarStateController.setIsDozing(false);
        System.out.println("F1 awake (setDozeAmountInternal 0): " + scene(module));
        StandInSystemUi.call(systemUi.keyguardStateController, "notifyKeyguardGoingAway", true);
        System.out.println("F1 notifyKeyguardGoingAway(true): " + scene(module));
        // Back to SHADE first, then the going-away flag cleared, so the scene printed next
        // reflects both.
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 0);
        StandInSystemUi.call(systemUi.keyguardStateController, "notifyKeyguardGoingAway", false);
        System.out.println("F1 setState(SHADE): " + scene(module));

        // updateClock may post work to the main looper, so idle runs it before the text and
        // overlay rows are read.
        StandInSystemUi.call(systemUi.clock, "updateClock");
        idle();
        System.out.println("F3 status bar clock: '" + systemUi.clock.getText() + "', rows drawn above it: "
                + overlayRows(systemUi.clock));
        // Walks the shade before the drawer clock and date texts are read.
        StandInSystemUi.traverse(systemUi.shade);
        System.out.println("F3 drawer clock: '" + systemUi.shadeClock.getText() + "', drawer date: '"
                + systemUi.shadeDate.getText() + "'");

        // mMaxStaticIcons is read by reflection; shownIcons counts the children left VISIBLE out
        // of ICON_COUNT.
        System.out.println("F4 mMaxStaticIcons: " + maxStaticIcons(systemUi) + ", icons shown: "
                + shownIcons(systemUi) + " of " + StandInSystemUi.ICON_COUNT);

        System.out.println("F5 battery bar at 25%: " + batteryBarRect(systemUi)
                + String.format(" #%06x", batteryBarColor(systemUi)));
        // Snapshot of the provider's get_all count, compared after the change to show whether
        // SystemUI read the settings again.
        int readsBefore = CountingProvider.getAllCalls;
        // Only the thickness changes, from 3 dp to 6 dp, so any change in the printed rect comes
        // from that key.
        settings().putInt(SbtSettings.KEY_BATTERY_BAR_THICKNESS_DP, 6).commit();
        SbtSettings.ensureReadable(app);
        // Runs whatever the settings change queued on the main looper, including the broadcast
        // named in the label, before the bar is read again.
        idle();
        System.out.println("F5 after thickness 6 dp and the settings-changed broadcast: "
                + batteryBarRect(systemUi) + String.format(" #%06x", batteryBarColor(systemUi)));
        System.out.println("SystemUI (" + systemUi.context.getPackageName() + ") read the settings through the"
                + " app's provider, get_all calls: " + readsBefore + " before the change, "
                + CountingProvider.getAllCalls + " after it");
    }

    /** The module in SystemUI on a Samsung build: the calls F6 and F7 hook, and what each decided. */
    @Test
    @Config(instrumentedPackages = ONE_UI_SANDBOX)
    public void startTheModuleOnOneUi() throws Throwable {
        // Both the manufacturer and the cache reset happen before start, because the One UI check
        // is taken when the platform class first loads in this sandbox.
        ShadowLog.stream = System.out;
        ShadowBuild.setManufacturer("samsung");
        newProcess();
        // Turns on the two switches this run exercises: keeping AOD visible during a call (F6) and
        // hiding media chips while unlocked (F7).
        settings().putBoolean(SbtSettings.KEY_AOD_KEEP_VISIBLE_DURING_CALL, true)
                .putBoolean(SbtSettings.KEY_STATUS_CHIPS_HIDE_MEDIA_UNLOCKED, true).commit();
        StandInFramework framework = new StandInFramework();
        start(framework, "com.android.systemui");
        Map<String, Map<String, Integer>> hooks = hooksByFeature(framework);
        // Keys come from hooksByFeature: a hooker class under runtime.features.misc maps to
        // "features.misc", and one under runtime.features.chips to "features.chips".
        System.out.println("== One UI SystemUI: F6 " + hooks.get("features.misc").keySet()
                + ", F7 " + hooks.get("features.chips").keySet());
        StandInSystemUi systemUi = startSystemUi(framework);
        Context context = systemUi.context;

        AudioManager audio = context.getSystemService(AudioManager.class);
        // Puts the audio mode into a call, so F6's hooks below see a call in progress.
        audio.setMode(AudioManager.MODE_IN_CALL);
        // Each object is built, then sent a request with true; the fields printed afterwards show
        // whether the request went through or was changed by F6.
        CentralSurfacesCommandQueueCallbacks callbacks = StandInSystemUi.construct(CentralSurfacesCommandQueueCallbacks.class);
        StandInSystemUi.call(callbacks, "suppressAmbientDisplay", true);
        SecLsScrimControlHelper scrim = StandInSystemUi.construct(SecLsScrimControlHelper.class);
        StandInSystemUi.call(scrim, "setFrontScrimToBlack", true);
        DozeSuppressor suppressor = StandInSystemUi.construct(DozeSuppressor.class);
        StandInSystemUi.call(suppressor.mAlwaysOnSuppressedCallback, "onAlwaysOnSuppressedChanged", true);
        AODUi aodUi = StandInSystemUi.construct(AODUi.class);
        StandInSystemUi.call(aodUi.mAlwaysOnSuppressedCallback, "onAlwaysOnSuppressedChanged", true);
        DozeMachine doze = StandInSystemUi.construct(DozeMachine.class);
        StandInSystemUi.call(doze, "requestState", DozeMachine.State.DOZE);
        PluginAODSystemUIConfiguration configuration = StandInSystemUi.construct(PluginAODSystemUIConfiguration.class);
        // Stores phone state 1 under key 2; get(2, 0) below reads it back with 0 as the default,
        // after any hook on get has run.
        configuration.set(2, 1);
        System.out.println("F6 in a call, true requests go on as: suppressAmbientDisplay "
                + callbacks.mAmbientDisplaySuppressed + ", setFrontScrimToBlack " + scrim.mFrontScrimBlack
                + ", onAlwaysOnSuppressedChanged " + suppressor.mAlwaysOnSuppressed + " and " + aodUi.mAlwaysOnSuppressed);
        System.out.println("F6 in a call: requestState(DOZE) gives " + doze.mState
                + ", the AOD plugin reads phone state 1 as " + StandInSystemUi.call(configuration, "get", 2, 0));
        // Ends the call so the battery and chip sections below run outside it.
        audio.setMode(AudioManager.MODE_NORMAL);

        // A new sticky battery state at 57%, discharging, read by the indication and AOD code
        // constructed next.
        battery(context, 57);
        KeyguardSecIndicationController indications = StandInSystemUi.construct(KeyguardSecIndicationController.class, context);
        StandInSystemUi.call(indications, "addInitialIndication");
        System.out.println("F6 unplugged at 57%, lockscreen indications: " + indications.mIndications);
        // The AOD manager is given a panel controller that wraps a bottom-area controller and its
        // view, all on the same context.
        PluginAODManager aod = StandInSystemUi.construct(PluginAODManager.class, new NotificationPanelViewController(
                new KeyguardSecBottomAreaViewController(new KeyguardSecBottomAreaView(context))));
        PluginBottomView plugin = new PluginBottomView(context);
        // Dozing is set before the bottom area is handed over, so the text printed next is the one
        // set while dozing; dozing is cleared afterwards to show the awake text.
        StandInSystemUi.call(aod, "setIsDozing", true);
        StandInSystemUi.call(aod.mBottomAreaCallback, "setBottomArea", plugin);
        System.out.println("F6 unplugged at 57%, AOD bottom text: '" + plugin.p.c.d.getText() + "'");
        StandInSystemUi.call(aod, "setIsDozing", false);
        System.out.println("F6 awake again, AOD bottom text: '" + plugin.p.c.d.getText() + "'");

        // The list is static and shared across runs, so it is cleared before the two entries: one
        // with its boolean true ("Song") and one with it false ("Timer").
        OngoingActivityDataHelper.sOngoingActivities.clear();
        OngoingActivityDataHelper.sOngoingActivities.add(new OngoingActivityData("com.example.player", "Song", true));
        OngoingActivityDataHelper.sOngoingActivities.add(new OngoingActivityData("com.example.clock", "Timer", false));
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // Locked before the controller is built, so its first list of chips is the lockscreen one.
        shadowOf(keyguard).setKeyguardLocked(true);
        OngoingActivityController chips = StandInSystemUi.construct(
                OngoingActivityController.class, new NotificationLockscreenUserManager());
        System.out.println("F7 hide media while unlocked, chips on the lockscreen: " + chipNames(chips));
        shadowOf(keyguard).setKeyguardLocked(false);
        // After unlocking, the user-unlocked broadcast is sent and idle delivers it, so the
        // controller can rebuild its list before it is read again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        idle();
        System.out.println("F7 hide media while unlocked, chips once unlocked: " + chipNames(chips));
    }

    /**
     * Collects mPrimaryInfo of each adapter item in order, for example [Song, Timer] when neither
     * chip is removed.
     */
    static List<String> chipNames(OngoingActivityController chips) {
        List<String> names = new ArrayList<>();
        chips.mAdapterItems.forEach(data -> names.add(data.mPrimaryInfo));
        return names;
    }

    /**
     * F2, the stock layout canvas, with the layout switch on (layoutSettings): the stock clock and
     * icons hidden and drawn again in F2's own hosts, unlocked and on the lockscreen; a card row of
     * an app hidden on the lockscreen; unread notifications until the drawer opens.
     */
    @Test
    public void startTheModuleWithTheLayoutCanvas() throws Throwable {
        // Same order as the other runs: log routing, cache reset, then the layout settings
        // committed before start installs the features.
        ShadowLog.stream = System.out;
        newProcess();
        layoutSettings().commit();
        StandInFramework framework = new StandInFramework();
        XposedModule module = start(framework, "com.android.systemui");
        // The inner map is keyed by method name, so size counts distinct hooked methods, not
        // overloads.
        System.out.println("== F2 with the layout on: " + hooksByFeature(framework).get("layout").size()
                + " hooked methods");
        StandInSystemUi systemUi = startSystemUi(framework);
        // Writes 0 to this secure-system key before the status bar is walked, so the layout code
        // reads that value.
        Settings.System.putInt(systemUi.context.getContentResolver(), "lockscreen_minimizing_notification", 0);
        // Walks the status bar and then idles, so F2's hosts are added and laid out before their
        // widths and texts are printed.
        StandInSystemUi.traverse(systemUi.statusBar);
        idle();
        System.out.println("F2 unlocked, " + systemUi.statusBar.getWidth() + " px wide: stock clock alpha "
                + systemUi.clock.getAlpha() + ", stock statusIcons alpha "
                + systemUi.statusBar.findViewById(com.android.systemui.R.id.statusIcons).getAlpha()
                + "; F2's hosts:" + hosts(systemUi));
        // The stack joins the shade, and one row is added for the hidden app and one for another
        // app, before the state turns to the lockscreen.
        NotificationStackScrollLayout stack = new NotificationStackScrollLayout(systemUi.context);
        systemUi.shade.addView(stack);
        View hidden = row(stack, HIDDEN_APP);
        View shown = row(stack, "com.example.mail");
        // State 1 is the lockscreen; idle lets F2 react before its hosts and the scene are
        // printed.
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 1);
        idle();
        System.out.println("F2 lockscreen (" + scene(module) + "): F2's hosts:" + hosts(systemUi));
        // Walks the shade again after the state change, so the two rows' visibility is read after
        // F2 has had a chance to apply the lockscreen rule.
        StandInSystemUi.traverse(systemUi.shade);
        System.out.println("F2 lockscreen card rows: " + HIDDEN_APP + " visible " + (hidden.getVisibility() == View.VISIBLE)
                + ", com.example.mail visible " + (shown.getVisibility() == View.VISIBLE));
        // Back to state 0 before a notification is posted, so the unread check runs outside the
        // lockscreen.
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 0);
        NotifCollection notifications = StandInSystemUi.construct(NotifCollection.class);
        StatusBarNotification posted = notification("com.example.news");
        StandInSystemUi.call(notifications, "postNotification", posted);
        System.out.println("F2 posted " + posted.getKey() + ", unread: " + NotificationUnreadTracker.isUnread(posted.getKey()));
        // Expansion 1f marks the drawer as fully open; the unread flag is read again after it.
        StandInSystemUi.call(StandInSystemUi.construct(ShadeExpansionStateManager.class),
                "onPanelExpansionChanged", 1f, true, false);
        System.out.println("F2 drawer opened, unread: " + NotificationUnreadTracker.isUnread(posted.getKey()));
    }

    /** Loads the module into one process as the framework does, and delivers that process's callbacks. */
    static XposedModule start(StandInFramework framework, String process) throws Exception {
        // The entry class name is the first line of META-INF/xposed/java_init.list, trimmed, read
        // with the same class loader that later serves as the app's loader.
        String entry;
        ClassLoader classLoader = ModuleExample.class.getClassLoader();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                classLoader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            entry = reader.readLine().trim();
        }
        // The entry class is created through its no-argument constructor.
        XposedModule module = (XposedModule) Class.forName(entry).getDeclaredConstructor().newInstance();
        // The framework is attached before any callback, since the callbacks place hooks through
        // it.
        module.attachFramework(framework);
        module.onModuleLoaded(() -> process);
        // Only system_server gets onSystemServerStarting, and it comes before onPackageReady, as
        // in the host.
        if (process.equals("system")) {
            module.onSystemServerStarting(() -> classLoader);
        }
        // system_server's package is "android"; every other process uses its own name as its
        // package name.
        String packageName = process.equals("system") ? "android" : process;
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ClassLoader getClassLoader() {
                return classLoader;
            }
        });
        return module;
    }

    /** The hooks placed (method: how many overloads), by the package of the feature that placed them. */
    static Map<String, Map<String, Integer>> hooksByFeature(StandInFramework framework) {
        // TreeMap sorts features by name; each inner LinkedHashMap keeps methods in the order they
        // were first hooked, and merge adds 1 for each further overload.
        Map<String, Map<String, Integer>> byFeature = new TreeMap<>();
        for (StandInFramework.Hook hook : framework.hooks()) {
            String owner = hook.hooker().getClass().getName();
            // Strips the runtime prefix and the class's simple name, so
            // "se.alvolix.statusbartweak.runtime.features.chips.X" gives "features.chips".
            String feature = owner.substring(
                    "se.alvolix.statusbartweak.runtime.".length(), owner.lastIndexOf('.'));
            Executable executable = hook.executable();
            // Constructors are reported as "<init>", so a hooked constructor of Foo prints as
            // "Foo.<init>".
            String name = executable.getDeclaringClass().getSimpleName() + "."
                    + (executable instanceof Constructor ? "<init>" : executable.getName());
            byFeature.computeIfAbsent(feature, key -> new LinkedHashMap<>()).merge(name, 1, Integer::sum);
        }
        return byFeature;
    }

    /** Each run is a fresh process: the module's process-wide settings cache starts over. */
    static void newProcess() throws Exception {
        // receiverRegistered is static and set once per process, so it is cleared by reflection;
        // without this a later run would skip registering the receiver.
        Field registered = RuntimeSettingsCache.class.getDeclaredField("receiverRegistered");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        // Drops the cached values so the next read goes back to the stored settings.
        RuntimeSettingsCache.invalidate();
    }

    /** The app's settings, as its pages write them. */
    static SharedPreferences.Editor settings() {
        // The same named preferences file the provider serves; each call returns a new editor
        // whose changes take effect only on commit.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences(SbtSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
    }

    /** An app whose notifications layoutSettings hides on the lockscreen. */
    static final String HIDDEN_APP = "com.example.chat";

    /**
     * F2's layout switch on, the clock in the middle, the status icons on the left while unlocked and
     * on the right on the lockscreen, and HIDDEN_APP hidden on the lockscreen.
     */
    static SharedPreferences.Editor layoutSettings() {
        // Marks HIDDEN_APP as blocked in only one of the three modes (the middle flag), which the
        // comments above name as the lockscreen.
        Map<String, Integer> blocked = new HashMap<>();
        AppIconRules.setModeBlocked(blocked, HIDDEN_APP, false, true, false);
        return settings()
                .putBoolean(SbtSettings.KEY_CLOCK_ENABLED, true)
                .putBoolean(SbtSettings.KEY_CLOCK_ENABLED_UNLOCKED, true)
                .putString(SbtSettings.KEY_CLOCK_POSITION, "middle")
                .putString(SbtSettings.KEY_LAYOUT_STATUS_POSITION, "left")
                .putBoolean(SbtSettings.KEY_LAYOUT_STATUS_ENABLED_LOCKSCREEN, true)
                .putString(SbtSettings.KEY_LAYOUT_STATUS_LOCK_POSITION, "right")
                .putStringSet(SbtSettings.KEY_APP_ICON_BLOCKED_MODES, AppIconRules.encodeBlockedModes(blocked));
    }

    /** One of the hosts F2 adds to the status bar: "clock", "status", "notification", "carrier" or "chip". */
    static ViewGroup host(StandInSystemUi systemUi, String name) {
        // For "clock" the tag is "statusbartweak.unlocked.clock.host"; findViewWithTag returns
        // null if F2 added no such host.
        return systemUi.statusBar.findViewWithTag("statusbartweak.unlocked." + name + ".host");
    }

    /** What F2's clock, status and notification hosts hold: each view's kind, span in the bar and text. */
    static String hosts(StandInSystemUi systemUi) {
        // One line per host, for example "clock: TextView x 40-120 '12:00'"; a missing host prints
        // only its name.
        StringBuilder out = new StringBuilder();
        for (String name : new String[] {"clock", "status", "notification"}) {
            ViewGroup host = host(systemUi, name);
            out.append("\n  ").append(name).append(':');
            for (int i = 0; host != null && i < host.getChildCount(); i++) {
                View view = host.getChildAt(i);
                out.append(' ').append(view.getClass().getSimpleName())
                        .append(" x ").append(view.getLeft()).append('-').append(view.getRight());
                if (view instanceof TextView text) {
                    out.append(" '").append(text.getText()).append('\'');
                }
            }
        }
        return out.toString();
    }

    /**
     * Builds a notification on channel "chat" titled "Hello", with id 1, uid 10001, no tag and the
     * current time, keyed by the given package.
     */
    static StatusBarNotification notification(String packageName) {
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setContentTitle("Hello").build();
        return new StatusBarNotification(packageName, packageName, 1, null, 10001, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The row SystemUI adds to the notification stack for a new notification of that app. */
    static View row(ViewGroup stack, String packageName) {
        // Each row wraps a new notification entry for that package and is 100 px high, matching
        // the parent's width.
        View row = new ExpandableNotificationRow(stack.getContext(), new NotificationEntry(notification(packageName)));
        stack.addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        return row;
    }

    /** The app's settings provider, counting the get_all calls that reach it. */
    public static final class CountingProvider extends SbtSettingsProvider {
        /**
         * Static, so the count covers whatever provider instance Robolectric creates and can be
         * read directly from the run.
         */
        static int getAllCalls;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Counts only the get_all method; every call, counted or not, is still answered by the
            // real provider.
            getAllCalls += "get_all".equals(method) ? 1 : 0;
            return super.call(method, arg, extras);
        }
    }

    /** The battery state system_server keeps sticky. */
    static void battery(Context context, int level) {
        // Sticky, so a receiver registered later still gets this last state at registration; with
        // the scale at 100 the level is a percent.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    /**
     * A fully set-up Activity gives StandInSystemUi a window and context; idle then runs whatever
     * the construction queued.
     */
    static StandInSystemUi startSystemUi(StandInFramework framework) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInSystemUi systemUi = new StandInSystemUi(activity, framework);
        idle();
        return systemUi;
    }

    static void idle() {
        // Runs every task queued on Robolectric's main looper, so posted UI work has happened
        // before results are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SceneKey scene(XposedModule module) {
        // Reads the private moduleCoordinator and its runtimeContext by reflection to reach the
        // active scene in the mode-state repository.
        Object coordinator = ReflectionSupport.getFieldValue(module, "moduleCoordinator");
        RuntimeContext context =
                (RuntimeContext) ReflectionSupport.getFieldValue(coordinator, "runtimeContext");
        return context.getModeStateRepository().getActiveScene();
    }

    /** The clock rows drawn in the overlay of the clock's window, above the clock's own text. */
    static List<String> overlayRows(View clock) {
        // The overlay's mOverlayViewGroup is null until something is added to the overlay, which
        // gives an empty list.
        ViewGroup rows = (ViewGroup) ReflectionSupport.getFieldValue(
                clock.getRootView().getOverlay(), "mOverlayViewGroup");
        List<String> texts = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            // Each child is cast to TextView, so any other kind of child in the overlay would
            // throw here.
            texts.add(String.valueOf(((TextView) rows.getChildAt(i)).getText()));
        }
        return texts;
    }

    static Object maxStaticIcons(StandInSystemUi systemUi) {
        // Returned as Object so the value prints as found, with no cast.
        return ReflectionSupport.getFieldValue(systemUi.notificationIcons, "mMaxStaticIcons");
    }

    static int shownIcons(StandInSystemUi systemUi) {
        int shown = 0;
        // Counts only children whose visibility is VISIBLE; INVISIBLE and GONE children are left
        // out.
        for (int i = 0; i < systemUi.notificationIcons.getChildCount(); i++) {
            shown += systemUi.notificationIcons.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    /** The battery bar the module added to the status bar, or null. */
    static View batteryBar(StandInSystemUi systemUi) {
        // Only direct children of the status bar are searched, and the match is on simple class
        // name alone.
        for (int i = 0; i < systemUi.statusBar.getChildCount(); i++) {
            View child = systemUi.statusBar.getChildAt(i);
            if (child.getClass().getSimpleName().equals("BatteryBarView")) {
                return child;
            }
        }
        return null;
    }

    static Rect batteryBarRect(StandInSystemUi systemUi) {
        // drawRect is the bar's private rectangle, read by reflection.
        return (Rect) ReflectionSupport.getFieldValue(batteryBar(systemUi), "drawRect");
    }

    static int batteryBarColor(StandInSystemUi systemUi) {
        // The mask drops the alpha byte so %06x prints six hex digits: 0xffff0000 becomes ff0000.
        return ((Paint) ReflectionSupport.getFieldValue(batteryBar(systemUi), "paint")).getColor() & 0xffffff;
    }

    /**
     * system_server's part of F8: NotificationManagerService enqueues a notification and, once it
     * is enqueued, GroupHelper sees it posted; both calls go through the framework.
     */
    static final class SystemServer {
        /**
         * The framework each call goes through, so the module's hooks on these methods run.
         */
        final StandInFramework framework;
        final StandInNotificationManagerService notifications;
        /**
         * Package names passed to addAutoGroup, in call order.
         */
        final List<String> autoGrouped = new ArrayList<>();
        final Object groupHelper;

        SystemServer(StandInFramework framework) throws Exception {
            this.framework = framework;
            Context context = RuntimeEnvironment.getApplication();
            notifications = new StandInNotificationManagerService(context);
            // GroupHelper's callback is an interface, so a dynamic proxy implements it;
            // addAutoGroup records its first argument, and every method returns null.
            Class<?> callback = Class.forName("com.android.server.notification.GroupHelper$Callback");
            Object recorder = Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback},
                    (proxy, method, args) -> {
                        if (method.getName().equals("addAutoGroup")) {
                            autoGrouped.add((String) args[0]);
                        }
                        return null;
                    });
            // Takes the first public constructor and passes the context, the package manager, 1
            // and the recorder.
            groupHelper = GroupHelper.class.getConstructors()[0]
                    .newInstance(context, context.getPackageManager(), 1, recorder);
        }

        void post(String packageName, int id, boolean debugExtra) throws Throwable {
            Context context = RuntimeEnvironment.getApplication();
            Bundle extras = new Bundle();
            // The extra is set either way, to true or false, so the only difference between posts
            // 1 and 2 is its value.
            extras.putBoolean("sbt_debug_notification", debugExtra);
            Notification notification = new Notification.Builder(context, "debug")
                    .setSmallIcon(android.R.drawable.star_on).addExtras(extras).build();
            // Looked up by its nine-parameter signature; the call is made through the framework so
            // any hook on it runs first.
            Method enqueue = NotificationManagerService.class.getDeclaredMethod("enqueueNotificationInternal",
                    String.class, String.class, int.class, int.class, String.class, int.class,
                    Notification.class, int.class, boolean.class);
            framework.call(enqueue, notifications,
                    packageName, packageName, 10001, 0, null, id, notification, 0, false);
            // Posting to GroupHelper happens only when the enqueue left "package/id" in the
            // enqueued set, so a notification dropped at enqueue is never seen as posted.
            if (notifications.enqueued.contains(packageName + "/" + id)) {
                StatusBarNotification posted = new StatusBarNotification(packageName, packageName, id, null,
                        10001, 0, notification, Process.myUserHandle(), null, 0L);
                framework.callMethod(groupHelper, "onNotificationPosted", posted, false);
            }
        }
    }
}
