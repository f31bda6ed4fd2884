/*
 * Sends page hits to the analytics log endpoint as GET requests, and ignores any failure. log
 * builds the full query string on the caller's thread, reading or creating the shared session id.
 * It then hands the request to a single daemon worker, so hits go out one at a time in the order
 * they were queued. getSessionid and stopSession share the static sessionid under the class lock,
 * so a log call that follows a stop gets a fresh id.
 */
package com.melvovio.tcanalytics;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Page hits for the analytics service. Each hit is one GET, sent in the background in call order:
 * http://analytics.staging.example/0.2/analyticsservice/log?sessionid=..&path=..&value=..&bundle=..
 * Failures are ignored. A session id is made on first use and dropped by stopSession.
 */
public class TCAnalytics {
	static final String LOG_URL = "http://analytics.staging.example/0.2/analyticsservice/log";

	private static String sessionid;
	/**
	 * One worker keeps the hits in order; being a daemon thread, it never keeps the process alive
	 * for pending hits.
	 */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "TCAnalytics");
			t.setDaemon(true);
			return t;
		}
	});

	/** path is the page ("/App/3213/.../detail/7"), value the kind of hit ("1" list, "2" detail, "5" action) or data. */
	public static void log(Context context, String path, String value) {
		// The URL is built before the hit is queued, so a later stopSession does not change this
		// hit's session; a null context sends an empty bundle.
		final String url = LOG_URL + "?sessionid=" + enc(getSessionid()) + "&path=" + enc(path) + "&value="
				+ enc(value) + "&bundle=" + enc(context == null ? "" : context.getPackageName());
		sender.execute(new Runnable() {
			public void run() {
				HttpURLConnection con = null;
				try {
					con = (HttpURLConnection) new URL(url).openConnection();
					con.setConnectTimeout(5000);
					con.setReadTimeout(5000);
					// Reading the response code is what makes the request go out; the body is
					// never read.
					con.getResponseCode();
				} catch (Exception e) {
					// Analytics must never disturb the app.
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		});
	}

	public static synchronized String getSessionid() {
		if (sessionid == null)
			sessionid = UUID.randomUUID().toString();
		return sessionid;
	}

	/** Ends the session; the next hit starts a new one. */
	public static synchronized void stopSession(Context context) {
		sessionid = null;
	}

	private static String enc(String s) {
		try {
			// Null becomes an empty parameter rather than the text null, and any encoding failure
			// also yields an empty value.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
