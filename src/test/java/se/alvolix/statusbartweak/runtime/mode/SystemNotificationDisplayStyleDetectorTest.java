/*
 * Checks SystemNotificationDisplayStyleDetector.read against the system setting
 * "lockscreen_minimizing_notification". A null context or an unset value gives UNKNOWN, and the
 * stored values 0 to 3 map to CARDS, ICONS, DOT and UNKNOWN.
 */
package se.alvolix.statusbartweak.runtime.mode;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SystemNotificationDisplayStyleDetectorTest {
    @Test
    public void mapsTheSystemSettingAndNeverReturnsNone() {
        // Both the missing context and the not-yet-written setting fall back to UNKNOWN.
        assertEquals(NotificationDisplayStyle.UNKNOWN, SystemNotificationDisplayStyleDetector.read(null));
        assertEquals(NotificationDisplayStyle.UNKNOWN,
                SystemNotificationDisplayStyleDetector.read(RuntimeEnvironment.getApplication()));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        NotificationDisplayStyle[] expected = {
            NotificationDisplayStyle.CARDS,
            NotificationDisplayStyle.ICONS,
            NotificationDisplayStyle.DOT,
            NotificationDisplayStyle.UNKNOWN
        };
        // The loop index is both the value written and the position in expected, so the value 3,
        // one past DOT, is checked to give UNKNOWN and not NONE.
        for (int value = 0; value < expected.length; value++) {
            Settings.System.putInt(resolver, "lockscreen_minimizing_notification", value);
            assertEquals(expected[value],
                    SystemNotificationDisplayStyleDetector.read(RuntimeEnvironment.getApplication()));
        }
    }
}
