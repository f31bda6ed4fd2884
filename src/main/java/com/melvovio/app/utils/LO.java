/*
 * Resolves appearance settings from DB's appearance table by controlname. getLo parses the value
 * column into an ARGB int and caches it in colors. getLoUrl turns an image value into an absolute
 * URL under baseimgurl, and getLoDrawable decodes the file FastImageLoader stored for that URL.
 * downloadImages clears the colour cache and prefetches every image URL in the table, so that
 * later getLoDrawable calls find the files on disk.
 */
package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's appearance ("LaunchOptions"): colours and images from the appearance table, one row
 * per controlname. Values are stored without the leading '#'.
 */
public class LO {
	/** Returned for keys that are missing or hold no colour. Login treats it as "not configured". */
	private static final int DEFAULT = 0xFFE3E3E3;

	// Filled lazily; cleared by downloadImages, which runs after each content download.
	private static HashMap<String, Integer> colors = new HashMap<String, Integer>();

	public static int getLo(String key) {
		Integer c = colors.get(key);
		if (c != null)
			return c;
		// A missing or empty value keeps DEFAULT, and unlike the exception path below that result
		// is cached.
		int color = DEFAULT;
		try {
			String value = DB.getObject("appearance", "controlname", key).get("value");
			// The '#' is added when absent: "FF0000" becomes "#FF0000", which is 0xFFFF0000, and
			// "#80FF0000" is parsed as given.
			if (value != null && value.length() > 0)
				color = Color.parseColor(value.startsWith("#") ? value : "#" + value);
		} catch (Exception e) {
			// no database yet or not a colour: the default, not cached
			return DEFAULT;
		}
		colors.put(key, color);
		return color;
	}

	/**
	 * The downloaded appearance image of key, or null when none is configured or it has not
	 * been downloaded yet.
	 */
	public static Drawable getLoDrawable(String key) {
		String url = getLoUrl(key);
		if (url == null)
			return null;
		// Only an existing local copy is used; no download starts here, so before downloadImages
		// has finished the result is null.
		String path = new FastImageLoader().getPath(url);
		if (path == null || !new File(path).exists())
			return null;
		Bitmap b = BitmapFactory.decodeFile(path);
		if (b == null)
			return null;
		return new BitmapDrawable(App.act.getResources(), b);
	}

	/** The image URL of key, or null when key holds no image. */
	public static String getLoUrl(String key) {
		String value;
		try {
			value = DB.getObject("appearance", "controlname", key).get("value");
		} catch (Exception e) {
			return null;
		}
		// Colour values fail isImage, so a key that holds a colour gives no URL.
		if (!isImage(value))
			return null;
		if (value.startsWith("http"))
			return value;
		// A leading slash is dropped, so "/img/a.png" and "img/a.png" give the same URL.
		return App.act.getString(R.string.baseimgurl) + (value.startsWith("/") ? value.substring(1) : value);
	}

	/**
	 * Fetches every appearance image on a background thread (some callers are on the UI
	 * thread) and forgets the cached colours, as the content has just been reloaded.
	 */
	public static void downloadImages() {
		// The cache is cleared first, so the next getLo call for each key reads the new value from
		// the database.
		colors.clear();
		final List<String> urls = new ArrayList<String>();
		// The URL list is built on the calling thread from the database; only the downloads move
		// to the new thread.
		for (TCObject row : DB.getListFromDb("appearance")) {
			String url = getLoUrl(row.get("controlname"));
			if (url != null)
				urls.add(url);
		}
		new Thread() {
			public void run() {
				FastImageLoader fil = new FastImageLoader();
				for (String url : urls)
					fil.downloadIfNotExists(url);
			}
		}.start();
	}

	private static boolean isImage(String value) {
		if (value == null || value.length() == 0)
			return false;
		// The check ignores case, so "Logo.PNG" counts as an image.
		String v = value.toLowerCase();
		return v.startsWith("http") || v.endsWith(".png") || v.endsWith(".jpg") || v.endsWith(".jpeg")
				|| v.endsWith(".gif");
	}
}
