/*
 * Shows web content chosen by intent extras: a URL loaded in the WebView (or handed to PdfUtil
 * when its path ends in "pdf"), a cached image, or an HTML fragment wrapped in a page. onCreate
 * sets a session cookie for the URL, configures the view and installs clients. These clients
 * record the last followed link, push every finished page onto the history stack, turn tel: links
 * into calls and pass downloads to other apps. onBackPressed uses that stack to choose between
 * stepping back in the WebView and closing. The img, html and url extras load in that order, so
 * when several are present the last load replaces the earlier ones.
 */
package com.melvovio.app.modules;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.PdfUtil;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.util.Stack;

public class Webview extends TCActivity {

	WebView webview;
	/**
	 * Last URL seen by shouldOverrideUrlLoading; it stays null until a link is followed, because
	 * onCreate stores the starting URL in a local variable of the same name.
	 */
	String url;
	/**
	 * URLs of finished pages in load order, pushed by onPageFinished and popped by onBackPressed;
	 * the same URL can appear more than once.
	 */
	Stack<String> history = new Stack<String>();

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing App.notify here means a screen that checks it on resume, as Location does,
		// finds it empty and hides the notification.
		UI.hideNotification(false);
		App.notify = "";
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to this screen logs the view again; analytics comes
		// from the "analytics" extra read in onCreate.
		if (getIntent().hasExtra("dynamic"))
			TCAnalytics.log(this, "/App/3213" + analytics
					+ "/dynamic/" + getIntent().getStringExtra("dynamic")
					+ "/view", "2");
		if (getIntent().hasExtra("form"))
			TCAnalytics.log(this, "/App/3213" + analytics
					+ "/form/" + getIntent().getStringExtra("form"), "1");
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.webview);
		super.onCreate(savedInstanceState);
		UI.show(R.id.loading);

		if (getIntent().hasExtra("analytics"))
			analytics = getIntent().getStringExtra("analytics");

		// All existing WebView cookies are removed, so only the session cookie is set for the
		// target URL. The 500 ms sleep runs on the main thread and delays opening by half a
		// second.
		String sessionid = "sessionid=" + TCAnalytics.getSessionid();
		if (sessionid != null && getIntent().hasExtra("url")) {
			CookieSyncManager.createInstance(Webview.this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(getIntent().getStringExtra("url"),
					sessionid);
			CookieSyncManager.getInstance().sync();
			SystemClock.sleep(500);
		}

		webview = (WebView) findViewById(R.id.wv);
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webview.setInitialScale(100);
		webview.getSettings().setPluginsEnabled(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// The page title replaces the screen title only while this activity is in front
				// and the last followed link contains "tap.cr"; the first page, loaded before any
				// link is followed, never sets it.
				if (title != null && title.length() > 0 && App.act.getClass() == Webview.class
						&& url != null && url.contains("tap.cr"))
					UI.setTitle(title);
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
				progress.setProgress(newProgress);
				// The bar hides at 100 and reappears for any lower value, so each new load shows
				// it again.
				if (newProgress == 100)
					progress.setVisibility(View.GONE);
				else
					progress.setVisibility(View.VISIBLE);
			}
		});

		webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String agent,
					String contentDisposition, String mimetype,
					long contentLength) {
				if (mimetype.split("/").length > 1 && mimetype.split("/")[1].equals("mp3")) {
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse(url), "audio/*");
						startActivity(intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Webview.this.url = url;
				// These tests look for the text anywhere in the URL. For "tel:12345", replaceFirst
				// leaves "12345" for the call, and returning true stops the WebView from loading
				// it.
				if (url.contains("opennativelauncher")) {
					home(null);
					return false;
				} else if (url.contains("tel:")) {
					String num = url.replaceFirst("tel:", "");
					Actions.doCall(num);
					return true;
				}

				view.loadUrl(url);
				return false;
			}

			public void onPageFinished(WebView view, String url) {
				// Pages reached through goBack are pushed too, so back navigation adds entries as
				// well as removing them.
				history.push(url);

				super.onPageFinished(view, url);
			};
		});

		Bundle bun = getIntent().getExtras();
		// noscroll and zoom both turn off the wide viewport and overview mode; zoom also sets the
		// initial scale in percent, for example 150 for 150%.
		if (bun.containsKey("noscroll")) {
			webview.getSettings().setBuiltInZoomControls(true);
			webview.getSettings().setUseWideViewPort(false);
			webview.getSettings().setLoadWithOverviewMode(false);
		}
		if (bun.containsKey("zoom")) {
			webview.setInitialScale(bun.getInt("zoom"));
			webview.getSettings().setUseWideViewPort(false);
			webview.getSettings().setLoadWithOverviewMode(false);
		}

		if (bun.containsKey("img")) {
			FastImageLoader il = new FastImageLoader();
			String html = "<html><img src='file://" + il.getPath(bun.getString("img")) + "' /></html>";
			webview.loadDataWithBaseURL("fake://NIETNODIG", html, "text/html", "UTF-8", null);
		}

		// The style extra is inserted into the head unchanged, so it must already be markup such
		// as a style element.
		if (bun.containsKey("html")) {
			String html = "";

			html += "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			html += "<html><head>"; 
			html += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />";
			if (bun.containsKey("style"))
				html += bun.getString("style");
			html += "</head>";
			html += "<body>";
			html += bun.getString("html");
			html += "</body></html>";

			webview.loadDataWithBaseURL("", html, "text/html", "utf-8", "");
		}

		if (bun.containsKey("url")) {
			if (bun.getString("url").split("\\?")[0].endsWith("pdf")) {
				PdfUtil pdf = new PdfUtil(this,
						new PdfUtil.PdfLoadFinishedListener() {
							@Override
							public void onFinished() {
								finish();
							}
						});
				pdf.showPdf(bun.getString("url"));
				return;
			} else {
				String url = bun.getString("url");
				if (url != null) {
					if (!url.startsWith("http"))
						url = "http://" + url;

					webview.loadUrl(url);
				}
			}
		}

		// Applied last, so it overrides the zoom controls enabled earlier, including by noscroll.
		if (bun.containsKey("nozoom")) {
			webview.getSettings().setBuiltInZoomControls(false);
		}
	}

	@Override
	public void onBackPressed() {
		if (webview == null) {
			super.onBackPressed();
		} else if (!history.empty()) {
			String current = webview.getOriginalUrl();

			// Drop the current page's entries from the history; once one matches, step back one
			// page, or close when there is no page before it.
			while (!history.isEmpty() && current != null) {
				// An entry not contained in the current URL ends the press with nothing visible
				// changing, although that entry has already been popped. A matching entry with no
				// earlier page keeps the loop popping.
				if (!current.contains(history.pop()))
					return;
				if (webview.canGoBack()) {
					webview.goBack();
					return;
				}
			}

			// Reached once the stack has been emptied or the WebView reports no original URL.
			super.onBackPressed();
		} else if (webview.canGoBack()) {
			webview.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
