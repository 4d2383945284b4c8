package se.alvolix.statusbartweak.shell.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import se.alvolix.statusbartweak.R;

/**
 * The app's start: MainActivity from its launcher intent, then each drawer page in turn, printing
 * the page's title and controls and saving a picture of it to target/app-start/. Not a test (its
 * name keeps it out of the default run):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A tall phone window, so that most of each page fits in its picture.
@Config(qualifiers = "w420dp-h1500dp-xhdpi")
public class AppStart {
    @Test
    public void visitEachPage() throws IOException {
        MainActivity activity = PageDriver.start().get();
        File dir = new File("target/app-start");
        dir.mkdirs();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view_drawer)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            int itemId = menu.getItem(i).getItemId();
            View page = PageDriver.open(activity, itemId);
            System.out.println("== " + activity.getTitle());
            View decor = activity.getWindow().getDecorView();
            // Laid out by hand so lists fill in before the controls are printed and drawn.
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getWidth(), decor.getHeight());
            print(page);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(dir, String.format("%02d-%s.png", i + 1,
                    activity.getResources().getResourceEntryName(itemId)));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   picture: " + png.getPath());
        }
    }

    /** One line per control; a horizontal row of texts and icons is printed on one line. */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL
                && onlyTexts((ViewGroup) view)) {
            StringBuilder line = new StringBuilder();
            appendTexts(view, line);
            if (line.length() > 0) {
                System.out.println("   " + line.toString().trim());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        } else if (view instanceof TextView && describe((TextView) view).length() > 0) {
            System.out.println("   " + describe((TextView) view));
        }
    }

    private static boolean onlyTexts(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup ? !onlyTexts((ViewGroup) child)
                    : !(child instanceof TextView || child instanceof ImageView)) {
                return false;
            }
        }
        return true;
    }

    private static void appendTexts(View view, StringBuilder line) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendTexts(((ViewGroup) view).getChildAt(i), line);
            }
        } else if (view instanceof TextView) {
            line.append(describe((TextView) view)).append("  ");
        }
    }

    private static String describe(TextView view) {
        String text = view.getText().toString().trim();
        if (text.length() > 70) {
            text = text.substring(0, 67) + "...";
        }
        if (view instanceof RadioButton) {
            return (((RadioButton) view).isChecked() ? "(o) " : "( ) ") + text;
        }
        if (view instanceof CompoundButton) {
            return (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
        }
        if (view instanceof EditText) {
            return "[" + (text.isEmpty() && view.getHint() != null ? view.getHint() : text) + "]";
        }
        if (view instanceof Button) {
            return "<" + text + ">";
        }
        return text;
    }
}
