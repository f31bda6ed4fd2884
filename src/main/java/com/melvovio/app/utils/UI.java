/*
 * Static helpers that reach into whatever activity App.act points at: they show and hide views,
 * set the navbar title, fonts and text, tint drawables, append Cell and Separator views to the
 * container or container2 layout, show a banner, and fill a screen with an item's metavalues.
 * Every lookup goes through App.act.findViewById, so these calls only affect the current activity,
 * and most do nothing when the id is absent. AddMetaData ties the pieces together: it queries the
 * database, picks an icon and a click action for each row, and adds a cell through addCell or
 * addCell2.
 */
package com.melvovio.app.utils;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.views.Cell;
import com.melvovio.app.views.Separator;
import com.melvovio.tcanalytics.R;

import java.util.List;

/**
 * View helpers acting on the view tree of App.act, the activity in front.
 */
public class UI {

	public static void show(int id) {
		View v = App.act.findViewById(id);
		// Missing ids are ignored, so screens without this view can share the same calls.
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}

	public static void hide(int id) {
		View v = App.act.findViewById(id);
		if (v != null)
			v.setVisibility(View.GONE);
	}

	/**
	 * Sets the navbar title. "img" (or null) asks for the navbarTitleImage; without one the
	 * app's name is shown.
	 */
	public static void setTitle(String title) {
		View bar = App.act.findViewById(R.id.title);
		// A navbar drawable from LO takes precedence; the flat colour is applied only when none is
		// defined.
		if (bar != null && LO.getLoDrawable("navbar") == null)
			bar.setBackgroundColor(LO.getLo("titleBackgroundColor"));

		TextView tv = (TextView) App.act.findViewById(R.id.textview_header_title);
		if (tv == null)
			return;
		// the image sits next to the text in the bar
		ImageView img = (ImageView) ((View) tv.getParent()).findViewById(R.id.img);
		tv.setTextColor(LO.getLo("navigationColor"));

		// Example: "News" shows NEWS and hides the image, while "img" or null falls through to the
		// image branch below.
		if (title != null && !title.equals("img")) {
			tv.setVisibility(View.VISIBLE);
			tv.setText(title.toUpperCase());
			if (img != null)
				img.setVisibility(View.GONE);
			return;
		}
		Drawable d = LO.getLoDrawable("navbarTitleImage");
		if (d != null && img != null) {
			tv.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			img.setBackgroundDrawable(d);
		} else {
			tv.setVisibility(View.VISIBLE);
			// This fallback runs when there is no title image or the layout has no img view; it
			// shows the name column of the first app row, or an empty string.
			tv.setText(DB.getFirstObject("app").get("name", ""));
		}
	}

	/** Applies the app's typeface, keeping the view's bold or italic style. */
	public static void setFont(TextView tv) {
		if (tv == null)
			return;
		Typeface current = tv.getTypeface();
		// Only the style bits of the old typeface survive; a view with no typeface gets NORMAL.
		tv.setTypeface(Typeface.DEFAULT, current == null ? Typeface.NORMAL : current.getStyle());
	}

	public static void setFont(ViewGroup vg) {
		if (vg == null)
			return;
		// Recurses through nested groups so every TextView in the tree gets the font.
		for (int i = 0; i < vg.getChildCount(); i++) {
			View v = vg.getChildAt(i);
			if (v instanceof TextView)
				setFont((TextView) v);
			else if (v instanceof ViewGroup)
				setFont((ViewGroup) v);
		}
	}

	/**
	 * Tints the resource drawable. It is not mutated, so the tint also shows wherever the same
	 * resource is used later; callers rely on that. It gets its intrinsic bounds, ready for
	 * setCompoundDrawables.
	 */
	public static Drawable getColorOverlay(int res, int color) {
		Drawable d = App.act.getResources().getDrawable(res);
		d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}

