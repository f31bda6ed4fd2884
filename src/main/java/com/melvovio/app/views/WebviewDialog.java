/*
 * Shows a web page in a dialog with no title bar, and puts a progress dialog on top while each
 * page loads. The dialog's WebViewClient watches every navigation: once a URL containing
 * "submitted=1" is requested, it calls the listener and closes the dialog. The WebView and the
 * progress dialog are only built in onCreate, so loadScript and the client callbacks need the
 * dialog to have been shown first.
 */
package com.melvovio.app.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvovio.tcanalytics.R;

public class WebviewDialog extends Dialog {
	Context context = null;
	
	ProgressDialog progressdialog;

	/**
	 * Called when a submission URL is reached; it must not be null by then.
	 */
	OnCompleteListener listener;
	
	String url;

	public interface OnCompleteListener {
		public abstract void onComplete();
	}

	public WebviewDialog(Context context, String url, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		this.context = context;
		this.url = url;
	}

	WebView webview;

	private class WebViewDialogClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressdialog.show();

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For example, ".../form?submitted=1" ends the dialog, while any other URL is loaded
			// inside this same view.
			if(!url.contains("submitted=1")) {
				view.loadUrl(url);
			} else {
				listener.onComplete();
				dismiss();
			}

			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(progressdialog.isShowing())
				progressdialog.dismiss();
			
			webview.setVisibility(View.VISIBLE);
			super.onPageFinished(view, url);
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must run before addContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		progressdialog = new ProgressDialog(context);
		progressdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressdialog.setMessage(context.getString(R.string.loading));

		webview = new WebView(context);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setUseWideViewPort(true);
		webview.setWebViewClient(new WebViewDialogClient());
		webview.requestFocus(View.FOCUS_DOWN);
		webview.requestFocus();
		webview.loadUrl(url);

		addContentView(webview, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Wraps the code in an anonymous function run through a javascript: URL, so "a=1;" becomes
	 * "javascript:(function() { a=1;})()".
	 */
	public void loadScript(String string) {
		webview.loadUrl("javascript:(function() { " + string +	"})()");
		
	}
}
