/*
 * Gives activities a Facebook login step. onCreate makes the client, and authorize restores a
 * saved token and expiry from activity-private preferences. If the session isn't valid, it runs
 * login asking for publish_stream, saves the new token, calls the subclass's onAuthorize, then
 * logs the user's Facebook id through TCAnalytics. onActivityResult hands results back to the
 * client so that login can finish.
 */
package com.melvovio.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.facebook.DialogError;
import com.melvovio.app.utils.facebook.Facebook;
import com.melvovio.app.utils.facebook.FacebookError;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import org.json.JSONObject;

public abstract class FBActivity extends TCActivity{
	protected Facebook facebook;
	private SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String fbappid = App.act.getString(R.string.fb_appid);
		if (facebook == null)
			facebook = new Facebook(fbappid);
	}
	
	protected void authorize(final int requestcode) {
		prefs = getPreferences(Context.MODE_PRIVATE);
		String access_token = prefs.getString("access_token", null);
		// A stored expiry of 0 means none was saved, so the client's own value is left unchanged.
		long expires = prefs.getLong("access_expires", 0);
		if(access_token != null) {
			facebook.setAccessToken(access_token);
		}
		if(expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// Login runs only when the restored token gives no valid session; otherwise onAuthorize is
		// called at once.
		if (!facebook.isSessionValid()) {
			facebook.authorize(App.act, new String[] {"publish_stream"},
					new Facebook.DialogListener() {
				public void onFacebookError(FacebookError e) {}
				public void onError(DialogError e) {}
				public void onComplete(Bundle values) {
					SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("access_token",
                    		facebook.getAccessToken());
                    editor.putLong("access_expires",
                    		facebook.getAccessExpires());
                    editor.commit();
                    
					// Cancel and error callbacks never reach onAuthorize, so subclasses hear only
					// of completed logins.
					onAuthorize(requestcode);
					
					// Fetches the "me" record off the calling thread and logs its id; any failure
					// is printed and dropped.
					new Thread(new Runnable() {
						public void run() {
							try {
								JSONObject jobj = new JSONObject(facebook.request("me"));
								String fbid = jobj.getString("id");
								TCAnalytics.log(FBActivity.this, "fbid", fbid);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
				public void onCancel() {}
			});
		} else {
			onAuthorize(requestcode);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the client so a login begun in authorize can complete.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public abstract void onAuthorize(int requestcode);
}
