package com.melvovio.app;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Test config: replaces Robolectric's TabHost shadow, which adds no tab views, so the real TabHost runs. */
@Implements(TabHost.class)
public class PlainTabHost extends ShadowViewGroup {
}
