package com.melvovio.app;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Test config: replaces Robolectric's TabActivity shadow, whose getTabHost is a new TabHost, not the layout's. */
@Implements(TabActivity.class)
public class PlainTabActivity extends ShadowActivityGroup {
}
