/*
 * Tracks login state in the usermodule preferences and gates launcher entries that demand a login.
 * doLogin reports whether a login is needed; if it is, a LoginDialog collects credentials, signs
 * them with a time-based md5 hash, and posts them to checkLogin from a background CheckTask. When
 * the reply's settings object carries a userid, that id is saved, which makes isLoggedIn true from
 * then on, and the dialog closes and starts its target intent.
 */
package com.melvovio.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The signed-in user, kept in the "usermodule" preferences: "userid" (written by Login and
 * LoginDialog) and "cookie" (the mobile site's session, setPrefCookie).
 */
public class UserModule {

	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("usermodule", 0);
	}

	/** True with a session cookie or a user id; the id may still be unknown. */
	public static boolean isLoggedIn(Context c) {
		return prefs(c).getString("cookie", null) != null || getUserId(c) != null;
	}

	public static String getUserId(Context c) {
		return prefs(c).getString("userid", null);
	}

	public static void setPrefCookie(Context c, String cookie) {
		// commit writes synchronously, so the next isLoggedIn call already sees the cookie.
		prefs(c).edit().putString("cookie", cookie).commit();
	}

	/**
	 * True when the launcher asks for a login (its column usermodule is "1") and nobody is
	 * logged in: the caller then shows a LoginDialog instead of opening the module.
	 */
	public static boolean doLogin(Context c, TCObject launcher) {
		// The column is compared as an exact string, so a missing column or any value other than
		// "1" never asks for a login.
		return launcher.equals("usermodule", "1") && !isLoggedIn(c);
	}

	public static boolean doLogin(Context c, TCLauncherItem item) {
		// Looks up the launcher row by the item's id and applies the same rule.
		return doLogin(c, DB.getObject("launchers", "id", item.getId()));
	}

	/**
	 * Asks for login and password, checks them with checkLogin the way Login does, and on
	 * success stores the user id and opens the target.
	 */
	public static class LoginDialog extends Dialog {
		private String launcherId;
		private Intent target;

		public LoginDialog(Context context, String launcherId, Intent target) {
			super(context);
			// target may be null; then a successful login only closes the dialog.
			this.launcherId = launcherId;
			this.target = target;
		}

		public LoginDialog(Context context, TCLauncherItem item) {
			this(context, item.getId(), item.getIntent());
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setTitle(R.string.login);
			setContentView(R.layout.layout_user_module);
			((EditText) findViewById(R.id.login)).setHint(R.string.name);
			((EditText) findViewById(R.id.password)).setHint(R.string.password);
			findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					submit();
				}
			});
		}

		/**
		 * Runs on the UI thread and only builds the request; the network call happens in
		 * CheckTask.
		 */
		private void submit() {
			String salt = "SALT_PLACEHOLDER";
			String login = ((EditText) findViewById(R.id.login)).getText().toString();
			String password = ((EditText) findViewById(R.id.password)).getText().toString();

			// Request signature as in Login: md5(login + time + md5(password + salt) + salt)
			String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
			String hash = Converter.md5(login + curtime + Converter.md5(password + salt) + salt);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appid", "3213"));
			params.add(new BasicNameValuePair("launcherid", launcherId));
			params.add(new BasicNameValuePair("currenttimestamp", curtime));
			// Example: a device reporting manufacturer M, model X and release 9 sends android__M
			// X__9.
			params.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
			params.add(new BasicNameValuePair("lang", User.getLanguage(getContext())));
			params.add(new BasicNameValuePair("deviceid", User.getDeviceId()));
			params.add(new BasicNameValuePair("bundleid", getContext().getPackageName()));
			params.add(new BasicNameValuePair("login", login));
			params.add(new BasicNameValuePair("hash", hash));
			// Only the hash built from the password is sent, never the password itself.
			new CheckTask(params).execute();
		}

		private class CheckTask extends AsyncTask<Void, Void, String> {
			private List<NameValuePair> params;

			CheckTask(List<NameValuePair> params) {
				this.params = params;
			}

			@Override
			protected String doInBackground(Void... v) {
				try {
					// Any failure, whether from the request, bad JSON or a missing settings
					// object, ends as null and is reported as a failed login.
					JSONObject settings = new JSONObject(Internet.request("checkLogin", params)).getJSONObject("settings");
					return settings.has("userid") ? settings.getString("userid") : null;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String userid) {
				if (userid == null) {
					Toast.makeText(getContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				// The id is stored before dismiss, so isLoggedIn is already true when the target
				// activity starts.
				prefs(getContext()).edit().putString("userid", userid).commit();
				dismiss();
				if (target != null)
					getContext().startActivity(target);
			}
		}
	}
}
