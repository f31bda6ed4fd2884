/*
 * Shows a tabbed screen of news, Twitter and Facebook content for one record, chosen by the
 * intent's type and id extras. onCreate reads the extras, loads the matching social record and
 * styles the header, then setupTabs adds a tab only for each source that has data and calls
 * onTabChanged for the first one. onTabChanged recolours every tab and starts the loader for the
 * selected source. Each loader is an AsyncTask that fetches off the UI thread and fills its list
 * view on the UI thread, and the Twitter, Facebook and photo loaders skip starting while their
 * loading view is visible. News is read from the local database, tweets from the record's search
 * URL, and Facebook posts and photos from remote JSON, while the header buttons and a context menu
 * share or refresh.
 */
package com.melvovio.app.restoflavor.modules;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melvovio.app.FBActivity;
import com.melvovio.app.modules.Gallery;
import com.melvovio.app.modules.NewsDetail;
import com.melvovio.app.modules.TwitterDetail;
import com.melvovio.app.modules.Webview;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.FB;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCDBHelper;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the tab-change listener, so every tab switch, including the explicit call at
 * the end of setupTabs, goes through onTabChanged.
 */
public class SocialMediaTabs extends FBActivity implements TabHost.OnTabChangeListener {
	private TabHost tabHost;
	/**
	 * Taken from the intent; used as the lookup key for the social and news records and, quoted,
	 * as the column name in the news query.
	 */
	private String type;
	private String id;
	/**
	 * The social record for type and id. Its twittersearchurl, facebookid and photostreamurl
	 * values decide which tabs exist and where they load from.
	 */
	private TCObject social;
	Context context;

	/**
	 * The layout is set before super.onCreate, and the intent extras must be read before
	 * setupTabs, because the tab decisions depend on type, id and social.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.resto_mediatabs);
		super.onCreate(savedInstanceState);

		context = this;

		// Each extra is copied only when present, so a missing one leaves the field null.
		if (getIntent().hasExtra("analytics")) analytics = getIntent().getStringExtra("analytics");
		if (getIntent().hasExtra("id")) id = getIntent().getStringExtra("id");
		if (getIntent().hasExtra("type")) type = getIntent().getStringExtra("type");

		// setupTabs reads this object without a null check, so a social record matching type and
		// id is expected to exist.
		social = DB.getObject("social", type, id);

		// The header's search button is reused as a share button and the toleft button as a
		// refresh button, both tinted with the layout's navigation colour.
		UI.show(R.id.searchbtn);
		((ImageView) findViewById(R.id.searchbtn)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_share, LO.getLo("navigationColor")));

		UI.show(R.id.toleft);
		((ImageView) findViewById(R.id.toleft)).setImageDrawable(UI.getColorOverlay(R.drawable.icon_refresh, LO.getLo("navigationColor")));

		findViewById(R.id.tabs).setBackgroundColor(LO.getLo("backgroundColor"));

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setBackgroundColor(Color.WHITE);
		tabHost.setOnTabChangedListener(this);

		findViewById(R.id.sep).setBackgroundColor(LO.getLo("topTabBackgroundcolorHigh"));

		setupTabs();
	}

	/**
	 * Logs a page view on every resume, not just the first, with the analytics value spliced into
	 * the path.
	 */
	@Override
	public void onResume() {
		super.onResume();
		TCAnalytics.log(this, "/App/3213" + analytics + "/news", "1");
	}

