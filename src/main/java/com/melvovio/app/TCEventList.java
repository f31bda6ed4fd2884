package com.melvovio.app;

import com.melvovio.app.modules.EventList;

/**
 * Root screen of an app of type 3 with more than one event (LauncherUtil.getLauncher). It is
 * EventList as is: without an "eventid" extra that lists the app's own events in their
 * sections, loads the chosen one with getEvent and opens its launcher with eventid and
 * analytics; the home button stays hidden through the homebutton=false extra that
 * getLauncher adds.
 */
public class TCEventList extends EventList {
}
