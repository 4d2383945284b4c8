package se.alvolix.statusbartweak.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.systemui.R;
import com.android.systemui.StandInSystemUi;
import com.android.systemui.shade.ShadeExpansionStateManager;
import com.android.systemui.statusbar.notification.collection.NotifCollection;
import com.android.systemui.statusbar.notification.stack.NotificationStackScrollLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import se.alvolix.statusbartweak.runtime.notifications.NotificationUnreadTracker;
import se.alvolix.statusbartweak.runtime.render.LockscreenCardsNotificationIconSourceStore;
import se.alvolix.statusbartweak.shell.settings.SbtSettings;

import xposed.standin.StandInFramework;

/** F2, the stock layout canvas: the module loaded by the stand-in framework, SystemUI's stand-in making the calls. */
@RunWith(RobolectricTestRunner.class)
public class StockLayoutCanvasTest {
    private final StandInFramework framework = new StandInFramework();

    @Before
    public void setUp() throws Exception {
        ModuleExample.newProcess();
        ModuleExample.layoutSettings().commit();
        ModuleExample.start(framework, "com.android.systemui");
    }

    @Test
    public void unlockedBarIsRedrawnInOwnedHostsAtTheSetPlaces() {
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);
        StandInSystemUi.traverse(systemUi.statusBar);
        ModuleExample.idle();
        int middle = systemUi.statusBar.getWidth() / 2;

        assertEquals(0f, systemUi.clock.getAlpha(), 0f);
        assertEquals(0f, systemUi.statusBar.findViewById(R.id.statusIcons).getAlpha(), 0f);
        TextView clockRow = (TextView) ModuleExample.host(systemUi, "clock").getChildAt(0);
        assertEquals(systemUi.clock.getText().toString(), clockRow.getText().toString());
        assertTrue(clockRow.getLeft() <= middle && clockRow.getRight() >= middle);
        ViewGroup status = ModuleExample.host(systemUi, "status");
        assertEquals(3, status.getChildCount());
        for (int i = 0; i < status.getChildCount(); i++) {
            assertTrue(status.getChildAt(i).getRight() < middle);
        }
    }

    @Test
    public void lockscreenSceneAppliesTheLockscreenLayout() {
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);
        StandInSystemUi.traverse(systemUi.statusBar);
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 1);
        ModuleExample.idle();
        int middle = systemUi.statusBar.getWidth() / 2;

        assertEquals(0, ModuleExample.host(systemUi, "clock").getChildCount());
        ViewGroup status = ModuleExample.host(systemUi, "status");
        assertEquals(3, status.getChildCount());
        for (int i = 0; i < status.getChildCount(); i++) {
            assertTrue(status.getChildAt(i).getLeft() > middle);
        }
    }

    @Test
    public void lockscreenClockTakesTheLockscreenPagePlace() {
        ModuleExample.settings().putBoolean(SbtSettings.KEY_CLOCK_ENABLED_LOCKSCREEN, true)
                .putString("layout_lock_clock_position", "right").commit();
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);
        int middle = systemUi.statusBar.getWidth() / 2;
        StandInSystemUi.traverse(systemUi.statusBar);
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 1);
        ModuleExample.idle();
        assertTrue(ModuleExample.host(systemUi, "clock").getChildAt(0).getLeft() > middle);

        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 0);
        ModuleExample.idle();
        View clockRow = ModuleExample.host(systemUi, "clock").getChildAt(0);
        assertTrue(clockRow.getLeft() <= middle && clockRow.getRight() >= middle);

        ModuleExample.settings().putString("layout_lock_clock_position", "left").commit();
        SbtSettings.ensureReadable(systemUi.context);
        ModuleExample.idle();
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 1);
        ModuleExample.idle();
        assertTrue(ModuleExample.host(systemUi, "clock").getChildAt(0).getRight() < middle);
    }

    @Test
    public void cardRowOfAnAppWhoseRuleHidesItIsFiltered() {
        StandInSystemUi systemUi = ModuleExample.startSystemUi(framework);
        Settings.System.putInt(systemUi.context.getContentResolver(), "lockscreen_minimizing_notification", 0);
        NotificationStackScrollLayout stack = new NotificationStackScrollLayout(systemUi.context);
        systemUi.shade.addView(stack);
        View hidden = ModuleExample.row(stack, ModuleExample.HIDDEN_APP);
        View shown = ModuleExample.row(stack, "com.example.mail");
        StandInSystemUi.call(systemUi.statusBarStateController, "setState", 1);
        StandInSystemUi.traverse(systemUi.shade);

        assertEquals(View.GONE, hidden.getVisibility());
        assertEquals(View.VISIBLE, shown.getVisibility());
    }

    @Test
    public void notificationsStayUnreadUntilTheDrawerOpens() {
        NotifCollection notifications = StandInSystemUi.construct(NotifCollection.class);
        StatusBarNotification posted = ModuleExample.notification("com.example.unread");
        StandInSystemUi.call(notifications, "postNotification", posted);
        assertTrue(NotificationUnreadTracker.isUnread(posted.getKey()));

        ShadeExpansionStateManager drawer = StandInSystemUi.construct(ShadeExpansionStateManager.class);
        StandInSystemUi.call(drawer, "onPanelExpansionChanged", 0.03f, true, true);
        assertTrue(NotificationUnreadTracker.isUnread(posted.getKey()));
        StandInSystemUi.call(drawer, "onPanelExpansionChanged", 1f, true, false);
        assertFalse(NotificationUnreadTracker.isUnread(posted.getKey()));
    }

    @Test
    public void aDiscardedCardIconContainerIsLetGo() {
        WeakReference<ViewGroup> container = containerWithStoredIcon();
        for (int i = 0; i < 20 && container.get() != null; i++) {
            System.gc();
        }
        assertNull(container.get());
    }

    /** A shelf container whose icon is stored both as a card source and as an AOD drawable. */
    private static WeakReference<ViewGroup> containerWithStoredIcon() {
        ViewGroup container = new FrameLayout(RuntimeEnvironment.getApplication());
        ImageView icon = new ImageView(container.getContext());
        icon.setImageDrawable(new ColorDrawable(0xffff0000));
        container.addView(icon);
        LockscreenCardsNotificationIconSourceStore.put(container,
                new ArrayList<>(List.of(LockscreenCardsNotificationIconSourceStore.source(icon, "key"))));
        LockscreenCardsNotificationIconSourceStore.putAodDrawables(container, new ArrayList<>(List.of(icon)));
        return new WeakReference<>(container);
    }
}
