/*
 * Puts link into a plain-text ACTION_SEND intent and starts it through a chooser titled "Facebook"
 * from App.act, so App.act must be set before the call; the fb argument is not read, and when no
 * app can take the intent the exception is printed, not thrown.
 */
package com.melvovio.app.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.melvovio.app.utils.facebook.Facebook;

/**
 * Facebook sharing. The link is handed to the phone's share sheet from App.act, which offers
 * the Facebook app when it is installed; the signed-in session fb is not needed for that.
 */
public class FB {

	public static void shareDialog(Facebook fb, String link) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, link);
		try {
			App.act.startActivity(Intent.createChooser(i, "Facebook"));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