	/** A new cell background with a pressed state, one per view. */
	public static Drawable getBackground() {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(LO.getLo("titleBackgroundColor")));
		// The empty state set matches every state, so it must come after the pressed entry;
		// otherwise it would always be picked first.
		d.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
		return d;
	}

	public static Cell addCell(String text, View.OnClickListener l) {
		return addCell(text, l, null);
	}

	public static Cell addCell(String text, View.OnClickListener l, int icon) {
		// A resource id of zero means no icon.
		return addCell(text, l, icon == 0 ? null : App.act.getResources().getDrawable(icon));
	}

	public static Cell addCell(String text, View.OnClickListener l, Drawable icon) {
		return add(R.id.container, text, l, icon);
	}

	public static Cell addCell2(String text, View.OnClickListener l, int icon) {
		return addCell2(text, l, icon == 0 ? null : App.act.getResources().getDrawable(icon));
	}

	public static Cell addCell2(String text, View.OnClickListener l, Drawable icon) {
		return add(R.id.container2, text, l, icon);
	}

	private static Cell add(int container, String text, View.OnClickListener l, Drawable icon) {
		// The cell is created even when the container is missing, so callers always get a Cell
		// back to configure.
		Cell c = new Cell(App.act, text, l, icon);
		ViewGroup vg = (ViewGroup) App.act.findViewById(container);
		if (vg != null)
			vg.addView(c);
		return c;
	}

	public static void addSep(String text) {
		sep(R.id.container, text);
	}

	public static void addSep2(String text) {
		sep(R.id.container2, text);
	}

	private static void sep(int container, String text) {
		ViewGroup vg = (ViewGroup) App.act.findViewById(container);
		if (vg != null)
			vg.addView(new Separator(text));
	}

	public static void setText(int id, String text) {
		// The two-argument setText treats the text as HTML.
		setText(id, text, true);
	}

	public static void setText(int id, int res) {
		setText(id, App.act.getString(res));
	}

	/** Sets the text of a TextView; html renders it as HTML. null clears it. */
	public static void setText(int id, String text, boolean html) {
		TextView tv = (TextView) App.act.findViewById(id);
		if (tv == null)
			return;
		if (text == null)
			tv.setText("");
		else
			tv.setText(html ? Html.fromHtml(text) : text);
	}

	public static void setTextColor(int id, int color) {
		TextView tv = (TextView) App.act.findViewById(id);
		if (tv != null)
			tv.setTextColor(color);
	}

	/** kind 1: the text colour (LO textcolor). */
	public static void setColor(int id, int kind) {
		View v = App.act.findViewById(id);
		if (kind == 1 && v instanceof TextView)
			((TextView) v).setTextColor(LO.getLo("textcolor"));
	}

	/** Shows text in a banner on top of the screen; color is "RRGGBB" (with or without '#'). */
	public static void notify(String text, String color) {
		TextView n = (TextView) App.act.findViewById(R.id.notificationmain);
		if (n == null) {
			ViewGroup content = (ViewGroup) App.act.findViewById(android.R.id.content);
			if (content == null)
				return;
			// The banner is inflated with content as its parent only to get layout params, then
			// added at the end of content.
			n = (TextView) LayoutInflater.from(App.act).inflate(R.layout.notifier, content, false);
			content.addView(n);
		}
		// This fallback background is kept when color is null or fails to parse, because the null
		// case throws inside the try. Example: "FF0000" becomes "#FF0000" and parses, while "zz"
		// fails and keeps the fallback.
		int bg = 0xCC000000;
		try {
			bg = Color.parseColor(color.startsWith("#") ? color : "#" + color);
		} catch (Exception e) {
		}
		n.setBackgroundColor(bg);
		n.setText(text == null ? "" : Html.fromHtml(text));
		n.setVisibility(View.VISIBLE);
	}

	/** Hides the banner. It is not animated. */
	public static void hideNotification(boolean animate) {
		// Returns early when no activity is set.
		if (App.act == null)
			return;
		View n = App.act.findViewById(R.id.notificationmain);
		if (n != null)
			n.setVisibility(View.GONE);
	}

	/**
	 * Adds a cell for every metavalue of the item (images excepted, the galleries show those),
	 * into container2 when the screen has one, else into container. Links open in the webview,
	 * phone numbers and e-mail addresses start a call or a mail.
	 */
	public static void AddMetaData(String parentType, String id) {
		// IFNULL keeps rows whose type is NULL, which a plain != would drop; sortorder +0 makes
		// the sort numeric, so 10 comes before 9 in descending order.
		List<TCObject> metas = DB.getQueryFromDb("SELECT * FROM metavalues WHERE parentType == ? AND parentId == ? "
				+ "AND IFNULL(type, '') != 'image' ORDER BY sortorder +0 DESC", String.valueOf(parentType), String.valueOf(id));
		// Checked once per call, so all cells of this item land in the same container.
		boolean two = App.act.findViewById(R.id.container2) != null;
		int color = LO.getLo("actionImageOverlayColor");

		for (TCObject meta : metas) {
			final String value = meta.get("value", "");
			final String name = meta.get("name", "");
			String type = meta.get("type", "").toLowerCase();
			String text = value;
			Drawable icon = null;
			View.OnClickListener l = null;

			// Any value starting with http is treated as a link whatever its type; when a name is
			// present, it replaces the raw URL as the cell text.
			if (type.equals("url") || type.equals("link") || value.startsWith("http")) {
				if (name.length() > 0)
					text = name;
				icon = getColorOverlay(R.drawable.icon_website, color);
				l = new View.OnClickListener() {
					public void onClick(View v) {
						// value and name are final so the anonymous listener can capture them.
						Actions.openWebview(value, name.length() > 0 ? name : null);
					}
				};
			} else if (type.equals("phone") || type.equals("tel") || type.equals("telephone")) {
				icon = getColorOverlay(R.drawable.icon_tel, color);
				l = new View.OnClickListener() {
					public void onClick(View v) {
						Actions.doCall(value);
					}
				};
			} else if (type.equals("email") || type.equals("mail")) {
				icon = getColorOverlay(R.drawable.icon_email, color);
				l = new View.OnClickListener() {
					public void onClick(View v) {
						Actions.doMail(value);
					}
				};
			} else if (name.length() > 0 && value.length() > 0) {
				// Other rows that have both parts show the name in bold above the value as HTML
				// markup; otherwise the bare value is shown.
				text = "<b>" + name + "</b><br/>" + value;
			}

			Cell c = two ? addCell2(text, l, icon) : addCell(text, l, icon);
			// Only clickable cells get the pressed highlight.
			if (l != null)
				c.setBackgroundDrawable(getBackground());
		}
	}
}
