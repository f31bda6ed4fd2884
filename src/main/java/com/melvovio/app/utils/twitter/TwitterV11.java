/*
 * Holds the activity and the listener and routes login. An interactive login opens a TwitterDialog
 * on the activity, and that dialog later reports through the same listener. A non-interactive
 * login calls onError synchronously on the caller's thread. Nothing is reported when the listener
 * is null.
 */
package com.melvovio.app.utils.twitter;

import android.app.Activity;

/**
 * Signs in to Twitter (API v1.1). A silent login needs a stored session, which cannot exist here
 * because the sign-in service cannot be completed (see TwitterDialog), so it reports onError() at
 * once. An interactive login opens the sign-in dialog, which reports the outcome.
 */
public class TwitterV11 {
	private final Activity act;
	private final TwitterDialog.OnLoginListener listener;

	public TwitterV11(Activity act, TwitterDialog.OnLoginListener listener) {
		this.act = act;
		this.listener = listener;
	}

	public void login(boolean interactive) {
		if (interactive)
			new TwitterDialog(act, listener).show();
		else if (listener != null)
			listener.onError();
	}
}
