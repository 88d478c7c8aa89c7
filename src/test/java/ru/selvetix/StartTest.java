/*
 * Starts the main activity through its full lifecycle and checks the application type and the
 * three tabs with their tags.
 */
package ru.selvetix;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsToMainActivityWithItsThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof HippoApplication);
        TabHost host = activity.findViewById(android.R.id.tabhost);
        assertEquals(3, host.getTabWidget().getTabCount());
        // Expected order of tags: switching to tab i by index must make tags[i] the current tag.
        String[] tags = { "task", "places", "map" };
        for (int i = 0; i < tags.length; i++) {
            host.setCurrentTab(i);
            assertEquals(tags[i], host.getCurrentTabTag());
        }
    }
}
