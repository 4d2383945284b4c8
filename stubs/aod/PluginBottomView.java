/*
 * Plain stand-in for the AOD plugin's bottom view (not the plugin, whose classes are obfuscated):
 * the view it hands SystemUI's doze bottom area, with the one-letter fields that the module
 * follows: p, the charging component; its c, the host view; the host's b, c, d, k and l.
 */
package aod;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PluginBottomView extends FrameLayout {
    public final Charging p;

    public PluginBottomView(Context context) {
        super(context);
        p = new Charging(new Host(context));
        addView(p.c);
    }

    public static class Charging {
        public final Host c;

        Charging(Host host) {
            c = host;
        }
    }

    /** b holds the indication text d (hidden until there is one) and the best-effort text k; c is the battery container, l the AOVF holder. */
    public static class Host extends LinearLayout {
        public final LinearLayout b;
        public final TextView d;
        public final TextView k;
        public final LinearLayout c;
        public final FrameLayout l;

        Host(Context context) {
            super(context);
            setOrientation(VERTICAL);
            b = new LinearLayout(context);
            d = new TextView(context);
            k = new TextView(context);
            c = new LinearLayout(context);
            l = new FrameLayout(context);
            d.setVisibility(GONE);
            b.addView(d);
            b.addView(k);
            addView(b);
            addView(c);
            addView(l);
        }
    }
}
