/*
 * Walks through every tab of MainActivity and logs what each one shows. For each tab, print writes
 * its view tree as indented lines, and screenshot draws the window into a PNG. GraphicsMode NATIVE
 * makes drawing produce real pixels, and the w400dp-h700dp qualifier gives a fixed screen size.
 * The geocoder server is started before the activity and stopped at the end.
 */
package ru.selvetix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import yandex.geocoder.YandexGeocoderStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host: HippoApplication and MainActivity from the manifest. Prints what each
 * tab shows and saves a screenshot of each under target/. Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class Launch {

    @Test
    public void launch() throws Exception {
        // The address search asks the geocoder stand-in on this machine.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("yandex_geocoder_url", YandexGeocoderStub.start()).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost host = activity.findViewById(android.R.id.tabhost);
        System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        for (int i = 0; i < host.getTabWidget().getTabCount(); i++) {
            host.setCurrentTab(i);
            // Idling runs the work the tab switch posted, so the tab has its content before it is
            // printed and drawn.
            shadowOf(activity.getMainLooper()).idle();
            System.out.println("Tab " + i + " (" + host.getCurrentTabTag() + "), shown as:");
            print(host.getTabWidget().getChildTabViewAt(i), "  ");
            print(host.getCurrentView(), "  ");
            // Each file is named after the tab's tag, so every tab gets a file of its own.
            screenshot(activity.getWindow().getDecorView(), new File("target", "launch-" + host.getCurrentTabTag() + ".png"));
        }
        // Tab 0 is selected again before the server stops.
        host.setCurrentTab(0);
        YandexGeocoderStub.stop();
    }

    /**
     * Lists come first: each row is built through the adapter and printed with its index. Visible
     * TextViews print their text. Other groups are walked child by child whatever their own
     * visibility, and any other view is printed by class name only when it is visible.
     */
    private static void print(View view, String indent) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(indent + "list, " + list.getCount() + " rows");
            for (int i = 0; i < list.getCount(); i++) {
                print(list.getAdapter().getView(i, null, list), indent + "  row " + i + ": ");
            }
        } else if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + text + "\"");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        } else if (view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
    }

    private static void screenshot(View root, File file) throws Exception {
        // The bitmap takes the root's size as laid out, so the root must have been laid out with a
        // non-zero size or createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
