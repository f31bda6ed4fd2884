/*
 * Builds a login form and, on submit, sends a signed request to two endpoints. The "pincode" flag
 * in the "MelvoVio" preferences decides whether the form shows one PIN field or name and password
 * fields. DownloadTask fetches the app data through "getApp", imports it into DB and may keep the
 * credentials, then chains GetCookieTask. GetCookieTask logs into the app's mobile site to capture
 * a PHPSESSID cookie, then opens the launcher and finishes. LoginTask separately calls
 * "checkLogin" and stores the returned user id. Both tasks start from submit, share its params
 * list, and neither waits on the other.
 */
package com.melvovio.app.modules;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.UserModule;
import com.melvovio.tcanalytics.R;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Login extends TCActivity {
	/**
	 * Set in onCreate; it must exist before addTextField runs, because each new field is appended
	 * to it.
	 */
	ViewGroup container;
	/**
	 * Keys are "pin", or "name" and "password"; submit looks the fields up by these exact keys.
	 */
	HashMap<String, EditText> fields = new HashMap<String, EditText>();
	/**
	 * Filled by submit and read again by stayLoggedIn on DownloadTask's background thread.
	 */
	String login,password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.conference_bag_layout);
		super.onCreate(savedInstanceState);
		findViewById(R.id.title).setVisibility(View.INVISIBLE);
		findViewById(R.id.description).setVisibility(View.GONE);
		findViewById(R.id.logincontainer).setVisibility(View.GONE);
		
		// A configured color equal to #e3e3e3 is swapped for white.
		int back = LO.getLo("launcherBackgroundColor");
		if(back == Color.parseColor("#e3e3e3")){
			back = Color.WHITE;
		}
		
		findViewById(R.id.main).setBackgroundColor(back);

		container = (ViewGroup) findViewById(R.id.container);

		SharedPreferences prefs = getSharedPreferences("MelvoVio", 0);
		// submit checks this same flag, so the fields it reads always match the fields created
		// here.
		if(prefs.getBoolean("pincode", false)){
			addTextField("PIN Code", "pin", InputType.TYPE_CLASS_NUMBER);
		} else {
			addTextField(getString(R.string.name), "name", InputType.TYPE_CLASS_TEXT);
			addTextField(getString(R.string.password), "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		
		int buttonbg = LO.getLo("buttonBackgroundColor");
		int buttontext = LO.getLo("textcolorButtons");
		
		// The same #e3e3e3 check applies to the button: such a background becomes black and such
		// text becomes white.
		if(buttonbg == Color.parseColor("#e3e3e3")){
			buttonbg = Color.BLACK;
		}
		
		if(buttontext == Color.parseColor("#e3e3e3")){
			buttontext = Color.WHITE;
		}

		Button submitbutton = (Button) findViewById(R.id.submit);
		submitbutton.setBackgroundColor(buttonbg);
		submitbutton.setText(getString(R.string.submit).toUpperCase());
		submitbutton.setTextColor(buttontext);
	}

	/**
	 * Fields appear in call order. A repeated name replaces the map entry, but the earlier view
	 * stays in the layout.
	 */
	public void addTextField(String hint, String name, int inputtype) {
		FormEditText fet = new FormEditText(this, hint);
		fet.setInputType(inputtype);
		container.addView(fet);
		fields.put(name, fet);
	}

	public void submit(View v) {
		String salt = "SALT_PLACEHOLDER";
		
		SharedPreferences prefs = getSharedPreferences("MelvoVio", 0);
		if(prefs.getBoolean("pincode", false)){
			// In PIN mode the PIN serves as both login and password.
			login = fields.get("pin").getText().toString();
			password = fields.get("pin").getText().toString();
		} else {
			login = fields.get("name").getText().toString();
			password = fields.get("password").getText().toString();
		}
		
		// Request signature: md5(login + time + md5(password + salt) + salt)
		String curtime = String.valueOf((int)(System.currentTimeMillis() / 1000));
		// stayLoggedIn stores this same salted hash, never the plain password.
		String passhash = Converter.md5(password + salt);
		String hash = Converter.md5(login + curtime + passhash + salt);

		String bundle = getPackageName();
		List<NameValuePair> postparams = new ArrayList<NameValuePair>();
		postparams.add(new BasicNameValuePair("appid", "3213"));
		// The sync timestamp comes from the stored app record, and is "" when the record lacks
		// one.
		postparams.add(new BasicNameValuePair("timestamp", DB.getObject("app", "id", "3213").get("timestamp", "")));
		postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
		// Produces a value such as "android__Maker Model__9": manufacturer and model separated by
		// a space, with "__" around them.
		postparams.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
		postparams.add(new BasicNameValuePair("lang", User.getLanguage(this)));
		postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId()));
		postparams.add(new BasicNameValuePair("bundleid", bundle));
		postparams.add(new BasicNameValuePair("login", login));
		postparams.add(new BasicNameValuePair("hash", hash));
		// Both tasks get the same list instance.
		new DownloadTask(postparams, login, password).execute();
		new LoginTask(postparams).execute();
	}

	/**
	 * Called from DownloadTask.doInBackground only when the server setting "stayloggedin" is "1".
	 * commit writes synchronously, which is acceptable on that background thread.
	 */
	private void stayLoggedIn(){
		SharedPreferences pref = getSharedPreferences("MelvoVio",0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("login", login);
		edit.putString("passhash", Converter.md5(password + "SALT_PLACEHOLDER"));
		edit.putBoolean("stayLogged", true);
		edit.commit();
	}
	
	/**
	 * A full-width field 40dp tall with a 20px bottom margin. The gradient's two equal colors give
	 * a solid white fill inside a 2dp #e3e3e3 border.
	 */
	private class FormEditText extends EditText {

		public FormEditText(Context context, String hint) {
			super(context);
			setHint(hint);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) Converter.convertDpToPixel(40, context));
			lp.setMargins(0, 0, 0, 20);
			setLayoutParams(lp);

			GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.WHITE, Color.WHITE});
			bg.setStroke((int) Converter.convertDpToPixel(2, context), Color.parseColor("#e3e3e3"));
			setBackgroundDrawable(bg);
		}
	}

	/**
	 * The dialog it shows cannot be cancelled. On failure it is dismissed here; on success it
	 * stays up until GetCookieTask finishes.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, Boolean>{
		ProgressDialog dialog;
		List<NameValuePair> postparams;
		/**
		 * Captured at submit time for the form login that GetCookieTask posts.
		 */
		String user, password;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(Login.this);

			dialog.setMessage(getString(R.string.loading));
			dialog.setCancelable(false);
			dialog.show();
		}

		public DownloadTask(List<NameValuePair> postparams, String user, String password) {
			this.postparams = postparams;
			this.user = user;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean t = false;
			try {
				DB.openDataBase();
				String json = Internet.request("getApp", postparams);
				if(json.length() > 0){
					// Tables are created before the JSON import below.
					DB.createTables();
					
					try{
						// This check has its own try, so a missing "checklogin", "settings" or
						// "stayloggedin" key only skips keeping the credentials. The data import
						// still runs.
						JSONObject obj = new JSONObject(json);
						JSONObject checklogin = obj.getJSONObject("checklogin");
						JSONObject loginsettings = checklogin.getJSONObject("settings");
						String stayLog = loginsettings.getString("stayloggedin");
						if(stayLog.equals("1")){
							stayLoggedIn();
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
					
					t = DB.jsonToDB(json, null);
					User.getLanguage(Login.this);
					TCApplication.updatelanguage(getBaseContext());

					// A failed image download is only printed and does not change the result.
					try {
						LO.downloadImages();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return t;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Every false result produces the same toast, including an empty response and
			// exceptions.
			if(success){
				// The dialog is left showing; GetCookieTask dismisses it.
				new GetCookieTask().execute();
			} else {
				Toast.makeText(Login.this, "Invalid password.", Toast.LENGTH_SHORT).show();
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}

			super.onPostExecute(success);
		}

		// Logs into the mobile site to obtain the PHP session cookie
		private class GetCookieTask extends AsyncTask<Void, Void, Boolean>{
			/**
			 * Stays null unless a PHPSESSID cookie is found in either response.
			 */
			private String cookie;

			@Override
			protected Boolean doInBackground(Void... params) {
				TCObject app = DB.getFirstObject("app");
				// The login URL is built from the first stored app record's subdomain, lowercased.
				String url = "http://" + app.get("subdomain").toLowerCase() + ".m.mobilesite.example/users/login/3213";

				HttpResponse response = null;
				try{
					URI uri = URI.create(url);
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost post = new HttpPost(uri);

					// The GET runs first to get a session, then the POST reuses the same
					// DefaultHttpClient, whose cookie store carries cookies between the two
					// requests.
					HttpGet get = new HttpGet(uri);
					response = httpclient.execute(get);

					Header[] headers = response.getAllHeaders();

					String s = "Set-Cookie";
					// Only the first Set-Cookie header is parsed, because of the break.
					// HttpCookie.parse accepts the "Set-Cookie:" prefix that Header.toString
					// includes.
					for(Header h : headers){
						if(h.getName().equals(s)){
							List<HttpCookie> cookies = HttpCookie.parse(h.toString());
							for(HttpCookie c : cookies){
								if(c.getName().equals("PHPSESSID")){
									cookie = c.getName() + "=" + c.getValue();
								}
							}
							break;
						}
					}

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("username", user));
					nameValuePairs.add(new BasicNameValuePair("password", password));
					nameValuePairs.add(new BasicNameValuePair("postback","postback"));
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					// A PHPSESSID from the POST replaces the one from the GET; otherwise the GET's
					// value stays.
					response = httpclient.execute(post);
					headers = response.getAllHeaders();

					for(Header h : headers){
						if(h.getName().equals(s)){
							List<HttpCookie> cookies = HttpCookie.parse(h.toString());
							for(HttpCookie c : cookies){
								if(c.getName().equals("PHPSESSID")){
									cookie = c.getName() + "=" + c.getValue();
								}
							}
							break;
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				// Null only if the GET threw. If the POST throws, response still holds the GET
				// response, and that status decides the result.
				if(response == null){
					return false;
				}
				// A 302 counts as success as well as a 200.
				return (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 302);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);

				if(dialog.isShowing()){
					dialog.dismiss();
				}

				// The cookie is saved only on success, but the launcher below starts in either
				// case.
				if(result){
					UserModule.setPrefCookie(getBaseContext(), cookie);
				}

				TCObject app = DB.getObject("app", "id", "3213");
				if(app.has("apptypeid")){
					// App.typeid must be set before the launcher intent is built.
					App.typeid = app.get("apptypeid");
				}
				
				Intent i = LauncherUtil.getLauncher();

				startActivity(i);
				// finish removes the login screen from the back stack.
				finish();
			}
		}

	}

	/**
	 * Runs independently of DownloadTask; its errors are only printed.
	 */
	public class LoginTask extends AsyncTask<Void, Void, Void> {
		List<NameValuePair> postparams;

		public LoginTask(List<NameValuePair> postparams) {
			this.postparams = postparams;
		}

		@Override
		protected Void doInBackground(Void... params) {
			String json = Internet.request("checkLogin", postparams);

			try {
				JSONObject obj = new JSONObject(json);

				// The user id is stored only when both "settings" and "userid" are present.
				if(obj.has("settings")){
					JSONObject settings = obj.getJSONObject("settings");
					if(settings.has("userid")){
						String userid = settings.getString("userid");
						setPref(getBaseContext(), userid);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the background thread: it saves the id to the "usermodule" preferences, then
		 * starts PersonalProgramSync.search.
		 */
		private void setPref(Context context, String userid) {
			SharedPreferences pref = context.getSharedPreferences("usermodule", 0);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("userid", userid);
			edit.commit();

			PersonalProgramSync.search(context);
		}
	}

}
