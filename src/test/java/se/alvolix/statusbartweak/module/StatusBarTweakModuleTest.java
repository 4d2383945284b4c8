/*
 * Starts the module entry in three processes and checks which hook features each process gets. It
 * then drives the system-server feature through ModuleExample.SystemServer: notifications are
 * posted, and the test reads which ones were enqueued and which were auto-grouped.
 */
package se.alvolix.statusbartweak.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import xposed.standin.StandInFramework;

/** The module entry as the framework starts it, in and out of its scope, and F8 in system_server. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarTweakModuleTest {
    /**
     * Each call starts the module on a new framework, so hooks from different processes never mix.
     */
    private static StandInFramework started(String process) throws Exception {
        StandInFramework framework = new StandInFramework();
        ModuleExample.start(framework, process);
        return framework;
    }

    @Test
    public void hooksArePlacedInTheHandledProcessesOnly() throws Exception {
        assertTrue(ModuleExample.hooksByFeature(started("com.android.systemui")).keySet().containsAll(List.of(
                "mode", "features.clock", "features.notifications", "features.battery")));
        // The system process gets exactly one feature key, "features.debug"; the settings app
        // process gets no hooks at all.
        assertEquals(Set.of("features.debug"), ModuleExample.hooksByFeature(started("system")).keySet());
        assertTrue(started("com.android.settings").hooks().isEmpty());
    }

    @Test
    public void systemServerKeepsTheAppsDebugNotificationsUngroupedAndDropsItsOthers() throws Throwable {
        ModuleExample.SystemServer server = new ModuleExample.SystemServer(started("system"));
        // Of the module app's two posts, only id 1, posted with true, reaches the enqueued list;
        // the other app's post is enqueued as well.
        server.post(ModuleExample.APP, 1, true);
        server.post(ModuleExample.APP, 2, false);
        server.post("com.example.chat", 3, false);

        assertEquals(List.of(ModuleExample.APP + "/1", "com.example.chat/3"), server.notifications.enqueued);
        // Only the other app's notification is auto-grouped; the module app's kept post is not.
        assertEquals(1, server.autoGrouped.size());
        assertTrue(server.autoGrouped.get(0).contains("|com.example.chat|3|"));
    }
}
