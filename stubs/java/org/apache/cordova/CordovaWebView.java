/* Stand-in for Apache Cordova 2.2 (org.apache.cordova.CordovaWebView): a plain WebView with
   JavaScript and DOM storage on; no plugin bridge. */
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class CordovaWebView extends WebView {
	public CordovaWebView(Context context) {
		super(context);
		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
	}
}
