package se.alvolix.statusbartweak.shell.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.alvolix.statusbartweak.R;

/** Drives MainActivity as a user does: started from its launcher intent, pages picked in the drawer. */
final class PageDriver {
    private static final Uri SETTINGS = Uri.parse("content://se.alvolix.statusbartweak.settings");

    private PageDriver() {
    }

    static ActivityController<MainActivity> start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launcher);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
        return controller;
    }

    /** Taps the drawer item: the menu dispatches it to the listener MainActivity set. */
    static View open(MainActivity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.nav_view_drawer);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        idle();
        return activity.findViewById(R.id.content_frame);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings as SystemUI reads them: the provider's get_all. */
    static Bundle settings() {
        return RuntimeEnvironment.getApplication().getContentResolver().call(SETTINGS, "get_all", null, null);
    }

    /** The first view under root of the given type showing exactly the given text. */
    static <T extends TextView> T withText(View root, Class<T> type, CharSequence text) {
        if (type.isInstance(root) && text.toString().equals(((TextView) root).getText().toString())) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = withText(group.getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button with the given id in the stepper labelled with labelRes. */
    static void step(View page, int labelRes, int buttonId) {
        TextView label = withText(page, TextView.class, page.getContext().getString(labelRes));
        ((View) label.getParent()).findViewById(buttonId).performClick();
    }
}
