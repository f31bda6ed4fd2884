/*
 * Stateless helpers that scale dp values, hash strings, and turn server date and time strings into
 * display text and back. The parsing helpers fall back instead of throwing; only md5 throws.
 */
package com.melvovio.app.utils;

import android.content.Context;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Unit, hash, date and time conversions.
 */
public class Converter {

	public static float convertDpToPixel(float dp, Context c) {
		// Scales by the display density: 10 dp is 20 px at density 2.0.
		return dp * c.getResources().getDisplayMetrics().density;
	}

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			// Each byte becomes two hex digits, so the result is always 32 characters; a null s
			// fails inside the try and surfaces as a RuntimeException.
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * "12 Mar 2013 - 14 Mar 2013" for a range, "12 Mar 2013" when both give the same day or one
	 * is missing. Takes "yyyy-MM-dd", optionally followed by a time; other text is shown as is.
	 */
	public static String datesToString(String from, String to) {
		String f = date(from), t = date(to);
		// Both sides are compared after formatting, so a from and a to with different times on one
		// day give a single date.
		if (t.length() == 0 || f.equals(t))
			return f;
		if (f.length() == 0)
			return t;
		return f + " - " + t;
	}

	private static String date(String s) {
		if (s == null)
			return "";
		try {
			// Only the first ten characters are parsed, so any time part is dropped; text shorter
			// than ten characters throws and comes back unchanged. The month name follows the
			// device locale.
			Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s.substring(0, 10));
			return new SimpleDateFormat("d MMM yyyy").format(d);
		} catch (Exception e) {
			return s;
		}
	}

	/** Decodes \\uXXXX escapes. */
	public static String unicodeToString(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
				try {
					out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
				}
			}
			out.append(s.charAt(i++));
		}
		return out.toString();
	}

	/** Minutes since midnight of "9h30", "09h30" or "09:30[:00]"; 0 when unreadable. */
	public static int timeToInt(String time) {
		try {
			String[] p = time.trim().split("[^0-9]+");
			// Splits on runs of non-digits: "09h30" gives 9*60+30 = 570; seconds are ignored, and
			// null or text starting with a non-digit ends in the catch as 0.
			return Integer.parseInt(p[0]) * 60 + (p.length > 1 ? Integer.parseInt(p[1]) : 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/** "HH:mm" for minutes since midnight. */
	public static String intToTime(int minutes) {
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/** Relative label for a Twitter created_at date; "" when it cannot be read. */
	public static String timeToTimeAgo(String createdAt) {
		String[] formats = { "EEE, dd MMM yyyy HH:mm:ss Z", "EEE MMM dd HH:mm:ss Z yyyy" };
		for (String f : formats) {
			try {
				return dateToTimeAgo(new SimpleDateFormat(f, Locale.US).parse(createdAt));
			} catch (Exception e) {
			}
		}
		return "";
	}

	/** Relative label: "45s", "3m", "5h" or "2d". */
	public static String dateToTimeAgo(Date date) {
		// Future dates clamp to 0s; 7,200 seconds ago gives "2h", counting whole units only.
		long s = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
		if (s < 60)
			return s + "s";
		if (s < 3600)
			return s / 60 + "m";
		if (s < 86400)
			return s / 3600 + "h";
		return s / 86400 + "d";
	}
}
