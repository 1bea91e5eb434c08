package com.quademex.azs.support;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost and TabSpec shadows add each tab's indicator to the TabHost instead
 * of its TabWidget, so the tab bar never shows. These shadows, named in robolectric.properties,
 * take their place and let Android's own TabHost run, as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
