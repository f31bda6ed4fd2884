package com.melvovio.app;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Test config: replaces Robolectric's TabSpec shadow, so the real TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class PlainTabSpec {
}
