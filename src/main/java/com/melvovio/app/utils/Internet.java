/*
 * Wraps HttpURLConnection for the app's gateway calls. request turns method into a full URL,
 * writes params as a UTF-8 form body when given, and reads the whole response as a UTF-8 string;
 * every failure, including an HTTP status of 400 or more, comes back as "". The two-argument form
 * uses App.act as its Context, and required checks connectivity through Check and closes App.act
 * when offline.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.widget.Toast;

import com.melvovio.tcanalytics.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Synchronous HTTP calls to the API gateway; run them off the main thread.
 */
public class Internet {

	public static String request(String method, List<NameValuePair> params) {
		return request(method, params, App.act);
	}

	/**
	 * POSTs params as a form (GET when params is null) to a URL, or, for a bare method name such
	 * as "getApp", to the gateway (string basecallurl). Returns the body, or "" on any failure.
	 */
	public static String request(String method, List<NameValuePair> params, Context c) {
		HttpURLConnection con = null;
		try {
			// For example "getApp" becomes basecallurl + "getApp", while anything starting with
			// "http" (https included) is used as given.
			String url = method.startsWith("http") ? method : c.getString(R.string.basecallurl) + method;
			con = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts are in milliseconds; when one runs out an exception is thrown and the catch
			// below returns "".
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			if (params != null) {
				StringBuilder form = new StringBuilder();
				for (NameValuePair p : params) {
					// The '&' is written only before the second and later pairs, and URLEncoder
					// turns spaces into '+': [a=1, b="x y"] gives "a=1&b=x+y". A null value is
					// sent as an empty one.
					form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(p.getName(), "UTF-8"));
					form.append("=").append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
				}
				// Enabling output makes HttpURLConnection send a POST; when params is null this is
				// skipped and the request stays a GET.
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = con.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
			// For an error status getInputStream would throw; returning here gives the same ""
			// that every other failure gives.
			if (con.getResponseCode() >= 400)
				return "";
			InputStream in = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return "";
		} finally {
			// Runs on every path, including the early return and the catch, so the connection is
			// always released.
			if (con != null)
				con.disconnect();
		}
	}

	/** For screens that need the network: when offline, says so and closes App.act. */
	public static void required() {
		if (!Check.isConnectedToInternet()) {
			Toast.makeText(App.act, R.string.internetrequired, Toast.LENGTH_LONG).show();
			App.act.finish();
		}
	}
}
