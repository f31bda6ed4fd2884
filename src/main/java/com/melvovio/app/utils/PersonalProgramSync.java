/*
 * Runs on a background thread with the application context, and only when UserModule has a user
 * id. The reply comes from Internet.request; on failure that reply is "", and JSONObject throws on
 * it. Each returned sessionid is inserted only when the favorites table has no row for it, so
 * repeated runs add no duplicates.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;
import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the logged-in user's personal programme from the gateway (getPersonalProgram, params
 * appid and userid; answer {"favorites":[{"sessionid":"12"}, ...]}) and adds the sessions not yet
 * there to the local favorites table. Local favorites are kept; nothing is removed.
 */
public class PersonalProgramSync {

	public static void search(Context context) {
		// Using the application context keeps the long-running thread from holding on to an
		// activity.
		final Context c = context.getApplicationContext();
		final String userid = UserModule.getUserId(c);
		if (userid == null)
			return;
		new Thread(new Runnable() {
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("appid", "3213"));
				params.add(new BasicNameValuePair("userid", userid));
				String response = Internet.request("getPersonalProgram", params, c);
				try {
					JSONArray ja = new JSONObject(response).getJSONArray("favorites");
					// The database is opened before the first lookup.
					DB.openDataBase(c);
					for (int i = 0; i < ja.length(); i++) {
						// An entry without a sessionid throws and ends the loop; rows already
						// added stay.
						String sessionid = ja.getJSONObject(i).getString("sessionid");
						// A count of zero means the session is not yet a favorite.
						if (DB.getSize("favorites", "sessionid", sessionid) == 0) {
							ContentValues cv = new ContentValues();
							cv.put("sessionid", sessionid);
							DB.add("favorites", cv);
						}
					}
				} catch (Exception e) {
					// No programme, not logged in on the server, or offline: local favorites stay.
				}
			}
		}).start();
	}
}
