/*
 * Collects email, telephone and table for an order, remembers them in the "basket_info" store, and
 * shows the same count and total header as the list screen. order chooses the delivery channel
 * from the venue's basket row. One path is an AsyncTask that posts the basket as JSON and reads
 * back a "message". The other builds an HTML order list and hands it to Actions.doMail. When the
 * API reports "ok", the task empties the "basket" store and sets "completed", which makes the open
 * BasketList screens close on resume.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class BasketOrder extends TCActivity {

	/**
	 * Holds only the saved form fields; the basket itself is read from the separate "basket" store
	 * each time it is needed.
	 */
	SharedPreferences pref;
	EditText emailEt;
	EditText telephoneEt;
	EditText tableEt;
	/**
	 * Shared by updateHeader and sendMail, each of which resets it before summing.
	 */
	float total;
	String venueid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.basket_order_layout);
		super.onCreate(savedInstanceState);

		((TextView)findViewById(R.id.items)).setTextColor(LO.getLo("separatorTextColor"));
		((TextView)findViewById(R.id.price)).setTextColor(LO.getLo("separatorTextColor"));
		((TextView)findViewById(R.id.total)).setTextColor(LO.getLo("separatorTextColor"));

		pref = getSharedPreferences("basket_info", 0);

		findViewById(R.id.header).setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
		((Button)findViewById(R.id.order)).setBackgroundDrawable(getStateListDrawable());
		((Button)findViewById(R.id.order)).setTextColor(LO.getLo("topTabTextColor"));

		emailEt = ((EditText) findViewById(R.id.email));
		telephoneEt = ((EditText) findViewById(R.id.telephone));
		tableEt = ((EditText) findViewById(R.id.table));

		emailEt.setText(pref.getString("email", ""));
		telephoneEt.setText(pref.getString("telephone", ""));
		tableEt.setText(pref.getString("table", ""));

		venueid = getIntent().getStringExtra("venueid");

		updateHeader();
	}

	/**
	 * Same count and quantity-times-price sum as BasketList, kept in a local count here.
	 */
	public void updateHeader() {

		TextView items = (TextView) findViewById(R.id.items);
		TextView price = (TextView) findViewById(R.id.price);

		total = 0f;
		int count = 0;

		SharedPreferences pref = getSharedPreferences("basket", 0);
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> keys = (HashMap<String, Integer>) pref.getAll();
		Set<Entry<String, Integer>> set = keys.entrySet();
		for (Map.Entry<String, Integer> me : set) {
			count += me.getValue();

			TCObject p = DB.getFirstObject("catalog", "id", me.getKey());
			total += me.getValue() * Float.valueOf(p.get("price", "0"));
		}

		price.setText(count + " " + getString(R.string.items));
		items.setText("\u20ac " + String.format("%.2f", total));
	}

	public void order(View v) {

		// Per-venue basket row; its send_order_to_api value picks the channel, and a missing value
		// falls back to mail.
		TCObject basket = DB.getFirstObject("basket", "venueid", this.venueid);

		String email = emailEt.getText().toString();
		String telephone = telephoneEt.getText().toString();
		String table = tableEt.getText().toString();

		// Save in sharedpreferences
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("email", email);
		editor.putString("telephone", telephone);
		editor.putString("table", table);

		// Without a table number nothing is sent, but the typed fields are still saved below.
		if (table.length() != 0) {

			if (basket.get("send_order_to_api", "").equals("alfazet"))
				new sendToAlfazet(email, telephone, table).execute();
			else
				sendMail(table);

		}

		// Committed after the send has started; the background task does not read these fields
		// from the store.
		editor.commit();
	}

	/**
	 * Builds one HTML paragraph per basket entry and converts it with Html.fromHtml. For example,
	 * 2 of an item priced "3.5" gives "2x Name (€3.5) €7.0", because floats are concatenated
	 * without formatting.
	 */
	public void sendMail(String table) {
		SharedPreferences pref = getSharedPreferences("basket", 0);

		String orderlist = "<h1>Order Table " + table + ":</h1>";

		total = 0f;

		// Create orderlist
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> keys = (HashMap<String, Integer>) pref.getAll();
		Set<Entry<String, Integer>> set = keys.entrySet();
		for (Map.Entry<String, Integer> me : set) {
			TCObject p = DB.getFirstObject("catalog", "id", me.getKey());
			total += me.getValue() * Float.valueOf(p.get("price", "0"));

			orderlist += "<p>" + "<span style=\"width: 100px;\">" + String.valueOf(me.getValue()) + "x " + p.get("name") + " (\u20ac" + p.get("price", "0")
					+ ")" + "</span>" + " \u20ac" + me.getValue() * Float.valueOf(p.get("price", "0")) + "</p>";
		}

		// The total is appended as a raw float, so 8.5 prints as "8.5", not "8.50".
		orderlist += "<p>" + "Total" + ": \u20ac" + total + "</p>";

		Actions.doMail("orders@shop.example", Html.fromHtml(orderlist));
	}

	/**
	 * The progress dialog is shown on the UI thread, then doInBackground builds and posts the JSON
	 * off the UI thread, and onPostExecute reads the reply back on the UI thread.
	 */
	public class sendToAlfazet extends AsyncTask<Void, Void, String> {

		ProgressDialog dialog;
		String email;
		String telephone;
		String table;
		SharedPreferences pref;

		public sendToAlfazet(String email, String telephone, String table) {
			this.email = email;
			this.telephone = telephone;
			this.table = table;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(BasketOrder.this);
			dialog.setMessage(getString(R.string.loading));
			dialog.setOnCancelListener(new OnCancelListener() {

				public void onCancel(DialogInterface dialog) {
					// Cancelling the dialog cancels the task; AsyncTask then calls onCancelled
					// instead of onPostExecute, so no result is handled.
					cancel(true);
					Toast.makeText(BasketOrder.this, R.string.cancelled, Toast.LENGTH_LONG).show();
				}
			});
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {

			String response = "";

			try {
				TCObject basket = DB.getFirstObject("basket", "venueid", venueid);

				JSONObject orderjson = new JSONObject();
				JSONObject order = new JSONObject();
				JSONArray array = new JSONArray();

				pref = getSharedPreferences("basket", 0);
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> keys = (HashMap<String, Integer>) pref.getAll();
				Set<Entry<String, Integer>> set = keys.entrySet();
				for (Map.Entry<String, Integer> me : set) {
					JSONObject item = new JSONObject();

					// The API is sent the item's externalid, not the local id. Integer.valueOf
					// throws for a non-numeric value, as it does for a table such as "A3". The
					// catch below then leaves the response empty, and onPostExecute shows the
					// generic error.
					final String ID = DB.getFirstObject("catalog", "id", me.getKey()).get("externalid");
					final int quantity = me.getValue();

					item.put("itemid", Integer.valueOf(ID));
					item.put("quantity", quantity);

					array.put(item);
				}

				order.put("items", array);

				final JSONObject tableobject = new JSONObject();
				tableobject.put("tableid", Integer.valueOf(table));

				order.put("table", tableobject);

				JSONObject b = new JSONObject();
				b.put("venueid", Integer.valueOf(basket.get("externalvenueid")));

				order.put("venue", b);

				// Resulting body:
				// {"Order":{"items":[{"itemid":…,"quantity":…}],"table":{"tableid":…},"venue":{"venueid":…}}}.
				orderjson.put("Order", order);

				HttpClient client = new DefaultHttpClient();
				HttpPost request = new HttpPost("http://orders.example/api/order");

				// The body is encoded as UTF-8 and labelled application/json.
				StringEntity se = new StringEntity(orderjson.toString(), "UTF-8");
				se.setContentType("application/json");

				request.setEntity(se);
				HttpResponse hr = client.execute(request);
				HttpEntity he = hr.getEntity();

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				he.writeTo(bytes);
				// Decodes the reply with the platform default charset.
				response = bytes.toString();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog may already be gone, so it is dismissed only if still showing.
			if (dialog.isShowing())
				dialog.dismiss();

			String message;
			try {
				JSONObject jsn = new JSONObject(result);
				message = jsn.getString("message");

				// A "message" of "ok" means success; any other message text is shown to the user
				// as is.
				if (message.equals("ok")) {
					Toast.makeText(BasketOrder.this, R.string.order_placed, Toast.LENGTH_LONG).show();
					SharedPreferences pref = getSharedPreferences("basket", 0);
					SharedPreferences.Editor editor = pref.edit();
					editor.clear();
					// Clears the quantities first, then leaves only "completed"=1 for
					// BasketList.onResume to act on.
					editor.putInt("completed", 1);
					editor.commit();
					finish();
				} else {
					somethingWrong(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
				somethingWrong("");
			}

			super.onPostExecute(result);
		}

		public void somethingWrong(String message) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(BasketOrder.this);
			// An empty message means no usable reply, so the generic error string is used.
			alertbox.setMessage((message.equals("")) ? getString(R.string.somethingwrong) : message);
			alertbox.setPositiveButton("Ok", null);
			alertbox.show();
		}
	}

	/**
	 * Same pressed-then-default drawable as BasketList; the pressed entry must come first.
	 */
	public StateListDrawable getStateListDrawable() {

		StateListDrawable states = new StateListDrawable();

		Shape sh = new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 }, null, null);
		ButtonDrawable buttonpressed = new ButtonDrawable(sh, LO.getLo("topTabBackgroundcolor"));
		states.addState(new int[] { android.R.attr.state_pressed }, buttonpressed);

		sh = new RoundRectShape(new float[] { 15, 15, 15, 15, 15, 15, 15, 15 }, null, null);
		ButtonDrawable buttondefault = new ButtonDrawable(sh, LO.getLo("topTabBackgroundcolorHigh"));
		states.addState(new int[] {}, buttondefault);

		return states;
	}

	/**
	 * Fills and then strokes the shape in one color, ignoring the paint passed to onDraw.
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
}
