/*
 * Shows one coupon and lets the user redeem it once. onCreate loads the coupons row named by the
 * id extra, fills its title and text, and loads its image once the image view has a size. The
 * redeem button gets a rounded background with a pressed state. Confirming a redemption marks the
 * id true in the coupons preferences and rewrites the external file that Coupons reads to hide
 * used offers.
 */
package com.melvovio.app.modules;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.DB;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class CouponDetail extends TCActivity {
	SharedPreferences pref;
	String id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.coupons_detail_layout);
		super.onCreate(savedInstanceState);

		pref = getSharedPreferences("coupons", 0);
		id = getIntent().getStringExtra("id");

		final TCObject coupon = DB.getObject("coupons", "id", id);

		findViewById(R.id.redeem).setBackgroundDrawable(getStateListDrawable());
		((Button)findViewById(R.id.redeem)).setTextColor(LO.getLo("topTabTextColor"));

		final ImageView icon = (ImageView)findViewById(R.id.icon);
		// Posting defers the load until after layout, when getWidth and getHeight return the real
		// size instead of 0.
		icon.post(new Runnable() {

			public void run() {
				int maxwidth = icon.getWidth();
				int maxheight = icon.getHeight();
				new FastImageLoader().DisplayImage(coupon.get("image",""), icon, maxheight, maxwidth);
			}
		});
		
		((TextView)findViewById(R.id.subtitle)).setText(coupon.get("title", ""));
		((TextView)findViewById(R.id.content)).setText(coupon.get("content", ""));
	}

	public void redeem(View v){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("By clicking \"Ok\" you are accepting to redeem this offer. It will no longer be available for use.");
		dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The preference flag is written first; finish() only schedules closing, so the
				// file write below still runs.
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean(id, true);
				editor.commit();
				finish();
				
				// Redeemed coupon ids are also kept on external storage, separated by ';'
				try
				{
					File couponfile = new File(Environment.getExternalStorageDirectory(), "MelvovioCoupon");

					if(!couponfile.exists())
						couponfile.createNewFile();
					
					// Without the append flag FileWriter truncates the file, so it ends up holding
					// the output extra, which Coupons passes as the file's current text, plus this
					// id and ';': "a;b;" with id c becomes "a;b;c;".
					FileWriter writer = new FileWriter(couponfile);
					BufferedWriter bw = new BufferedWriter(writer);
					bw.append(getIntent().getStringExtra("output") + id + ";");
					bw.flush();
					bw.close();

				}
				catch (Exception e)
				{
					// A failed file write is only logged, and the preference flag alone then hides
					// the coupon.
					e.printStackTrace();
				} 
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		dialog.show();
	}

	/**
	 * The pressed entry must come first, because StateListDrawable uses the first entry that
	 * matches and the empty state set below matches every state.
	 */
	public StateListDrawable getStateListDrawable() {
		StateListDrawable states = new StateListDrawable();

		// Eight radii give the x and y radius of each of the four corners, 15 px each.
		RoundRectShape bg = new RoundRectShape(new float[]{15,15,15,15,15,15,15,15}, null, null);
		ButtonDrawable drawable = new ButtonDrawable(bg, LO.getLo("topTabBackgroundcolor"));

		states.addState(new int[] {android.R.attr.state_pressed}, drawable);

		RoundRectShape bg2 = new RoundRectShape(new float[]{15,15,15,15,15,15,15,15}, null, null);
		ButtonDrawable b2 = new ButtonDrawable(bg2, LO.getLo("topTabBackgroundcolorHigh"));
		states.addState(new int[] {}, b2);

		return states ;
	}
	
	/**
	 * Draws the shape twice in the same color, filled and then outlined, and ignores the paint
	 * passed to onDraw.
	 */
	private class ButtonDrawable extends ShapeDrawable {
		private final Paint fillpaint, strokepaint;

		public ButtonDrawable(Shape s, int fill) {
			super(s);
			// Copying the drawable's own paint keeps its base settings before the color is
			// replaced; the stroke paint copies the fill, so only the style differs.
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
