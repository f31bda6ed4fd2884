/*
 * Walks the restaurant flows: the catalogue and its items, the slider, thumbs and team views, the
 * venue's info screen, the basket through to an order, and coupons. Most tests open a launcher row
 * directly. tile() first switches the app to type 8, so that the launcher itself offers the
 * restaurant tiles. Screens are reached by tapping texts or list rows and then opening the intent
 * the tap started, so each step checks both the target and its extras. Orders placed through the
 * API are read back from the orders array in TestContent's JSON state, and orders by mail from the
 * send intent.
 */
package com.melvovio.app.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melvovio.app.TestContent;
import com.melvovio.app.restoflavor.modules.Info;
import com.melvovio.app.restoflavor.modules.TeamDetail;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.tcanalytics.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Restaurant: the menu and its details, the venue's info, basket and order (API and mail), coupons. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantOrderTest {

	/** The restaurant app (type 8) opens venue 201's launcher; a tap on the tile with this title opens its screen. */
	private static Activity tile(String title) {
		// tile() loads the content itself, so tests that begin with it don't call
		// TestContent.load.
		TestContent.load();
		ContentValues app = new ContentValues();
		app.put("apptypeid", "8");
		// The app row and the static App.typeid are both set to 8 before LauncherUtil.getLauncher
		// builds the launcher intent.
		DB.update("app", app, "id == '3213'");
		App.typeid = "8";
		Activity root = TestContent.open(LauncherUtil.getLauncher(RuntimeEnvironment.getApplication()));
		TestContent.tap(root, title);
		return TestContent.open(TestContent.next(root));
	}

	/** The list row that shows this text. */
	private static View row(Activity a, String text) {
		View v = TestContent.find(a.getWindow().getDecorView(), text);
		// The text is the assertion message, so a missing row names what was looked for.
		assertNotNull(text, v);
		// The row is the ancestor whose parent is the AdapterView; tests find views such as
		// R.id.plus and R.id.icon from it.
		while (!(v.getParent() instanceof AdapterView))
			v = (View) v.getParent();
		return v;
	}

	/** Taps the list row that shows this text, and opens the screen it starts. */
	private static Activity pick(Activity a, String text) {
		View v = row(a, text);
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int p = list.getPositionForView(v);
		// performItemClick with the row's own position and id fires the list's item listener the
		// way a tap does.
		list.performItemClick(v, p, list.getItemIdAtPosition(p));
		return TestContent.open(TestContent.next(a));
	}

	/** Waits for the latest dialog to show this message, and checks it does. */
	private static void dialogSays(final String message) {
		Runnable says = new Runnable() {
			public void run() {
				assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		};
		TestContent.settle(says);
		// The final run asserts the message directly, whatever settle did with the runnable.
		says.run();
	}

	private static boolean shows(Activity a, String text) {
		return TestContent.find(a.getWindow().getDecorView(), text) != null;
	}

	@Test
	public void theCatalogueListsGroupsAndItemsAndOpensAnItemsSitePdfAndGallery() {
		TestContent.load();
		Activity catalogue = TestContent.open(TestContent.launcherIntent("51"));
		assertTrue(shows(catalogue, "Drinks & food") && shows(catalogue, "Our team"));
		Activity merchandise = pick(catalogue, "Merchandise");

		// The row text must match exactly, including the space after the price.
		Activity poster = pick(merchandise, "Summit poster 12.00 ");
		assertTrue(shows(poster, "Summit poster") && shows(poster, "A2 poster of the summit."));
		TestContent.tap(poster, "Buy online");
		Intent site = TestContent.next(poster);
		assertEquals(Webview.class.getName(), site.getComponent().getClassName());
		assertEquals("http://creativa.m.mobilesite.example/shop/poster", site.getStringExtra("url"));

		Activity pdf = pick(merchandise, "Price list");
		Intent viewer = TestContent.next(pdf);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("http://api.melvovio.com/upload/catalog/pricelist.pdf", viewer.getDataString());
		// The PDF item hands the file to ACTION_VIEW and finishes its own screen.
		assertTrue(pdf.isFinishing());

		Activity photos = pick(merchandise, "Stand photos");
		Intent gallery = TestContent.next(photos);
		assertEquals(Gallery.class.getName(), gallery.getComponent().getClassName());
		// The gallery receives its pictures as one "urls" string, which is compared here as a
		// whole.
		assertEquals("upload/catalog/stand.png,,", gallery.getStringExtra("urls"));
	}

	@Test
	public void theSliderThumbsAndTeamOpenItemsAndMembers() {
		TestContent.load();
		ContentValues launcher = new ContentValues();
		launcher.put("displaytype", "slider");
		// Launcher 52 is reopened after each change to the displaytype of launcher row 1034, first
		// slider, then thumbs.
		DB.update("launchers", launcher, "id == '1034'");
		Activity slider = TestContent.open(TestContent.launcherIntent("52"));
		TestContent.tap(slider, "Espresso 2.50 cup");
		Activity espresso = TestContent.open(TestContent.next(slider));
		assertTrue(shows(espresso, "Espresso") && shows(espresso, "Double shot."));

		launcher.put("displaytype", "thumbs");
		DB.update("launchers", launcher, "id == '1034'");
		Activity thumbs = TestContent.open(TestContent.launcherIntent("52"));
		((GridView) thumbs.findViewById(R.id.grid)).performItemClick(null, 1, 0);
		assertTrue(shows(TestContent.open(TestContent.next(thumbs)), "Butter croissant."));

		Activity team = pick(TestContent.open(TestContent.launcherIntent("51")), "Our team");
		TestContent.tap(team, "Sofie Declercq");
		Activity member = TestContent.open(TestContent.next(team));
		assertEquals(TeamDetail.class, member.getClass());
		assertTrue(shows(member, "Sofie Declercq"));
		assertEquals("Runs the summit programme.", ((TextView) member.findViewById(R.id.content)).getText().toString().trim());
	}

	@Test
	public void theRestaurantInfoShowsPhotosHoursAndContactsAndActsOnThem() {
		Activity info = tile("Hall info");
		assertEquals(Info.class, info.getClass());
		assertTrue(shows(info, "Expo Hall Kortrijk") && shows(info, "Hall with 4,000 m2 of floor space."));
		assertEquals(2, ((ViewPager) info.findViewById(R.id.viewerpager)).getAdapter().getCount());
		assertTrue(shows(info, "Opening hours") && shows(info, "08:00 - 20:00"));
		// The info screen must show only the venue's opening hours; 09:00 - 18:00 must not appear.
		assertTrue("only the venue's hours", !shows(info, "09:00 - 18:00"));

		TestContent.tap(info, "+32 56 00 00 02");
		Intent call = TestContent.next(info);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:+32 56 00 00 02", call.getDataString());
		TestContent.tap(info, "Doorniksesteenweg 216, 8500 Kortrijk");
		assertTrue(TestContent.next(info).getDataString().startsWith("http://maps.google.com/maps?q=Doorniksesteenweg"));
		TestContent.tap(info, "hall@creativa.example");
		// The mail tap starts a chooser, so the address is read from the wrapped send intent.
		Intent mail = TestContent.next(info).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("hall@creativa.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		TestContent.tap(info, "Facebook");
		assertEquals("http://creativa.m.mobilesite.example/facebook", TestContent.next(info).getStringExtra("url"));
		// Add to contacts fills the insert intent's name and phone from the venue's data.
		TestContent.tap(info, "Add to contacts");
		Intent contact = TestContent.next(info);
		assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
		assertEquals("Creativa Events", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		assertEquals("+32 56 00 00 02", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void anOrderAtATableGoesToTheOrderApiAndAnUnknownTableIsRefused() throws Exception {
		Activity basket = tile("Order");
		assertEquals(BasketList.class, basket.getClass());
		assertTrue(shows(basket, "0 items") && shows(basket, "\u20ac 0.00"));
		Activity food = pick(basket, "Drinks & food");
		row(food, "Espresso").findViewById(R.id.plus).performClick();
		row(food, "Espresso").findViewById(R.id.plus).performClick();
		row(food, "Croissant").findViewById(R.id.plus).performClick();
		// Two espressos at € 2.50 and one croissant make € 6.80, so the croissant costs € 1.80.
		// The € 2.50 is the espresso's unit price on its row.
		assertTrue(shows(food, "3 items") && shows(food, "\u20ac 6.80") && shows(food, "\u20ac 2.50"));

		TestContent.tap(food, "My selection");
		Activity selection = TestContent.open(TestContent.next(food));
		assertTrue(shows(selection, "Espresso") && shows(selection, "Croissant") && shows(selection, "2"));
		TestContent.tap(selection, "Place order");
		Activity order = TestContent.open(TestContent.next(selection));
		assertTrue(shows(order, "3 items") && shows(order, "\u20ac 6.80"));

		((EditText) order.findViewById(R.id.table)).setText("99");
		TestContent.tap(order, "Place order");
		dialogSays("unknown table 99");

		((EditText) order.findViewById(R.id.table)).setText("7");
		TestContent.tap(order, "Place order");
		// The finishing check is handed to settle, so the toast and the stored order are read only
		// after the screen has closed.
		TestContent.settle(new Runnable() {
			public void run() {
				assertTrue(order.isFinishing());
			}
		});
		assertEquals("Your order has been placed.", ShadowToast.getTextOfLatestToast());
		JSONArray orders = TestContent.standinState().getJSONArray("orders");
		JSONObject placed = orders.getJSONObject(orders.length() - 1);
		assertEquals("201", placed.getString("venueid"));
		assertEquals(7, placed.getInt("table"));
		assertEquals(6.8, placed.getDouble("total"), 0.001);
		// Three units make two item lines, one for Espresso and one for Croissant.
		assertEquals(2, placed.getJSONArray("items").length());
		Intent again = new Intent(basket.getIntent());
		// Reopening the basket from a copy of its first intent shows that the basket was emptied
		// once the order went through.
		assertTrue("the basket starts empty again", shows(TestContent.open(again), "0 items"));
	}

	@Test
	public void anEmptyBasketIsRefusedAndAVenueWithoutTheApiGetsTheOrderByMail() {
		Activity basket = tile("Order");
		ContentValues mail = new ContentValues();
		mail.put("send_order_to_api", "");
		DB.update("basket", mail, "venueid == '201'");
		// Ordering from an empty basket only shows a dialog and starts no screen.
		TestContent.tap(basket, "Order");
		dialogSays("Your selection is empty.");
		assertNull(shadowOf(basket).getNextStartedActivity());

		Activity food = pick(basket, "Drinks & food");
		Activity espresso = pick(food, "Espresso");
		assertTrue(shows(espresso, "Double shot.") && shows(espresso, "\u20ac 2.50"));
		// The + button on the item's detail screen adds to the same basket that the list and the
		// selection read.
		TestContent.tap(espresso, "+");
		TestContent.tap(espresso, "+");
		assertTrue(shows(espresso, "2"));
		TestContent.tap(food, "My selection");
		Activity selection = TestContent.open(TestContent.next(food));
		assertTrue(shows(selection, "2 items"));
		TestContent.tap(selection, "Place order");
		Activity order = TestContent.open(TestContent.next(selection));
		((EditText) order.findViewById(R.id.table)).setText("4");
		TestContent.tap(order, "Place order");
		// With the basket row changed at the top of this test, placing the order starts a chooser
		// around a mail instead of calling the API.
		Intent chooser = TestContent.next(order);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("orders@shop.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Two espressos at €2.50 appear as €5.0 in the mail text: one decimal and no space after
		// the euro sign, unlike the € 2.50 style on screen.
		assertTrue(text, text.contains("Order Table 4:") && text.contains("2x Espresso (\u20ac2.50) \u20ac5.0") && text.contains("Total: \u20ac5.0"));
	}

	@Test
	public void aBasketRowReusedForAnotherShowsNoPictureOfTheRowBefore() {
		TestContent.load();
		// Group 811, under parent 803, puts a group row in the merchandise list beside the items.
		DB.write("groups", TestContent.row("id", "811", "eventid", "101", "name", "Posters", "parentid", "803", "displaytype", "list"));
		Activity merchandise = pick(TestContent.open(TestContent.launcherIntent("50")), "Merchandise");
		View poster = row(merchandise, "Summit poster");
		assertEquals(View.VISIBLE, poster.findViewById(R.id.icon).getVisibility());
		// Scrolled away, the poster's row comes back for the price list (no picture), then for a group.
		AdapterView<?> list = (AdapterView<?>) poster.getParent();
		int pricelist = list.getPositionForView(row(merchandise, "Price list"));
		assertEquals(View.GONE, list.getAdapter().getView(pricelist, poster, list).findViewById(R.id.icon).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, poster, list).findViewById(R.id.icon).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(0, poster, list).findViewById(R.id.icon).getVisibility());
	}

	@Test
	public void aCouponIsRedeemedOnceAndThenGone() {
		Activity coupons = tile("Coupons");
		assertEquals(Coupons.class, coupons.getClass());
		ViewPager pager = (ViewPager) coupons.findViewById(R.id.viewpager);
		// Two coupons are offered at first. The icon on a page opens that coupon's detail, titled
		// from the tile.
		assertEquals(2, pager.getAdapter().getCount());
		pager.getChildAt(0).findViewById(R.id.icon).performClick();
		Intent open = TestContent.next(coupons);
		assertEquals("Coupons", open.getStringExtra("title"));
		Activity detail = TestContent.open(open);
		assertTrue(shows(detail, "Free espresso") && shows(detail, "One free espresso with any lunch."));
		TestContent.tap(detail, "Redeem");
		// Redeem asks for confirmation, and the positive button redeems the coupon and closes the
		// detail screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestContent.settle(null);
		assertTrue(detail.isFinishing());

		Activity back = TestContent.open(new Intent(coupons.getIntent()));
		// Reopened, the pager holds one coupon, and its icon opens coupon 1602, the one not
		// redeemed.
		assertEquals(1, ((ViewPager) back.findViewById(R.id.viewpager)).getAdapter().getCount());
		((ViewPager) back.findViewById(R.id.viewpager)).getChildAt(0).findViewById(R.id.icon).performClick();
		assertEquals("1602", TestContent.next(back).getStringExtra("id"));
	}
}
