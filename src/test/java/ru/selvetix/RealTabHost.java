package ru.selvetix;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run, as on a device: Robolectric's default shadow of it keeps
 * the tabs in a list of its own and neither shows their indicators nor switches their content.
 * Set for every test in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * TabSpec gets a shadow here too, so its framework code runs rather than a default shadow's.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
