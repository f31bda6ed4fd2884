/*
 * Holds one launcher cell's values, set once in the constructor and read through getters; only
 * defaulticon is public and can be changed. No value is checked: a null intent or a negative
 * noticount is kept as given.
 */
package com.melvovio.app.utils;

import android.content.Intent;

/**
 * One launcher cell: the launcher's id, its title, icon url ("" = use defaulticon), the Intent it
 * opens and the number of unread notifications shown as a badge.
 */
public class TCLauncherItem {
	private String id, text, iconurl;
	private Intent intent;
	public int defaulticon;
	private int noticount;

	public TCLauncherItem(String id, String text, String iconurl, int defaulticon,
			Intent intent, int noticount) {
		super();
		this.id = id;
		this.text = text;
		this.iconurl = iconurl;
		this.intent = intent;
		this.defaulticon = defaulticon;
		this.noticount = noticount;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getIconurl() {
		return iconurl;
	}

	public Intent getIntent() {
		return intent;
	}

	public int getNoticount() {
		return noticount;
	}

}