	/**
	 * Shares a plain-text link built from the subdomain of the app record with id 3213. A missing
	 * subdomain falls back to an empty string, and the user picks the target app from a chooser.
	 */
	public void search(View v) {
		TCObject app = DB.getFirstObject("app", "id", "3213");
		String subdomain = app.get("subdomain", "");
		String link = "http://" + subdomain + ".m.tap.cr";
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, link);
		startActivity(Intent.createChooser(i, "Complete action using:"));
	}

	/**
	 * Reloads only the Twitter or Facebook tab. The news tab and any other tab are ignored, and a
	 * load already in progress is not restarted because of the loading-view check.
	 */
	public void save(View v) {
		if (tabHost.getCurrentTabTag().equals("Twitter")) {
			parseTwitter();
		} else if (tabHost.getCurrentTabTag().equals("Facebook")) {
			parseFacebook();
		}
	}

	/**
	 * Item ids 0 and 1 must match the cases in onMenuItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, 0, 0, "Facebook");
		menu.add(0, 1, 0, "Twitter");
	}

	/**
	 * Item 0 goes through authorize(0), and the share dialog opens later in onAuthorize once
	 * authorisation completes.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			authorize(0);
			break;
		case 1:
			postTwitter();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Builds the same link as search and hands it to the share dialog along with the inherited
	 * facebook session.
	 */
	@Override
	public void onAuthorize(int requestcode) {
		TCObject app = DB.getFirstObject("app", "id", "3213");
		String subdomain = app.get("subdomain", "");
		String link = "http://" + subdomain + ".m.tap.cr";
		FB.shareDialog(facebook, link);
	}

	public void postTwitter() {

	}

	/**
	 * setup() must run before any addTab call. Tabs are added in a fixed order: news, Twitter,
	 * Facebook.
	 */
	public void setupTabs() {
		tabHost.setup();

		// The news tab exists only when the database holds news rows for this type and id. Its
		// task starts at once, whichever tab ends up selected. Without news rows the refresh
		// button is hidden.
		if (DB.getSize("news", type, id) > 0) {
			tabHost.addTab(newTab(getString(R.string.cell_news), R.id.news));
			new parseNewsTask().execute();
		} else {
			UI.hide(R.id.toleft);
		}

		// Twitter is keyed on the field being present, while Facebook below is keyed on the value
		// being non-null.
		if (social.has("twittersearchurl")) {
			tabHost.addTab(newTab("Twitter", R.id.twitter));
		}
		
		if (social.get("facebookid") != null) {
			tabHost.addTab(newTab("Facebook", R.id.facebook));
		}

		// With no tabs at all, the empty message replaces the tab content and the separator line
		// is hidden.
		if (tabHost.getTabWidget().getTabCount() == 0) {
			UI.show(R.id.emptycontainer);
			UI.setText(R.id.empty, R.string.noitems);
			UI.hide(R.id.sep);
		}

		TabWidget tabWidget = tabHost.getTabWidget();
		int tabChildrenCount = tabWidget.getChildCount();

		// The tab widget lays out its indicators as a LinearLayout, so each child's params can be
		// cast to set a 5 px gap on the left and right. requestLayout applies the new margins.
		for (int i = 0; i < tabChildrenCount; i++) {

			View currentView = tabWidget.getChildAt(i);

			LinearLayout.LayoutParams currentLayout = (LinearLayout.LayoutParams) currentView.getLayoutParams();

			currentLayout.setMargins(5, 0, 5, 0);
		}
		tabWidget.requestLayout();

		// Styles every tab now that all of them exist and starts loading the first tab's content.
		// If a task for that tab is already running, the loading-visibility check skips a second
		// one.
		if (tabHost.getTabWidget().getTabCount() > 0) onTabChanged(tabHost.getCurrentTabTag());
	}

	/**
	 * The label doubles as the tab tag, so the string literals compared in save and onTabChanged
	 * must equal the labels passed here.
	 */
	public TabHost.TabSpec newTab(String label, int viewid) {
		View v = getLayoutInflater().inflate(R.layout.tab_layout, null);
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(label);
		UI.setFont(tv);

		TabHost.TabSpec ts = tabHost.newTabSpec(label);
		ts.setIndicator(v);
		ts.setContent(viewid);
		return ts;
	}

	@Override
	public void onTabChanged(String tabId) {

		// Resets every tab to the normal colours first; the current tab is then repainted with the
		// highlight colours, so exactly one tab looks selected.
		int len = tabHost.getTabWidget().getTabCount();
		for (int i = 0; i < len; i++) {
			View v1 = tabHost.getTabWidget().getChildTabViewAt(i);
			// Radii run in x/y pairs for the top-left, top-right, bottom-right and bottom-left
			// corners, so only the top two corners are rounded by 15 px.
			RoundRectShape rr = new RoundRectShape(new float[] { 15, 15, 15, 15, 0, 0, 0, 0 }, null, null);
			ShapeDrawable d1 = new TabDrawable(rr, LO.getLo("topTabBackgroundcolor"));
			v1.setBackgroundDrawable(d1);
			((TextView) v1.findViewById(R.id.title)).setTextColor(LO.getLo("topTabTextColor"));
		}

		View v = tabHost.getCurrentTabView();
		RoundRectShape rr = new RoundRectShape(new float[] { 15, 15, 15, 15, 0, 0, 0, 0 }, null, null);
		ShapeDrawable d = new TabDrawable(rr, LO.getLo("topTabBackgroundcolorHigh"));
		v.setBackgroundDrawable(d);
		((TextView) v.findViewById(R.id.title)).setTextColor(LO.getLo("topTabTextColorHigh"));

		// Picks the loader by tab tag. Refresh is shown only for Twitter and Facebook, which
		// matches the tags save can reload.
		if (tabId.equals(getString(R.string.cell_news))) {
			UI.hide(R.id.toleft);
		} else if (tabId.equals("Twitter")) {
			parseTwitter();
			UI.show(R.id.toleft);
		} else if (tabId.equals("Facebook")) {
			parseFacebook();
			UI.show(R.id.toleft);
		} else if (tabId.equals("Photos")) {
			parsePhotoWall();
			UI.hide(R.id.toleft);
		}
	}

	/**
	 * The loading view's visibility acts as the running flag: onPreExecute sets it to VISIBLE and
	 * onPostExecute sets it back to GONE.
	 */
	public void parseTwitter() {
		if (findViewById(R.id.twitterloading).getVisibility() == View.GONE) {
			new parseTwitterTask().execute();
		}
	}

	public void parseFacebook() {
		if (findViewById(R.id.facebookloading).getVisibility() == View.GONE) {
			new parseFacebookTask().execute();
		}
	}

	public void parsePhotoWall() {
		if (findViewById(R.id.photowallloading).getVisibility() == View.GONE) {
			new parsePhotoWallTask().execute();
		}
	}

	/**
	 * Fills and then outlines the shape with paints of the same colour, ignoring the paint passed
	 * to onDraw.
	 */
	private class TabDrawable extends ShapeDrawable {
		private final Paint fillpaint, strokepaint;

		public TabDrawable(Shape s, int color) {
			super(s);
			// Copies the drawable's own paint so the colour and style changes stay local to these
			// two paints.
			fillpaint = new Paint(this.getPaint());
			fillpaint.setColor(color);
			strokepaint = new Paint(fillpaint);
			strokepaint.setStyle(Paint.Style.STROKE);
		}

		@Override
		protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
			shape.draw(canvas, fillpaint);
			shape.draw(canvas, strokepaint);
		}
	}

	/**
	 * Each tweet is published as soon as it is parsed, so rows can appear while the rest of the
	 * response is still being processed.
	 */
	private class parseTwitterTask extends AsyncTask<Void, TCListObject2, List<TCListObject2>> {
		List<TCListObject2> list;
		TCListObject2.TCListObjectAdapter2 adapter;
		/**
		 * Stays true when the list view already has an adapter from an earlier run. In that case
		 * items gather silently in the new list, and onPostExecute swaps in a fresh adapter at the
		 * end.
		 */
		boolean newAdapter = true;

		@Override
		protected void onPreExecute() {
			list = new ArrayList<TCListObject2>();

			ListView lv = (ListView) findViewById(R.id.twitterlist);

			// On the first run the adapter wraps the task's own list, so every item added in
			// onProgressUpdate is shown at once through notifyDataSetChanged.
			if (lv.getAdapter() == null) {
				newAdapter = false;
				adapter = new TCListObject2.TCListObjectAdapter2(list);
				adapter.setTextColor(LO.getLo("textcolor"));
				lv.setAdapter(adapter);
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Taps do nothing offline. Otherwise the tapped tweet's fields and its time,
					// formatted as text, are passed to the detail screen.
					if (Check.isConnectedToInternet()) {
						TCListObject2 tlo = (TCListObject2) parent.getAdapter().getItem(position);

						String id1 = tlo.id;
						String imgurl = tlo.img;
						String text = tlo.params.get(R.id.sub2);
						String name = tlo.params.get(R.id.text);
						Date date = tlo.time;
						SimpleDateFormat sdf = new SimpleDateFormat("HH:mma' - 'd' 'MMM' 'yy");
						String time = sdf.format(date);

						Intent i = new Intent(SocialMediaTabs.this, TwitterDetail.class);
						i.putExtra("id", id1);
						i.putExtra("imgurl", imgurl);
						i.putExtra("text", text);
						i.putExtra("name", name);
						i.putExtra("time", time);
						startActivity(i);
					}
				}
			});

			findViewById(R.id.emptytwitter).setVisibility(View.GONE);
			findViewById(R.id.twitterloading).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected List<TCListObject2> doInBackground(Void... arg0) {

			try {
				// A response without a results array, or any parse or network error, ends the
				// loop; items published before the error stay in the list.
				String json = Internet.request(social.get("twittersearchurl"), null);

				JSONObject jo = new JSONObject(json);
				if (jo.has("results")) {
					JSONArray ar = jo.getJSONArray("results");
					for (int i = 0; i < ar.length(); i++) {
						TCListObject2 tweet = new TCListObject2();
						JSONObject jobj = (JSONObject) ar.get(i);

						tweet.id = jobj.getString("id");

						tweet.img = jobj.getString("profile_image_url");

						String text = jobj.getString("text");
						// Html.fromHtml turns entities in the tweet text and user name into plain
						// characters.
						text = Html.fromHtml(text).toString();
						tweet.params.put(R.id.sub2, text);

						String name = jobj.getString("from_user");
						name = Html.fromHtml(name).toString();
						tweet.params.put(R.id.text, name);

						String time = jobj.getString("created_at");
						tweet.params.put(R.id.sub1, Converter.timeToTimeAgo(time));
						// The date is parsed separately from the time-ago text. If parsing fails,
						// time stays unset while sub1 still holds the converted text.
						try {
							tweet.time = new Date(time);
						} catch (Exception e) {
							e.printStackTrace();
						}

						tweet.celLayout = R.layout.cell_tweetobject;

						publishProgress(tweet);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Returns the same list that onProgressUpdate fills on the UI thread. Progress
			// messages are posted before the result, so by onPostExecute its size counts every
			// published tweet.
			return list;
		}

		@Override
		protected void onProgressUpdate(TCListObject2... values) {
			list.add(values[0]);
			if (!newAdapter) adapter.notifyDataSetChanged();

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<TCListObject2> result) {
			findViewById(R.id.twitterloading).setVisibility(View.GONE);
			// On a repeat run the finished list is attached here in one step. Note that this
			// adapter gets no text colour, unlike the first-run one.
			if (newAdapter) {
				ListView lv = (ListView) findViewById(R.id.twitterlist);
				adapter = new TCListObject2.TCListObjectAdapter2(list);
				lv.setAdapter(adapter);
			}

			if (result.size() == 0) {
				TextView empty = (TextView) findViewById(R.id.emptytwitter);
				empty.setText(R.string.emptyTwitter);
				empty.setVisibility(View.VISIBLE);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Same adapter and loading pattern as the Twitter task, but tapping a post opens its link in
	 * the in-app web view, and posts without a link ignore taps.
	 */
	private class parseFacebookTask extends AsyncTask<Void, TCListObject2, List<TCListObject2>> {
		TCListObject2.TCListObjectAdapter2 adapter;
		List<TCListObject2> list;
		boolean newAdapter = true;

		@Override
		protected void onPreExecute() {
			list = new ArrayList<TCListObject2>();

			ListView lv = (ListView) findViewById(R.id.facebooklist);

			if (lv.getAdapter() == null) {
				newAdapter = false;
				adapter = new TCListObject2.TCListObjectAdapter2(list);
				lv.setAdapter(adapter);
			}

			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TCListObject2 tco = (TCListObject2) parent.getAdapter().getItem(position);
					if (tco.id != null) {
						Intent i = new Intent(SocialMediaTabs.this, Webview.class);
						i.putExtra("url", tco.id);
						startActivity(i);
					}
				}
			});

			findViewById(R.id.emptyfacebook).setVisibility(View.GONE);
			findViewById(R.id.facebookloading).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected List<TCListObject2> doInBackground(Void... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// When App.typeid is "5" the request always asks for the app with id 3213. Otherwise
			// the type has every "id" substring removed, so a type of "eventid" is sent as
			// "event".
			if (App.typeid.equals("5")) {
				params.add(new BasicNameValuePair("type", "app"));
				params.add(new BasicNameValuePair("id", "3213"));
			} else {
				params.add(new BasicNameValuePair("type", type.replace("id", "")));
				params.add(new BasicNameValuePair("id", id));
			}

			JSONObject ret;
			try {
				ret = new JSONObject(Internet.request("http://api.melvovio.com/api/gateway/call/1.5/getFacebook", params));
				// The gateway wraps the page feed as a JSON string in the json field of entry "0",
				// so it is parsed a second time here.
				JSONObject jo = new JSONObject(ret.getJSONObject("0").getString("json"));
				// hash is appended as the access token to photo URLs below.
				String hash = ret.getString("hash");

				if (jo.has("data")) {
					JSONArray ar = jo.getJSONArray("data");
					int len = ar.length();
					for (int i = 0; i < len; i++) {
						// The per-post try lets one malformed post be skipped without losing the
						// rest of the feed.
						try {
							JSONObject o = ar.getJSONObject(i);
							TCListObject2 post = new TCListObject2();
							String type = o.getString("type");

							if (o.has("link")) {
								post.id = o.getString("link");
							} else {
								post.id = null;
							}

							// The post type chooses the cell layout and the image source. Links
							// and statuses fall back to the author's profile picture from the
							// graph URL built from the from.id value.
							if (type.equals("link")) {
								post.celLayout = R.layout.cell_fblink;
								if (o.has("picture")) {
									post.img = o.getString("picture");
								} else if (o.has("from")) {
									JSONObject user = o.getJSONObject("from");
									if (user.has("id")) {
										post.img = "http://graph.facebook.com/" + user.getString("id") + "/picture";
									}
								}
							} else if (type.equals("video")) {
								post.celLayout = R.layout.cell_fbvideo;
								if (o.has("picture")) {
									post.img = o.getString("picture");
								}
							} else if (type.equals("status")) {
								post.celLayout = R.layout.cell_fbstatus;
								if (o.has("from")) {
									JSONObject user = o.getJSONObject("from");
									if (user.has("id")) {
										post.img = "http://graph.facebook.com/" + user.getString("id") + "/picture";
									}
									if (user.has("name")) {
										post.params.put(R.id.text, user.getString("name"));
									}
								}
							} else if (type.equals("photo")) {
								post.celLayout = R.layout.cell_fbphoto;
								post.img = "https://graph.facebook.com/" + o.getString("object_id") + "/picture?type=normal&access_token=" + hash;
							}

							/* Message or description? */
							if (o.has("message")) {
								post.params.put(R.id.sub1, o.getString("message"));
							} else if (o.has("description")) {
								post.params.put(R.id.sub1, o.getString("description"));
							}

							if (o.has("name")) {
								post.params.put(R.id.text, o.getString("name"));
							} else {
								post.params.put(R.id.text, null);
							}

							if (o.has("likes")) {
								JSONObject likejo = o.getJSONObject("likes");
								JSONArray likear = likejo.getJSONArray("data");
								// Counts the entries in the embedded data array. More than three
								// digits drops the last three and adds "k", so 1500 becomes "1k"
								// and 999 stays "999".
								String s = "" + likear.length();
								if (s.length() > 3) s = s.substring(0, s.length() - 3) + "k";
								post.params.put(R.id.totallike, s);
							} else {
								post.params.put(R.id.totallike, "0");
							}

							if (o.has("comments")) {
								JSONObject commentjo = o.getJSONObject("comments");
								JSONArray commentar = commentjo.getJSONArray("data");
								String s = "" + commentar.length();
								if (s.length() > 3) s = s.substring(0, s.length() - 3) + "k";
								post.params.put(R.id.totalcomment, s);
							} else {
								post.params.put(R.id.totalcomment, "0");
							}

							// The Z pattern expects a numeric offset with no colon, such as +0000.
							// A parse failure throws into the per-post catch and drops that post.
							if (o.has("created_time")) {
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
								Date dateOld = sdf.parse(o.getString("created_time"));
								post.time = dateOld;

								post.params.put(R.id.timeago, Converter.dateToTimeAgo(dateOld));
							}

							// Statuses and links with neither a message nor a description are
							// marked with layout 0. The check below then keeps them out of the
							// list, while videos and photos are kept even without text.
							if ((type.equals("status") || type.equals("link")) && post.params.get(R.id.sub1) == null) {
								post.celLayout = 0;
							}

							if (post.celLayout != 0) {
								publishProgress(post);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An outer failure, such as a network error or a missing "0" entry, returns whatever
			// was published so far, which may be empty and then shows the empty message.
			return list;
		}

		@Override
		protected void onProgressUpdate(TCListObject2... values) {
			list.add(values[0]);
			if (!newAdapter) adapter.notifyDataSetChanged();

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<TCListObject2> result) {
			findViewById(R.id.facebookloading).setVisibility(View.GONE);
			if (newAdapter) {
				ListView lv = (ListView) findViewById(R.id.facebooklist);
				adapter = new TCListObject2.TCListObjectAdapter2(list);
				lv.setAdapter(adapter);
			}

			if (result.size() == 0) {
				TextView empty = (TextView) findViewById(R.id.emptyfacebook);
				empty.setText(R.string.emptyFacebook);
				empty.setVisibility(View.VISIBLE);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Loads a photo grid from the graph photos edge of the record's photostreamurl. Same adapter
	 * pattern as the other tasks; the adapter is a ThumbsAdapter over FBImage items.
	 */
	private class parsePhotoWallTask extends AsyncTask<Void, FBImage, List<FBImage>> {
		List<FBImage> images;
		ThumbsAdapter adapter;
		boolean newAdapter = true;

		@Override
		protected void onPreExecute() {
			// Set to VISIBLE first, so parsePhotoWall will not start a second task until
			// onPostExecute hides it again.
			findViewById(R.id.photowallloading).setVisibility(View.VISIBLE);
			images = new ArrayList<FBImage>();

			GridView grid = (GridView) findViewById(R.id.photowallgrid);

			if (grid.getAdapter() == null) {
				newAdapter = false;
				adapter = new ThumbsAdapter(images);
				grid.setAdapter(adapter);
			}

			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent i = new Intent(SocialMediaTabs.this, Gallery.class);
					String str = "";
					// Joins every full-size URL with a ",," separator and leaves a trailing one,
					// so images a and b become "a,,b,,". The tapped position is passed as the
					// start index.
					for (FBImage fi : images) {
						str += fi.img + ",,";
					}
					i.putExtra("urls", str);
					i.putExtra("index", position);
					startActivity(i);

				}
			});

			super.onPreExecute();
		}

		@Override
		protected List<FBImage> doInBackground(Void... p) {

			try {
				// Reads the response body line by line. Line breaks are dropped, which leaves the
				// JSON text valid.
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet("https://graph.facebook.com/" + social.get("photostreamurl") + "/photos");

				HttpResponse response = httpclient.execute(request);
				InputStream is = response.getEntity().getContent();
				BufferedReader r = new BufferedReader(new InputStreamReader(is));
				String json = "";
				String line = "";

				while ((line = r.readLine()) != null) {
					json += line;
				}

				JSONObject jo = new JSONObject(json);

				JSONArray ar = jo.getJSONArray("data");

				int len = ar.length();
				for (int i = 0; i < len; i++) {
					FBImage fbi = new FBImage();
					JSONObject o = ar.getJSONObject(i);

					fbi.img = o.getString("source");
					fbi.thumb = o.getString("source").replace("_n", "_s");

					publishProgress(fbi);
				}
			} catch (Exception e) {
				// On any failure this returns a new empty list rather than images, so the empty
				// message appears even if some photos were already published into the grid.
				e.printStackTrace();
				return new ArrayList<FBImage>();
			}

			return images;
		}

		@Override
		protected void onProgressUpdate(FBImage... values) {
			images.add(values[0]);
			if (!newAdapter) adapter.notifyDataSetChanged();

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(List<FBImage> result) {
			findViewById(R.id.photowallloading).setVisibility(View.GONE);

			if (newAdapter) {
				GridView grid = (GridView) findViewById(R.id.photowallgrid);
				adapter = new ThumbsAdapter(images);
				grid.setAdapter(adapter);
			}

			if (result.size() == 0) {
				TextView empty = (TextView) findViewById(R.id.emptyphotowall);
				empty.setText(R.string.emptyPhotowall);
				empty.setVisibility(View.VISIBLE);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Shows each image as a square cell one third of the screen width wide.
	 */
	private class ThumbsAdapter extends BaseAdapter {
		List<FBImage> list;
		FastImageLoader fil = new FastImageLoader();
		int width;

		public ThumbsAdapter(List<FBImage> list) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// A third of the screen width in pixels; a 1080 px wide screen gives 360 px squares.
			this.width = metrics.widthPixels / 3;

			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout;
			ImageView iv;
			// New cells wrap the image in a LinearLayout. Recycled cells are assumed to have that
			// same shape, with the image as child 0.
			if (convertView == null) {
				layout = new LinearLayout(SocialMediaTabs.this);
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layout.setLayoutParams(lp);

				iv = new ImageView(SocialMediaTabs.this);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				layout.addView(iv);
				iv.setLayoutParams(new LinearLayout.LayoutParams(width, width));
			} else {
				layout = (LinearLayout) convertView;
				iv = (ImageView) layout.getChildAt(0);
			}

			if (Build.VERSION.SDK_INT >= 14) {
				fil.DisplayImage(list.get(position).img, iv);
			} else {
				fil.DisplayImage(list.get(position).img, iv);
			}

			return layout;
		}

	}

	/**
	 * Holds a full-size image URL and a thumbnail URL, where the thumbnail swaps "_n" for "_s" in
	 * the source URL.
	 */
	public class FBImage {
		public String img;
		public String thumb;

		public FBImage() {
		}

		public FBImage(String img, String thumb) {
			this.img = img;
			this.thumb = thumb;
		}
	}

	/**
	 * Reads news rows for this type and id from the local database and shows them in the news list
	 * with a default image. This task has no running check, so each start issues a new query.
	 */
	public class parseNewsTask extends AsyncTask<Void, Void, Void> {
		List<Object> list;

		@Override
		protected void onPreExecute() {
			UI.show(R.id.newsloading);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// escape quotes so the id stays inside its SQL string literal
			String safeId = id == null ? null : id.replace("'", "''");
			// quote the column name as an SQL identifier
			String column = "\"" + (type == null ? "" : type.replace("\"", "\"\"")) + "\"";
			// The CASE picks a unit from the age of datum in whole units, using integer division.
			// An item 30 hours old has 1 whole day, which is not more than 1, so the query checks
			// hours: 30 is more than 1, giving "30h". An item 90 minutes old gives 1 hour, so it
			// falls through to "90m".
			String query = "SELECT id, title, txt, image, CASE WHEN ((strftime('%s','now') - strftime('%s',datum)) / 60 / 60 / 24) > 1 THEN (CAST((strftime('%s','now') - strftime('%s',datum)) AS INTEGER) / 60 / 60 / 24) || 'd' WHEN ((strftime('%s','now') - strftime('%s',datum)) / 60 / 60) > 1 THEN (CAST((strftime('%s','now') - strftime('%s',datum)) AS INTEGER) / 60 / 60) || 'h' ELSE (CAST((strftime('%s','now') - strftime('%s',datum)) AS INTEGER) / 60) || 'm' END AS time FROM news WHERE "
					+ column + " == '" + safeId + "' ORDER BY datum DESC";

			// The helper is given the column names title, time, txt and image for building the
			// list items.
			list = TCDBHelper.getTCListFromDb(query, new TCDBHelper.TCListHelperObject("title", "time", "txt", "image"), false);

			// Only TCListObject entries have their sub2 text converted; other entries in the list
			// are left as they are.
			for (Object item : list) {
				if (item instanceof TCListObject) {
					// fromHtml runs twice. The first pass turns entities into markup, for example
					// "&lt;b&gt;Hi&lt;/b&gt;" into "<b>Hi</b>", and the second pass strips that
					// markup, leaving "Hi".
					String converted = Html.fromHtml(((TCListObject) item).getSub2()).toString();
					converted = Html.fromHtml(converted).toString();
					((TCListObject) item).setSub2(converted);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			ListView lv = (ListView) findViewById(R.id.newslist);
			// The adapter and click listener are set here on the UI thread, after the whole query
			// has finished, so no rows appear before then.
			TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(list, R.drawable.default_news, false);
			adapter.setLayout(R.layout.cell_newsobject);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					TCListObject tco = (TCListObject) parent.getAdapter().getItem(position);
					Intent i = new Intent(SocialMediaTabs.this, NewsDetail.class);
					// Passes the analytics value on only when this activity was started with one.
					if (getIntent().hasExtra("analytics")) i.putExtra("analytics", analytics);
					i.putExtra("title", getString(R.string.detail));
					i.putExtra("id", tco.getId());
					startActivity(i);
				}
			});

			// Hidden only after the adapter is attached, so the loading view covers the time the
			// list is still empty.
			UI.hide(R.id.newsloading);

			super.onPostExecute(result);
		}
	}
}
