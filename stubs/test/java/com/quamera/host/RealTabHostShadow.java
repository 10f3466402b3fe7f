package com.quamera.host;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host shadow: Robolectric's built-in ShadowTabHost (and ShadowTabSpec) never adds indicator views,
 * so no tabs show. These empty shadows, listed in robolectric.properties, displace them and the real
 * framework TabHost code runs (FragmentTabHost shows real tabs).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpecShadow {}
}
