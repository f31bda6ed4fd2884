/*
 * Two stateless helpers: a network check that needs App.act set, and a whole-number test on
 * strings.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small checks.
 */
public class Check {

	/** True when App.act's active network is connected. */
	public static boolean isConnectedToInternet() {
		ConnectivityManager cm = (ConnectivityManager) App.act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True for a whole number such as "7" or " 7". */
	public static boolean isNumeric(String s) {
		// An optional minus and digits only, after trimming: "-7" passes, while "7.5", "" and null
		// fail.
		return s != null && s.trim().matches("-?\\d+");
	}
}
