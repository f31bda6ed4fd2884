/*
 * Shows a browsable catalog in which the user sets quantities to build an order basket. Quantities
 * live in the "basket" SharedPreferences, keyed by catalog item id, and the order and detail
 * screens read the same store. In browse mode, a screen lists the child groups of parentid and
 * then the catalog items in that group. Tapping a group opens a nested BasketList. The parentid
 * "order" switches to a selection view that lists only items with a nonzero quantity. updateHeader
 * recomputes the item count and euro total after every quantity change and on each resume.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.TCListActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class BasketList extends TCListActivity {

	enum ListType {
		Groups, Catalog
	}

	/**
	 * Store named "basket": each catalog id maps to an int quantity; BasketOrder also writes an
	 * int "completed" flag here after a successful API order.
	 */
	SharedPreferences pref;
	/**
	 * Total quantity from the last updateHeader; confirm relies on it being current to refuse an
	 * empty order.
	 */
	int count;
	/**
	 * Group id whose contents are listed, or the literal "order" for the selection view; it is
	 * read without a null check, so the intent must supply it.
	 */
	private String parentid;
	String venueid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.basket_list);
		super.onCreate(savedInstanceState);

		// Mode 0 is MODE_PRIVATE; the name "basket" must match BasketOrder, which reads and clears
		// the same store.
		this.pref = getSharedPreferences("basket", 0);

		this.parentid = getIntent().getStringExtra("parentid");
		this.venueid = getIntent().getStringExtra("venueid");

		findViewById(R.id.header).setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
		((TextView)findViewById(R.id.items)).setTextColor(LO.getLo("separatorTextColor"));
		((TextView)findViewById(R.id.price)).setTextColor(LO.getLo("separatorTextColor"));
		((TextView)findViewById(R.id.total)).setTextColor(LO.getLo("separatorTextColor"));

		((Button)findViewById(R.id.order)).setBackgroundDrawable(getStateListDrawable());
		((Button)findViewById(R.id.myselection)).setBackgroundDrawable(getStateListDrawable());
		((Button)findViewById(R.id.checkout)).setBackgroundDrawable(getStateListDrawable());

		((Button)findViewById(R.id.order)).setTextColor(LO.getLo("topTabTextColor"));
		((Button)findViewById(R.id.myselection)).setTextColor(LO.getLo("topTabTextColor"));
		((Button)findViewById(R.id.checkout)).setTextColor(LO.getLo("topTabTextColor"));

	}

	/**
	 * Builds a new instance on each call, so each button tracks its own pressed state. The pressed
	 * entry must be added before the empty state set, because StateListDrawable uses the first
	 * entry that matches and an empty set matches any state.
	 */
	public StateListDrawable getStateListDrawable() {

		StateListDrawable states = new StateListDrawable();

		// Eight values give the x and y radius of each of the four corners, 15 px each.
		Shape sh = new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 }, null, null);
		ButtonDrawable buttonpressed = new ButtonDrawable(sh, LO.getLo("topTabBackgroundcolor"));
		states.addState(new int[] { android.R.attr.state_pressed }, buttonpressed);

		sh = new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 }, null, null);
		ButtonDrawable buttondefault = new ButtonDrawable(sh, LO.getLo("topTabBackgroundcolorHigh"));
		states.addState(new int[] {}, buttondefault);

		return states;
	}

	/**
	 * Draws the shape twice with the same color, filled and then stroked, and ignores the paint
	 * passed to onDraw.
	 */
	private class ButtonDrawable extends ShapeDrawable {
		private final Paint fillpaint, strokepaint;

		public ButtonDrawable(Shape s, int fill) {
			super(s);
			fillpaint = new Paint(this.getPaint());
			fillpaint.setColor(fill);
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
	 * Sums quantity and quantity times catalog price over every stored entry. For example, 2 of
	 * price "3.50" plus 1 of "1.00" gives count 3 and total 8.00. A catalog row without a price
	 * counts as 0.
	 */
	public void updateHeader() {

		TextView items = (TextView) findViewById(R.id.items);
		TextView price = (TextView) findViewById(R.id.price);

		float total = 0f;
		count = 0;

		@SuppressWarnings("unchecked")
		HashMap<String, Integer> keys = (HashMap<String, Integer>) pref.getAll();
		Set<Entry<String, Integer>> set = keys.entrySet();
		for (Map.Entry<String, Integer> me : set) {
			count += me.getValue();

			TCObject p = DB.getFirstObject("catalog", "id", me.getKey());
			total += me.getValue() * Float.valueOf(p.get("price", "0"));
		}

		// The view with id price receives the item count, and the view with id items receives the
		// money total; %.2f uses the default locale, so the decimal separator can be a comma.
		price.setText(count + " " + getString(R.string.items));
		items.setText("\u20ac " + String.format("%.2f", total));
	}

	@Override
	public void onResume() {
		super.onResume();

		// "completed" is set after an order is accepted. The instance started with the "first"
		// extra empties the basket and stays open. Any other instance finishes when it comes to
		// the front, which unwinds the stack of nested basket screens.
		if (pref.getInt("completed", 0) == 1) {
			if (getIntent().getBooleanExtra("first", false)) {
				SharedPreferences.Editor editor = pref.edit();
				editor.clear();
				editor.commit();
			} else {
				finish();
				return;
			}
		}

		// Browse mode shows the order button; selection mode shows checkout instead.
		if (!parentid.equals("order")) {
			UI.show(R.id.order);
			UI.hide(R.id.checkout);

			List<TCListObject> data = new ArrayList<TCListObject>();

			// We're browsing the groups
			List<TCObject> list = DB.getListFromDb("groups", "parentid", parentid, "name COLLATE NOCASE");
			for (TCObject t : list)
				data.add(new TCListObject(t.get("id"), t.get("name"), "group", null, t.get("imageurl")));

			// sqlEscapeString quotes parentid as a SQL literal, and "+0" makes SQLite compare
			// order_value numerically. Items are sorted by highest order_value first, then by name
			// ignoring case.
			String query = "SELECT * FROM groupitems INNER JOIN catalog ON groupitems.itemid = catalog.id WHERE groupid = " + DatabaseUtils.sqlEscapeString(parentid)
					+ " ORDER BY catalog.order_value +0 DESC, catalog.name COLLATE NOCASE";
			list = DB.getQueryFromDb(query);

			ArrayList<TCListObject> part = new ArrayList<TCListObject>();
			for (TCObject t : list)
				part.add(new TCListObject(t.get("id"), t.get("name"), "catalog", t.get("price"), t.get("imageurl")));

			data.addAll(part);

			BasketAdapter adapter = new BasketAdapter(data);
			setListAdapter(adapter);

		} else {
			// Show selection

			UI.show(R.id.checkout);
			UI.hide(R.id.order);

			List<TCListObject> data = new ArrayList<TCListObject>();

			@SuppressWarnings("unchecked")
			HashMap<String, Integer> keys = (HashMap<String, Integer>) pref.getAll();
			Set<Entry<String, Integer>> set = keys.entrySet();
			for (Map.Entry<String, Integer> me : set) {

				// Keys with zero quantity are skipped, because only items the user picked belong
				// in the selection.
				if (me.getValue() != 0) {
					TCObject p = DB.getFirstObject("catalog", "id", me.getKey());
					data.add(new TCListObject(p.get("id"), p.get("name"), "catalog", p.get("price"), p.get("imageurl")));
				}

			}

			BasketAdapter adapter = new BasketAdapter(data);
			setListAdapter(adapter);
		}

		// Recomputed on every resume so quantities changed on the detail screen show up here.
		updateHeader();
	}

	/**
	 * Blocks checkout with a dialog while the basket is empty; otherwise BasketOrder takes the
	 * venue and reads the basket itself.
	 */
	public void confirm(View v) {

		if (count == 0) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setMessage(R.string.no_items);
			ab.setPositiveButton("ok", null);
			ab.show();
		} else {
			// Show basket
			Intent intent = new Intent(this, BasketOrder.class);
			intent.putExtra("title", getString(R.string.order));
			intent.putExtra("venueid", venueid);
			startActivity(intent);
		}
	}

	/**
	 * Opens the selection view as a new screen titled with the tapped button's label; it does
	 * nothing when already in selection mode.
	 */
	public void order(View v) {

		if (!parentid.equals("order")) {
			Intent intent = new Intent(this, BasketList.class);
			intent.putExtra("parentid", "order");
			intent.putExtra("title", ((TextView) v).getText());
			intent.putExtra("venueid", venueid);
			startActivity(intent);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// getSub1 holds the row kind set in onResume, which decides between drilling into a group
		// and opening an item's detail.
		TCListObject tlo = (TCListObject) l.getItemAtPosition(position);

		if (tlo.getSub1().equals("group")) {
			Intent intent = new Intent(this, BasketList.class);
			intent.putExtra("parentid", tlo.getId());
			intent.putExtra("title", tlo.getText());
			intent.putExtra("venueid", venueid);
			startActivity(intent);
		} else if (tlo.getSub1().equals("catalog")) {
			Intent intent = new Intent(this, com.melvovio.app.restoflavor.modules.CatalogDetail.class);
			intent.putExtra("id", tlo.getId());
			intent.putExtra("title", getString(R.string.detail));
			intent.putExtra("venueid", venueid);
			// The "basket" flag is passed to the detail screen along with the item id.
			intent.putExtra("basket", true);
			startActivity(intent);
		}
	}

	/**
	 * One row layout serves both kinds, and getView shows or hides parts per kind. Views are
	 * cached in a Holder kept in the row's tag so recycled rows skip findViewById.
	 */
	private class BasketAdapter extends ArrayAdapter<TCListObject> {
		FastImageLoader fil = new FastImageLoader();
		private class Holder {
			public TextView text;
			public TextView sub1;
			public TextView sub2;
			public ImageView icon;
			public ImageView arrow;
			public Button plus;
			public Button minus;
		}

		public BasketAdapter(List<TCListObject> items) {
			// Resource id 0 is unused because getView inflates its own layout.
			super(BasketList.this, 0, items);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			final Holder h;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.cell_basketitem, null);

				h = new Holder();
				h.icon = (ImageView) row.findViewById(R.id.icon);
				h.arrow = (ImageView) row.findViewById(R.id.arrow);
				h.text = (TextView) row.findViewById(R.id.text);
				h.sub1 = (TextView) row.findViewById(R.id.sub1);
				h.sub2 = (TextView) row.findViewById(R.id.sub2);
				h.plus = (Button) row.findViewById(R.id.plus);
				h.minus = (Button) row.findViewById(R.id.minus);
				row.setTag(h);
			} else {
				h = (Holder) row.getTag();
			}

			final TCListObject tlo = getItem(position);
			h.text.setText(tlo.getText());

			if (tlo.getSub1().equals("catalog")) {
				h.arrow.setVisibility(View.GONE);

				// A recycled group row has these hidden
				h.sub1.setVisibility(View.VISIBLE);
				h.sub2.setVisibility(View.VISIBLE);
				h.plus.setVisibility(View.VISIBLE);
				h.minus.setVisibility(View.VISIBLE);

				// Quantity is read from the store, not from the list item, so a rebound row shows
				// the latest value.
				int count = pref.getInt(tlo.getId(), 0);
				h.sub1.setText(String.valueOf(count));
				h.sub2.setText("\u20ac " + tlo.getSub2());

				if (tlo.getImg() != null) {
					// The icon's layout size is passed as the target size for loading; note the
					// argument order is height, then width.
					final int width = h.icon.getLayoutParams().width;
					final int height = h.icon.getLayoutParams().height;
					
					h.icon.setVisibility(View.VISIBLE);
					fil.DisplayImage(tlo.getImg(), h.icon, height,width);
				} else
					h.icon.setVisibility(View.GONE);

				h.plus.setBackgroundDrawable(getStateListDrawable());
				h.plus.setTextColor(LO.getLo("topTabTextColor"));
				// Listeners are replaced on every bind, so a recycled row acts on the item it now
				// shows; tlo and h are captured per bind.
				h.plus.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						// Re-reads the stored quantity on click instead of using the value shown
						// at bind time.
						int count = pref.getInt(tlo.getId(), 0);
						SharedPreferences.Editor editor = pref.edit();
						editor.putInt(tlo.getId(), ++count);
						editor.commit();

						h.sub1.setText(String.valueOf(count));
						updateHeader();
					}
				});

				h.minus.setBackgroundDrawable(getStateListDrawable());
				h.minus.setTextColor(LO.getLo("topTabTextColor"));
				h.minus.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						int count = pref.getInt(tlo.getId(), 0);
						SharedPreferences.Editor editor = pref.edit();

						// Clamps at zero and removes the key at zero, so an emptied item is
						// neither summed nor listed in a later selection view. Without
						// notifyDataSetChanged, an item that reaches zero stays visible in the
						// current list until the next resume.
						--count;
						if (count < 0)
							count = 0;

						if (count == 0)
							editor.remove(tlo.getId());
						else if (count > 0)
							editor.putInt(tlo.getId(), count);

						editor.commit();

						h.sub1.setText(String.valueOf(count));
						updateHeader();
					}
				});

			} else {

				// Group rows hide the image, counter and buttons that a recycled catalog row would
				// still show, and show the arrow it hid.
				h.icon.setVisibility(View.GONE);
				h.arrow.setVisibility(View.VISIBLE);
				h.sub1.setVisibility(View.GONE);
				h.sub2.setVisibility(View.GONE);
				h.plus.setVisibility(View.GONE);
				h.minus.setVisibility(View.GONE);
			}

			return row;
		}
	}
}
