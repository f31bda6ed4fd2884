/* Stand-in for the app's copy of the old Facebook Android SDK (com.facebook.android): a sign-in
   service that answers "not signed in". There is no Facebook here: authorize() reports a cancel,
   request() throws IOException("not signed in"). A token set by the app is kept, and the session
   counts as valid while that token has not expired. */
package com.melvovio.app.utils.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	private final String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/** Expiry time in milliseconds since the epoch; 0 means no expiry. */
	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/** No sign-in dialog exists: the listener hears a cancel at once. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onCancel();
	}

	/** No sign-in is ever pending, so activity results are ignored. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Graph requests cannot reach Facebook: always throws IOException("not signed in"). */
	public String request(String graphPath) throws IOException, MalformedURLException {
		throw new IOException("not signed in");
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
