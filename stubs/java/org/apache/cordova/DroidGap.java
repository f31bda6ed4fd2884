/* Stand-in for Apache Cordova 2.2 (org.apache.cordova.DroidGap): an Activity whose content is a
   vertical LinearLayout `root` holding the web view `appView`; loadUrl shows a page in it. No
   plugins and no JavaScript bridge. */
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;

public class DroidGap extends Activity implements CordovaInterface {
	protected LinearLayout root;
	protected CordovaWebView appView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init runs straight from onCreate in this stub; Cordova's DroidGap leaves the web view
		// unbuilt until loadUrl or an explicit init call.
		init();
	}

	private void init() {
		root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		appView = new CordovaWebView(this);
		appView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		appView.setWebViewClient(new CordovaWebViewClient(this, appView));
		appView.setWebChromeClient(new WebChromeClient());
		root.addView(appView);
		setContentView(root);
	}

	public void loadUrl(String url) {
		if (appView == null) {
			init();
		}
		appView.loadUrl(url);
	}

	public Context getContext() {
		return this;
	}

	public Activity getActivity() {
		return this;
	}
}
