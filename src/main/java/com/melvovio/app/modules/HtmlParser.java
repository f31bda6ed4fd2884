/*
 * Turns a fixed HTML snippet into UI rows by cutting known tags off the front of the string: h2
 * becomes a separator, h3 and p become plain cells.
 */
package com.melvovio.app.modules;

import android.os.Bundle;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

public class HtmlParser extends TCActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.container);
		String html = "<h2>From E34 / A21</h2><h3>+ From Antwerpen,</h3><p>take exit 24 'TURNHOUT-CENTRUM' and follow Kasterlee, Geel, Meerhout or take exit 22 'GIERLE' and follow Tielen, Lichtaart, Geel, Meerhout.</p>";

		// Each pass strips at most one h2, h3 and p, in that order; here the first pass uses up
		// all three.
		for (int i = 0; i < 30; i++) {
			if (html.startsWith("<h2>")) {
				int end = html.indexOf("</h2>");
				UI.addSep(html.substring(4, end));
				html = html.substring(end + 5);
			}
			if (html.startsWith("<h3>")) {
				int end = html.indexOf("</h3>");
				UI.addCell(html.substring(4, end), null, 0);
				html = html.substring(end + 5);
			}
			if (html.startsWith("<p>")) {
				int end = html.indexOf("</p>");
				UI.addCell(html.substring(3, end), null, 0);
				html = html.substring(end + 4);
			}
		}
	}


}
