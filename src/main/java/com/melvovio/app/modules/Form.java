/*
 * Shows a web form in a Cordova web view. onCreate sets the analytics session id as a cookie for
 * the form URL, adds a progress bar, loads the page and installs a page client, a chrome client
 * and a JavaScript bridge named jsinterface. After each page load, date inputs are made read-only
 * and their clicks are sent through the bridge to a native date picker. The picked date is written
 * back into the field by injected script. The page client records the first and current URLs,
 * which onBackPressed uses to choose between web history and leaving.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ProgressBar;

import com.melvovio.app.TCDroidgap;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.Calendar;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;

public class Form extends TCDroidgap {

	/**
	 * Set from the first page that finishes loading and never changed after; back navigation stops
	 * there.
	 */
	String firsturl;
	String url;

	ProgressBar progressbar;

	@Override
	protected void onResume() {
		super.onResume();

		// Logs a view of the named form on every resume, not only on creation.
		if (getIntent().hasExtra("form"))
			TCAnalytics.log(this, "/App/3213"+analytics+"/form/"
					+ getIntent().getStringExtra("form"), "1");

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String sessionid = "sessionid=" + TCAnalytics.getSessionid();

		if (sessionid != null && getIntent().hasExtra("url")) {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			// Existing cookies are dropped so only the session cookie is present, then synced to
			// storage before the page is requested.
			cookieManager.removeAllCookie();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(getIntent().getStringExtra("url"), sessionid);
			CookieSyncManager.getInstance().sync();

			SystemClock.sleep(500);
		}

		url = getIntent().getStringExtra("url");

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.progressbar, null);

		progressbar = (ProgressBar) v.findViewById(R.id.progress);

		// root and appView come from the Cordova base class.
		root.addView(v);

		super.loadUrl(url);
		appView.setWebViewClient(new MyCordovaWebViewClient(this, appView));
		appView.setWebChromeClient(new GapClient(this));
		appView.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");
		appView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean eventConsumed = false;
				// Back is acted on when the key is released and counts as consumed; other keys go
				// to the activity's onKeyDown.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					onBackPressed();
					eventConsumed = true;
				} else {
					eventConsumed = onKeyDown(keyCode, event);
				}

				return eventConsumed;
			}
		});

		WebSettings ws = appView.getSettings();
		ws.setUserAgentString(ws.getUserAgentString() + " NativeAppAndroid");

	}

	@Override
	public void onBackPressed() {

		// Web history is used only before submission and away from the first page; after first
		// then page2, one back returns to first and the next leaves.
		if (url != null && !url.contains("submitted=1") && appView != null && firsturl != null) {
			if (appView.canGoBack() && !firsturl.equals(url)) {

				appView.goBack();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	public void loadScript(String script) {
		appView.loadUrl("javascript:(function() { " + script + "})()");
	}

	private static String toJsString(String value) {
		if (value == null)
			return "null";
		StringBuilder sb = new StringBuilder("'");
		for (char c : value.toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.append("'").toString();
	}

	public class MyCordovaWebViewClient extends CordovaWebViewClient {

		public MyCordovaWebViewClient(CordovaInterface cordova, CordovaWebView view) {
			super(cordova, view);
		}

		public void onPageFinished(WebView view, String url) {

			if (Form.this.firsturl == null)
				Form.this.firsturl = url;

			Form.this.url = url;

			// Uses jQuery from the page; read-only date inputs cannot be typed into, so clicks go
			// to the native picker.
			loadScript("$('input[type=\"date\"]').attr('readonly', 'readonly');"
					+ "$('input[type=\"date\"]').click(function(e) {"
					+ "window.jsinterface.openDatePicker(e.target.id);" + "});");

			super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean eventconsumed = false;

			// Both special URLs return false. submitted=1 shows a confirmation, and cancelling it
			// closes the activity.
			if (url.contains("opennativelauncher")) {
				Form.this.home(null);
			} else if (url.contains("submitted=1")) {

				AlertDialog.Builder alertbox = new AlertDialog.Builder(Form.this);
				alertbox.setMessage("Your form has been submitted");
				alertbox.setPositiveButton("Ok", null);

				alertbox.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						Form.this.finish();
					}
				});

				alertbox.show();

			} else {
				eventconsumed = super.shouldOverrideUrlLoading(view, url);
			}

			return eventconsumed;
		}

	}

	private class JavaScriptInterface {

		public void openDatePicker(final String id) {

			// The bridge calls in on a thread of its own; the dialog is built and shown on the UI
			// thread.
			runOnUiThread(new Runnable() {

				public void run() {
					Calendar now = Calendar.getInstance();

					DatePickerDialog dpd = new DatePickerDialog(Form.this, new DatePickerDialog.OnDateSetListener() {

						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

							// Picker months are zero-based, so month index 2 is written as 3,
							// giving day-3-year.
							final String date = dayOfMonth + "-" + (monthOfYear + 1) + "-" + year;
							runOnUiThread(new Runnable() {

								public void run() {
									// Only the id needs escaping; the date holds just digits and
									// dashes.
									loadScript("$(document.getElementById(" + toJsString(id) + ")).val('" + date + "');");
								}
							});
						}
					}, now.get(Calendar.YEAR), // Initial year selection
							now.get(Calendar.MONTH), // Initial month selection
							now.get(Calendar.DAY_OF_MONTH) // Initial day
															// selection
							);
					dpd.show();
				}
			});
		}
	}

	public class GapClient extends WebChromeClient {
		Context mCtx;

		public GapClient(Context ctx) {
			mCtx = ctx;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// The title is applied only when this form is the current activity, the title is
			// non-empty and the URL matches the forms host.
			if (title != null && title.length() > 0 && App.act.getClass() == Form.class
					&& url != null && url.contains("forms.example")) {
				UI.setTitle(title);
			}
			super.onReceivedTitle(view, title);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			AlertDialog.Builder alertBldr = new AlertDialog.Builder(mCtx);

			alertBldr.setMessage(message);
			alertBldr.setTitle("Alert");

			alertBldr.show();
			result.confirm();

			return true;
		}

		/**
		 * The bar stays visible during loading and is hidden when progress reaches 100.
		 */
		public void onProgressChanged(WebView view, int newProgress) {
			progressbar.setProgress(newProgress);
			if (newProgress != 100)
				progressbar.setVisibility(View.VISIBLE);
			if (newProgress == 100)
				progressbar.setVisibility(View.GONE);
		}
	}
}
