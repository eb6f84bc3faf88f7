package com.melnetor.m3148f4735;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Puts Robolectric's legacy TabHost and TabSpec shadows aside, so the real TabHost runs (robolectric.properties). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow lets the real TabSpec code run instead of the legacy one.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
