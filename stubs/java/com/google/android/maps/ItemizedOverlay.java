/* Stand-in for the Google Maps v1 add-on (com.google.android.maps): a layer of markers. populate()
   reads size() and createItem(i) into the list that is drawn and hit-tested; a tap on a marker
   calls onTap(index). */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Anchors the drawable's bottom centre on the point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			d.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return d;
	}

	/** Anchors the drawable's centre on the point. */
	protected static Drawable boundCenter(Drawable d) {
		if (d != null) {
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		}
		return d;
	}

	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			list.add(createItem(i));
		}
		items = list;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** The item read by the last populate(). */
	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	private Drawable markerOf(Item item) {
		Drawable d = item.marker != null ? item.marker : defaultMarker;
		// Markers with empty bounds get bottom-centre bounds here; the real overlay draws a marker
		// with whatever bounds it has, so an unbounded one shows nothing.
		if (d != null && d.getBounds().isEmpty()) {
			boundCenterBottom(d);
		}
		return d;
	}

	@Override
	void drawOn(Canvas canvas, MapView view) {
		for (Item item : items) {
			Drawable d = markerOf(item);
			if (d == null || item.getPoint() == null) {
				continue;
			}
			Point p = view.toPixels(item.getPoint());
			// Each marker is drawn once, with no shadow pass as in the real overlay.
			canvas.save();
			canvas.translate(p.x, p.y);
			d.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	boolean tapAt(float x, float y, MapView view) {
		// The last drawn marker lies on top, so it is tested first.
		for (int i = items.size() - 1; i >= 0; i--) {
			Item item = items.get(i);
			Drawable d = markerOf(item);
			if (d == null || item.getPoint() == null) {
				continue;
			}
			Point p = view.toPixels(item.getPoint());
			Rect r = new Rect(d.getBounds());
			r.offset(p.x, p.y);
			if (r.contains((int) x, (int) y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
