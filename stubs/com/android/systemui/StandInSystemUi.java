/*
 * Stand-in for the SystemUI process the module is loaded into, which is not rebuilt here. It builds,
 * from the stand-in classes under com.android.systemui, SystemUI's state controllers, the
 * notification shade window (NotificationShadeWindowView > clock, date), and a plain status bar
 * (PhoneStatusBarView > status_bar_contents > clock, notification_icon_area >
 * NotificationIconContainer with ICON_COUNT icons, system_icon_area > statusIcons, battery), each
 * the root of a window of an Activity. Nothing here intercepts calls, so each call SystemUI makes
 * to a method the module may hook goes through the stand-in framework (call, construct,
 * traverse), as does the attach of each status bar view. Its views carry the stand-in R's ids,
 * which the Resources of its context name; the context has SystemUI's package and preference files.
 */
package com.android.systemui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.shade.NotificationShadeWindowView;
import com.android.systemui.statusbar.CommandQueue;
import com.android.systemui.statusbar.StatusBarStateControllerImpl;
import com.android.systemui.statusbar.phone.NotificationIconContainer;
import com.android.systemui.statusbar.phone.PhoneStatusBarView;
import com.android.systemui.statusbar.policy.Clock;
import com.android.systemui.statusbar.policy.KeyguardStateControllerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import xposed.standin.StandInFramework;

public final class StandInSystemUi {
    public static final int ICON_COUNT = 8;

    /** The framework SystemUI runs under; the stand-in classes make their own hooked calls through it. */
    private static StandInFramework framework = new StandInFramework();

    /** SystemUI's context: the Activity's, with Resources that also name the stand-in's view ids. */
    public final Context context;
    public final StatusBarStateControllerImpl statusBarStateController;
    public final KeyguardStateControllerImpl keyguardStateController;
    public final CommandQueue commandQueue;
    public final PhoneStatusBarView statusBar;
    public final Clock clock;
    public final NotificationIconContainer notificationIcons;
    public final NotificationShadeWindowView shade;
    public final Clock shadeClock;
    public final TextView shadeDate;

    /**
     * Starts SystemUI in a visible Activity under the framework: the shade window first, with its
     * first traversal, then the status bar, which is laid out on the main looper's next turn.
     */
    public StandInSystemUi(Activity activity, StandInFramework framework) {
        StandInSystemUi.framework = framework;
        context = new SystemUiContext(activity);
        statusBarStateController = construct(StatusBarStateControllerImpl.class, context);
        keyguardStateController = construct(KeyguardStateControllerImpl.class);
        commandQueue = construct(CommandQueue.class);

        shade = construct(NotificationShadeWindowView.class, context, null);
        LinearLayout header = new LinearLayout(context);
        shadeClock = construct(Clock.class, context, null);
        shadeClock.setId(R.id.clock);
        shadeDate = new TextView(context);
        shadeDate.setId(R.id.date);
        shadeDate.setText(DateFormat.format("EEE, d MMM", System.currentTimeMillis()));
        header.addView(shadeClock);
        header.addView(shadeDate);
        shade.addView(header);
        activity.getWindowManager().addView(shade, new WindowManager.LayoutParams());
        traverse(shade);

        statusBar = construct(PhoneStatusBarView.class, context, null);
        statusBar.setId(R.id.status_bar);
        LinearLayout contents = new LinearLayout(context);
        contents.setId(R.id.status_bar_contents);
        clock = construct(Clock.class, context, null);
        clock.setId(R.id.clock);
        contents.addView(clock, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout iconArea = new FrameLayout(context);
        iconArea.setId(R.id.notification_icon_area);
        contents.addView(iconArea, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        notificationIcons = construct(NotificationIconContainer.class, context, null);
        notificationIcons.setId(R.id.notificationIcons);
        iconArea.addView(notificationIcons);
        for (int i = 0; i < ICON_COUNT; i++) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(new ColorDrawable(0xffffffff));
            notificationIcons.addView(icon, new FrameLayout.LayoutParams(dp(16), dp(16)));
        }
        LinearLayout systemIcons = new LinearLayout(context);
        systemIcons.setId(R.id.system_icon_area);
        LinearLayout statusIcons = new LinearLayout(context);
        statusIcons.setId(R.id.statusIcons);
        for (int i = 0; i < 2; i++) {
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(new ColorDrawable(0xffffffff));
            statusIcons.addView(icon, new LinearLayout.LayoutParams(dp(16), dp(16)));
        }
        systemIcons.addView(statusIcons);
        ImageView battery = new ImageView(context);
        battery.setId(R.id.battery);
        battery.setImageDrawable(new ColorDrawable(0xff00c853));
        systemIcons.addView(battery, new LinearLayout.LayoutParams(dp(24), dp(16)));
        contents.addView(systemIcons);
        statusBar.addView(contents);
        call(statusBar, "onFinishInflate");
        activity.getWindowManager().addView(statusBar, new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(24), WindowManager.LayoutParams.TYPE_APPLICATION,
                0, PixelFormat.TRANSLUCENT));
        dispatchAttached(statusBar);

    }

    /** A traversal (measure, layout, draw) of the window whose root view this is, through the framework. */
    public static void traverse(View windowRoot) {
        call(windowRoot.getParent(), "performTraversals");
    }

    /** Calls the named method of target through the framework, as SystemUI calls it. */
    public static Object call(Object target, String methodName, Object... args) {
        try {
            return framework.callMethod(target, methodName, args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** Creates a SystemUI object through the framework. */
    public static <T> T construct(Class<T> type, Object... args) {
        try {
            return framework.construct(type, args);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }

    /** The attach as the framework's hooks see it: each view whose class declares onAttachedToWindow. */
    private static void dispatchAttached(View view) {
        // Only a method declared by the view's own class is called; one inherited from a
        // superclass is not. A real window attach reaches every view in the tree.
        for (Method method : view.getClass().getDeclaredMethods()) {
            if (method.getName().equals("onAttachedToWindow")) {
                call(view, "onAttachedToWindow");
            }
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                dispatchAttached(group.getChildAt(i));
            }
        }
    }

    private int dp(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private static final class SystemUiContext extends ContextWrapper {
        private final Resources resources;

        SystemUiContext(Context base) {
            super(base);
            Resources baseResources = base.getResources();
            resources = new Resources(baseResources.getAssets(), baseResources.getDisplayMetrics(),
                    baseResources.getConfiguration()) {
                @Override
                public String getResourceEntryName(int resid) {
                    for (Field field : R.id.class.getFields()) {
                        try {
                            if (field.getInt(null) == resid) {
                                return field.getName();
                            }
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    return super.getResourceEntryName(resid);
                }
            };
        }

        @Override
        public Resources getResources() {
            return resources;
        }

        /** SystemUI's own package, so the module reads the app's settings through its provider. */
        @Override
        public String getPackageName() {
            return "com.android.systemui";
        }

        /** SystemUI's own preference files, apart from the app's. */
        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("systemui_" + name, mode);
        }
    }
}
