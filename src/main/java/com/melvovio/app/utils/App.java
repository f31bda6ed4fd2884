/*
 * Static fields that let helpers reach the front activity, the app type id, the notify banner text
 * and the flash-light camera without passing them along.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.hardware.Camera;

/**
 * Process-wide state shared by the screens.
 */
public class App {
	/** The activity in front; every base screen sets it in onCreate and onResume. */
	public static Activity act;
	/** The app's apptypeid ("1", "4", ...). */
	public static String typeid = "";
	/** Banner text and colour shown by UI.notify. */
	public static String notify = "";
	public static String notifycolor = "";
	/** The flash-light camera, kept while the light is on. */
	public static Camera camera;
}
