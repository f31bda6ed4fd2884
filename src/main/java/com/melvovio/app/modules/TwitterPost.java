/*
 * Shows one tweet found by searching a user's recent tweets. The "id" extra carries the tweet id
 * and the screen name joined by ';'. ParseTwitterTask fetches the search JSON in the background
 * and scans its "results" for the matching id. It builds a TCListObject2, which onPostExecute
 * shows as a one-item list.
 */
package com.melvovio.app.modules;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.UI;
import com.melvovio.tcanalytics.R;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TwitterPost extends TCActivity {
	TCListObject2 post;
	String id;
	String twittername;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.twitterpost);
		super.onCreate(savedInstanceState);
		
		UI.setTitle("Twitter");
		
		Bundle b = getIntent().getExtras();
		// For an extra "123;someuser", id becomes "123" and twittername "someuser"; an extra
		// without ';' throws at the next line.
		id = b.getString("id").split(";")[0];
		twittername = b.getString("id").split(";")[1];
		
		try {
			// The search runs in the background and onPostExecute shows the post. Any failure
			// leaves post null.
			new ParseTwitterTask().execute();
		} catch (Exception e) {
			e.printStackTrace();
			post = null;
		}
		
	}

	private class ParseTwitterTask extends AsyncTask<Void, Void, TCListObject2> {
		@Override
		protected TCListObject2 doInBackground(Void... item) {
			try {
				String HTML = Internet
						.request("http://search.twitter.com/search.json?q=from:@" + twittername, null);
				JSONObject jo = new JSONObject(HTML);
				if (jo.has("results")) {
					JSONArray ar = jo.getJSONArray("results");
					for (int i = 0; i < ar.length(); i++) {
						TCListObject2 object = new TCListObject2();

						JSONObject jobj = (JSONObject) ar.get(i);
						// Ids are compared as strings, so jobj.getString("id") must yield the same
						// decimal text the caller passed.
						if(!id.equals(jobj.getString("id"))) continue;
						object.img = jobj.getString("profile_image_url");

						String text = jobj.getString("text");
						// fromHtml decodes HTML entities in the tweet text into plain characters.
						text = Html.fromHtml(text).toString();
						object.params.put(R.id.text, text);

						String name = jobj.getString("from_user");
						name = Html.fromHtml(name).toString();
						object.params.put(R.id.sub1, name);

						String time = (jobj.getString("created_at"));
						// sub2 shows a relative "time ago" string; object.time is parsed
						// separately and stays unset if the Date constructor rejects the text.
						object.params.put(R.id.sub2, Converter.timeToTimeAgo(time));
						
						try {
							object.time = new Date(time);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						object.celLayout = R.layout.cell_tweet;
						
						// The first result with a matching id is returned, so any later results
						// are never read.
						return object;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Null covers a missing "results" key, no matching id, and any network or JSON error;
			// onPostExecute then leaves the list empty.
			return null;
		}

		@Override
		protected void onPostExecute(TCListObject2 result) {
			post = result;
			if(post != null)
				((ListView) findViewById(R.id.list)).setAdapter(new TCListObject2.TCListObjectAdapter2(Arrays.asList(post)));
		}
	}

}
