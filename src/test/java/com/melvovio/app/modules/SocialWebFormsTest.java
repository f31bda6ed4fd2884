/*
 * Robolectric tests that drive the social hub, the tweet and news detail screens, the web view and
 * the web forms, always through TestContent. Each test first calls TestContent.load(), which
 * everything after it relies on. It then opens a launcher's intent, taps a text or a row, and
 * checks either the next started intent or what the WebView last loaded. The helper shows looks
 * for a text in the window's view tree, and web finds the screen's WebView. setLauncher rewrites
 * one column of a launchers row, so it must run before the screen that reads that row is opened.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.melvovio.app.PlainTabHost;
import com.melvovio.app.PlainTabSpec;
import com.melvovio.app.TestContent;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.User;
import com.melvovio.tcanalytics.R;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The social hub (news, tweets, Facebook posts, the app link), the web view and the web forms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PlainTabHost.class, PlainTabSpec.class })
public class SocialWebFormsTest {

	// True when TestContent.find returns a view for the text anywhere under the activity's decor
	// view.
	private static boolean shows(Activity screen, String text) {
		return TestContent.find(screen.getWindow().getDecorView(), text) != null;
	}

	/** The screen's web view. */
	private static WebView web(View v) {
		// Searches depth first in child order and returns the first WebView it meets, or null when
		// the tree has none.
		if (v instanceof WebView)
			return (WebView) v;
		// The instanceof test sits in the loop condition, so a leaf view that is not a ViewGroup
		// skips the loop and yields null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (web(((ViewGroup) v).getChildAt(i)) != null)
				return web(((ViewGroup) v).getChildAt(i));
		return null;
	}

	// Sets a single column of the launchers row whose id is given. A null value, as in
	// setLauncher("1001", "url", null), is put into the ContentValues as null for that column.
	private static void setLauncher(String id, String key, String value) {
		ContentValues cv = new ContentValues();
		cv.put(key, value);
		// The where clause is built by concatenation, so id must be the row's id text, such as
		// "1001".
		DB.update("launchers", cv, "id == " + id);
	}

	@Test
	public void newsOpensItsDetailReadMoreShareAndImage() {
		TestContent.load();
		// Launcher "1" opens the hub, which carries the News, Twitter and Facebook sections.
		Activity hub = TestContent.open(TestContent.launcherIntent("1"));
		assertTrue(shows(hub, "News") && shows(hub, "Twitter") && shows(hub, "Facebook"));
		TestContent.tapRow(hub, "Programme online");
		Activity news = TestContent.open(TestContent.next(hub));
		assertTrue(shows(news, "The full programme of the summit is online."));
		// READ MORE starts an intent that carries the item's link in its "url" extra.
		TestContent.tap(news, "READ MORE");
		assertEquals("http://creativa.m.mobilesite.example/news/programme", TestContent.next(news).getStringExtra("url"));
		news.findViewById(R.id.thirdImgButton).performClick();
		// The share button starts a wrapper intent, so the ACTION_SEND intent has to be unpacked
		// from EXTRA_INTENT.
		Intent share = TestContent.next(news).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Programme online", share.getStringExtra(Intent.EXTRA_TEXT));

		// the image pager's page opens the cached picture in the web view
		((ViewGroup) news.findViewById(R.id.viewerpager)).getChildAt(0).performClick();
		Activity image = TestContent.open(TestContent.next(news));
		String html = shadowOf(web(image.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.matches("<html><img src='file://.+' /></html>"));
	}

	@Test
	public void aTweetOpensItsDetailAndReplyMeetsTheSignIn() {
		TestContent.load();
		Activity hub = TestContent.open(TestContent.launcherIntent("1"));
		TestContent.tap(hub, "Twitter");
		// The Twitter tab fills its list after the tap, so the pending work is run before the text
		// is checked.
		TestContent.settle(null);
		assertTrue(shows(hub, "The summit programme is online! & tickets are on sale."));
		TestContent.tapRow(hub, "Call for speakers closes Friday.");
		Intent detail = TestContent.next(hub);
		assertEquals(TwitterDetail.class.getName(), detail.getComponent().getClassName());
		Activity tweet = TestContent.open(detail);
		assertTrue(shows(tweet, "Call for speakers closes Friday.") && shows(tweet, "creativa"));
		tweet.findViewById(R.id.replybtn).performClick();
		TestContent.settle(null);
		// With no connection, a reply shows this alert instead of a sign-in.
		assertEquals("This needs an internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a tweet's own screen, opened by its id and screen name, shows it
		Activity post = TestContent.open(new Intent(tweet, TwitterPost.class).putExtra("id", "80002;creativa"));
		assertTrue(shows(post, "Call for speakers closes Friday.") && shows(post, "creativa"));
	}

	@Test
	public void facebookPostsShowAndALinkPostOpensItsPage() {
		TestContent.load();
		Activity hub = TestContent.open(TestContent.launcherIntent("1"));
		TestContent.tap(hub, "Facebook");
		TestContent.settle(null);
		assertTrue(shows(hub, "Only six months to go until the summit!") && shows(hub, "The hall last year."));
		TestContent.tapRow(hub, "The full programme is online.");
		Intent page = TestContent.next(hub);
		// A link post opens the Webview screen with the post's link as its "url" extra.
		assertEquals(Webview.class.getName(), page.getComponent().getClassName());
		assertEquals("http://creativa.m.mobilesite.example/news/programme", page.getStringExtra("url"));

		// the share button shares the app's mobile-site link
		hub.findViewById(R.id.searchbtn).performClick();
		Intent share = TestContent.next(hub).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://creativa.m.tap.cr", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void nothingToShowWithoutNewsOrSocialAccounts() {
		TestContent.load();
		// Removing every news and social row for event 101 leaves the hub with no sections to
		// list.
		DB.remove("news", "eventid", "101");
		DB.remove("social", "eventid", "101");
		Activity hub = TestContent.open(TestContent.launcherIntent("1"));
		assertTrue(shows(hub, "No items."));
		assertTrue(!shows(hub, "News") && !shows(hub, "Twitter"));
	}

	@Test
	public void aPageOpensWithItsLanguageAndATelLinkDials() {
		TestContent.load();
		Activity page = TestContent.open(TestContent.launcherIntent("0"));
		WebView wv = web(page.getWindow().getDecorView());
		// The launcher's page gets "?language=" plus User.getLanguage appended to its address.
		assertEquals("http://creativa.m.mobilesite.example/about?language=" + User.getLanguage(page), shadowOf(wv).getLastLoadedUrl());
		assertTrue(shows(page, "ABOUT CREATIVA"));
		// A tel: link returns true, meaning the client handled it, and it starts ACTION_DIAL with
		// the same number.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "tel:+32 56 00 00 00"));
		Intent dial = TestContent.next(page);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+32 56 00 00 00", dial.getDataString());

		// A download without a content type opens outside the app.
		shadowOf(wv).getDownloadListener().onDownloadStart("http://creativa.m.mobilesite.example/about/plan", "", "", "", 0);
		assertEquals("http://creativa.m.mobilesite.example/about/plan", TestContent.next(page).getDataString());

		// Back from a link whose address extends the page's own steps back to the page.
		String about = shadowOf(wv).getLastLoadedUrl();
		// The shadow keeps no history of its own for loads, so each page is pushed and finished by
		// hand, in the order a real load would follow.
		shadowOf(wv).pushEntryToHistory(about);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, about);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, about + "&part=2");
		shadowOf(wv).pushEntryToHistory(about + "&part=2");
		shadowOf(wv).getWebViewClient().onPageFinished(wv, about + "&part=2");
		// The first back steps to the page itself and keeps the screen open. The second back has
		// no earlier page to go to, so the screen finishes.
		page.onBackPressed();
		assertEquals(about, wv.getOriginalUrl());
		assertFalse(page.isFinishing());
		page.onBackPressed();
		assertTrue(page.isFinishing());

		// A row with only a mobile address and extra parameters: the device id and language make one query.
		setLauncher("1001", "url", null);
		setLauncher("1001", "mobileurl", "http://creativa.m.mobilesite.example/about");
		setLauncher("1001", "extragetparams", "1");
		Activity mobile = TestContent.open(TestContent.launcherIntent("0"));
		assertEquals("http://creativa.m.mobilesite.example/about?deviceid=" + User.getDeviceId() + "&language=" + User.getLanguage(mobile),
				shadowOf(web(mobile.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void theShopRowsOpenTheirPagesOnceAnOrderLauncherExists() {
		TestContent.load();
		// A launchers row with id 1099 is added before either shop screen opens; both checks below
		// run with it present.
		ContentValues order = new ContentValues();
		order.put("id", "1099");
		order.put("moduletypeid", "48");
		order.put("eventid", "0");
		DB.add("launchers", order);
		setLauncher("1027", "displaytype", "list");
		setLauncher("1027", "mobileurl", "http://creativa.m.mobilesite.example/shop");
		setLauncher("1032", "mobileurl", "http://creativa.m.mobilesite.example/order?table=4");
		Activity shop = TestContent.open(TestContent.launcherIntent("41"));
		assertEquals("http://creativa.m.mobilesite.example/shop?language=" + User.getLanguage(shop), shadowOf(web(shop.getWindow().getDecorView())).getLastLoadedUrl());
		Activity orders = TestContent.open(TestContent.launcherIntent("50"));
		// This mobileurl already holds "?table=4", so the device id and language are added with
		// '&' and no second '?' appears.
		assertEquals("http://creativa.m.mobilesite.example/order?table=4&deviceid=" + User.getDeviceId() + "&language=" + User.getLanguage(orders),
				shadowOf(web(orders.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void travelInfoShowsAsAPage() {
		TestContent.load();
		Activity info = TestContent.open(TestContent.launcherIntent("21"));
		// The travinfo button opens a page that shows the venue's travel text inside an HTML body.
		info.findViewById(R.id.travinfo).performClick();
		Activity page = TestContent.open(TestContent.next(info));
		assertTrue(shows(page, "GETTING THERE"));
		String html = shadowOf(web(page.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<body>Ten minutes on foot from Kortrijk station.</body>"));
	}

	@Test
	public void aPdfOpensOutsideTheApp() {
		TestContent.load();
		// A url ending in .pdf opens nothing in the app. The screen starts ACTION_VIEW for that
		// address and finishes itself.
		setLauncher("1001", "url", "http://api.melvovio.com/upload/docs/floorplan.pdf");
		Activity page = TestContent.open(TestContent.launcherIntent("0"));
		Intent pdf = TestContent.next(page);
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		// Only the start of the address is checked, so the started data may carry more after the
		// file name.
		assertTrue(pdf.getDataString(), pdf.getDataString().startsWith("http://api.melvovio.com/upload/docs/floorplan.pdf"));
		assertTrue(page.isFinishing());
	}

	@Test
	public void aFormOpensWithItsParametersAndItsPostReachesTheSite() throws Exception {
		TestContent.load();
		Activity form = TestContent.open(TestContent.launcherIntent("44"));
		assertTrue(shows(form, "FEEDBACK"));
		WebView wv = web(form.getWindow().getDecorView());
		String url = shadowOf(wv).getLastLoadedUrl();
		// Form launchers add "cordova=2__2__0" and then the language to the form's address.
		assertEquals("http://forms.example/form/feedback?cordova=2__2__0&language=" + User.getLanguage(form), url);

		// the page posts its form with the session cookie the app set for it
		HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are turned off so that the Location header of the form's reply can be read, as
		// the page would receive it.
		post.setInstanceFollowRedirects(false);
		// The cookie sent is the one CookieManager holds for the form's address. The check on
		// sent's "cookie" below shows it starts with sessionid=.
		post.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write("feedback=Great+summit".getBytes("UTF-8"));
		out.close();
		// The Location header is resolved against the form's address, so a relative redirect
		// becomes a full URL.
		String next = new URL(new URL(url), post.getHeaderField("Location")).toString();
		// TestContent.standinState() reports what the form site received; the first entry in
		// "forms" is this post.
		JSONObject sent = TestContent.standinState().getJSONArray("forms").getJSONObject(0);
		assertEquals("Great summit", sent.getJSONObject("fields").getString("feedback"));
		assertTrue(sent.getString("cookie"), sent.getString("cookie").startsWith("sessionid="));

		// Passing the redirect target to the client is what makes it show the submitted alert.
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, next);
		assertEquals("Your form has been submitted", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aDateFieldIsFilledFromTheDatePicker() throws Exception {
		TestContent.load();
		Activity form = TestContent.open(TestContent.launcherIntent("46"));
		WebView wv = web(form.getWindow().getDecorView());
		assertEquals("http://forms.example/form/register?cordova=2__2__0&language=" + User.getLanguage(form), shadowOf(wv).getLastLoadedUrl());
		// The page's bridge is registered as "jsinterface" and is called here through reflection,
		// just as page script would call it by name.
		Object bridge = shadowOf(wv).getJavascriptInterface("jsinterface");
		java.lang.reflect.Method open = bridge.getClass().getMethod("openDatePicker", String.class);
		open.setAccessible(true);
		// The page calls the bridge on a thread of its own.
		Thread page = new Thread(() -> {
			try {
				open.invoke(bridge, "arrival");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		page.start();
		page.join();
		TestContent.settle(null);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month passed to updateDate counts from zero, so 5 is June. The field then gets
		// day-month-year with no padding: '12-6-2030'.
		picker.updateDate(2030, 5, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestContent.settle(null);
		assertEquals("javascript:(function() { $(document.getElementById('arrival')).val('12-6-2030');})()", shadowOf(wv).getLastLoadedUrl());
	}
}
