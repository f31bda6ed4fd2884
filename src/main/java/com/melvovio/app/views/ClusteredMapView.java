/*
 * Keeps the valid points in one list and rebuilds the clusters from it whenever the zoom level
 * differs from the last clustered one. The zoom is checked before each draw and each touch, and
 * clusters are also rebuilt after putPoints and after a cluster tap. Each rebuild installs a new
 * ClusterOverlay whose item indexes match the clusters list, so a tap index maps straight back to
 * its cluster. CountDrawable paints a cluster's size over the cluster image.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.melvovio.app.utils.TCObject;
import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Map that shows a list of points (TCObjects with "id", "name", "lat", "lon" in degrees and
 * optional comma-separated "tags") and merges points that lie close together on screen into one
 * cluster marker with a count.
 *
 * Rule: at the current zoom, a point joins the first cluster whose first point lies within
 * {@link #CLUSTER_DP} dp of it; otherwise it starts a new cluster. Points tagged "basefeed" (pin
 * marker) and the own position (name "current", own marker) are never merged. Clusters are
 * recomputed when the zoom changes.
 *
 * A tap on a single point goes to the OverlayItemOnTapListener with title = id and snippet = name.
 * A tap on a cluster zooms in on it; at the largest zoom the cluster's first point is reported.
 */
public class ClusteredMapView extends MapView {
	public static final int CLUSTER_DP = 40;
	/**
	 * From this zoom on, a cluster tap reports its first point instead of zooming further in.
	 */
	private static final int MAX_ZOOM = 21;

	private final List<TCObject> points = new ArrayList<TCObject>();
	private final List<List<TCObject>> clusters = new ArrayList<List<TCObject>>();
	private ClusterOverlay overlay;
	private OverlayItemOnTapListener tapListener;
	/**
	 * Starts at -1 so the first draw or touch always clusters.
	 */
	private int clusteredZoom = -1;

	public ClusteredMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Replaces the shown points; points without a readable lat/lon are left out. */
	public void putPoints(List<TCObject> list) {
		points.clear();
		if (list != null) {
			for (TCObject o : list) {
				// Points without coordinates are dropped here, so the later code calls geoOf
				// without null checks.
				if (o != null && geoOf(o) != null) {
					points.add(o);
				}
			}
		}
		recluster();
	}

	public void setOnTapListener(OverlayItemOnTapListener listener) {
		tapListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The zoom is compared on every frame, so any zoom change causes a re-cluster before
		// drawing.
		if (getZoomLevel() != clusteredZoom) {
			recluster();
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (getZoomLevel() != clusteredZoom) {
			recluster();
		}
		return super.onTouchEvent(e);
	}

	private static GeoPoint geoOf(TCObject o) {
		try {
			// Degrees times 1E6, truncated to int as GeoPoint expects; for example, "12.5" gives
			// 12500000. A null value or a bad number throws a RuntimeException, which is caught
			// and gives null.
			return new GeoPoint((int) (Double.parseDouble(o.get("lat").trim()) * 1E6),
					(int) (Double.parseDouble(o.get("lon").trim()) * 1E6));
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static boolean isBasefeed(TCObject o) {
		String tags = o.get("tags");
		// Tags are split on commas with the spaces around them removed, so "a, basefeed" matches
		// but "basefeeds" does not.
		return tags != null && Arrays.asList(tags.split("\\s*,\\s*")).contains("basefeed");
	}

	private static boolean isCurrent(TCObject o) {
		return "current".equals(o.get("name"));
	}

	private static boolean mergeable(TCObject o) {
		return !isBasefeed(o) && !isCurrent(o);
	}

	/** Screen distance in pixels between two points at a zoom level. */
	private static double distancePx(GeoPoint a, GeoPoint b, int zoom) {
		// The world is 256 px wide at zoom 0 and doubles with each level; zoom 10 gives
		// 256*1024/360 ≈ 728 px per degree.
		double pxPerDegree = 256.0 * (1L << zoom) / 360;
		// Latitude differences are stretched by 1/cos of the first point's latitude. The cosine is
		// floored at 0.05 so points near the poles are not divided by almost zero.
		double cos = Math.max(0.05, Math.cos(Math.toRadians(a.getLatitudeE6() / 1E6)));
		double dx = (a.getLongitudeE6() - b.getLongitudeE6()) / 1E6 * pxPerDegree;
		double dy = (a.getLatitudeE6() - b.getLatitudeE6()) / 1E6 * pxPerDegree / cos;
		return Math.sqrt(dx * dx + dy * dy);
	}

	private void recluster() {
		int zoom = getZoomLevel();
		// The radius is in physical pixels, so 40 dp at density 2.0 is 80 px.
		double radius = CLUSTER_DP * getResources().getDisplayMetrics().density;
		clusters.clear();
		for (TCObject p : points) {
			List<TCObject> home = null;
			if (mergeable(p)) {
				for (List<TCObject> c : clusters) {
					// Only the first point of each cluster is compared, and basefeed or current
					// points never take others in, so the result depends on the order of points.
					// Example with an 80 px radius: for points at 0, 60 and 120 px on a line, the
					// second joins the first, and the third is 120 px from the first and starts
					// its own cluster.
					if (mergeable(c.get(0)) && distancePx(geoOf(c.get(0)), geoOf(p), zoom) < radius) {
						home = c;
						break;
					}
				}
			}
			if (home == null) {
				home = new ArrayList<TCObject>();
				clusters.add(home);
			}
			home.add(p);
		}
		// The zoom is stored before the overlay swap, so the draw triggered by invalidate finds
		// clustering up to date.
		clusteredZoom = zoom;

		if (overlay != null) {
			// The old overlay is removed so only one ClusterOverlay is ever on the map.
			getOverlays().remove(overlay);
		}
		overlay = new ClusterOverlay();
		getOverlays().add(overlay);
		invalidate();
	}

	private static GeoPoint centreOf(List<TCObject> cluster) {
		// Sums are kept in long because many E6 values added together can pass the int range. The
		// integer mean is where the marker goes.
		long lat = 0, lon = 0;
		for (TCObject o : cluster) {
			GeoPoint g = geoOf(o);
			lat += g.getLatitudeE6();
			lon += g.getLongitudeE6();
		}
		return new GeoPoint((int) (lat / cluster.size()), (int) (lon / cluster.size()));
	}

	private static OverlayItem itemOf(TCObject o) {
		return new OverlayItem(geoOf(o), o.get("id"), o.get("name"));
	}

	private boolean onClusterTap(int index) {
		List<TCObject> cluster = clusters.get(index);
		// A single point, or a cluster at MAX_ZOOM or beyond, reports its first point. Returning
		// true marks the tap as handled.
		if (cluster.size() == 1 || getZoomLevel() >= MAX_ZOOM) {
			if (tapListener != null) {
				tapListener.onTap(itemOf(cluster.get(0)));
			}
			return true;
		}
		// Builds the cluster's bounding box in E6 units. The map moves to its centre, and
		// zoomToSpan fits its size.
		int minLat = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, minLon = Integer.MAX_VALUE, maxLon = Integer.MIN_VALUE;
		for (TCObject o : cluster) {
			GeoPoint g = geoOf(o);
			minLat = Math.min(minLat, g.getLatitudeE6());
			maxLat = Math.max(maxLat, g.getLatitudeE6());
			minLon = Math.min(minLon, g.getLongitudeE6());
			maxLon = Math.max(maxLon, g.getLongitudeE6());
		}
		int before = getZoomLevel();
		getController().animateTo(new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2));
		getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
		// If fitting the span did not zoom in, one level is added so the tap still moves the map
		// closer.
		if (getZoomLevel() <= before) {
			getController().setZoom(before + 1);
		}
		// The map is re-clustered at once for the new zoom instead of waiting for the next draw.
		recluster();
		return true;
	}

	/** One marker per cluster, in the order of the clusters list. */
	private class ClusterOverlay extends ItemizedOverlay<OverlayItem> {
		private final List<OverlayItem> items = new ArrayList<OverlayItem>();

		ClusterOverlay() {
			// The default marker serves plain single points; basefeed points, current points and
			// clusters set their own marker below.
			super(boundCenterBottom(getResources().getDrawable(R.drawable.mapmarker)));
			for (List<TCObject> c : clusters) {
				OverlayItem item;
				if (c.size() == 1) {
					TCObject o = c.get(0);
					item = itemOf(o);
					if (isBasefeed(o)) {
						item.setMarker(boundCenterBottom(getResources().getDrawable(R.drawable.pin)));
					} else if (isCurrent(o)) {
						item.setMarker(boundCenter(getResources().getDrawable(R.drawable.pointercurrent)));
					}
				} else {
					// A cluster item has a null title and its count as snippet. Its tap goes
					// through onClusterTap, which reports the first point's own item, never this
					// one.
					item = new OverlayItem(centreOf(c), null, String.valueOf(c.size()));
					item.setMarker(boundCenter(new CountDrawable(getResources().getDrawable(R.drawable.cluster), c.size())));
				}
				items.add(item);
			}
			// populate runs after items is filled because it reads size and createItem.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onTap(int index) {
			return onClusterTap(index);
		}
	}

	/** The cluster marker with the number of its points written in the middle. */
	private static class CountDrawable extends Drawable {
		private final Drawable inner;
		private final String text;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		CountDrawable(Drawable inner, int count) {
			this.inner = inner;
			this.text = String.valueOf(count);
			paint.setColor(0xFFFFFFFF);
			paint.setFakeBoldText(true);
			paint.setTextAlign(Paint.Align.CENTER);
		}

		@Override
		public int getIntrinsicWidth() {
			return inner.getIntrinsicWidth();
		}

		@Override
		public int getIntrinsicHeight() {
			return inner.getIntrinsicHeight();
		}

		@Override
		public void draw(Canvas canvas) {
			inner.setBounds(getBounds());
			inner.draw(canvas);
			// The text is 45% of the marker height. Moving the baseline by half of ascent plus
			// descent centres the glyphs; for example, ascent -20 and descent 6 put the baseline 7
			// px below the centre.
			paint.setTextSize(getBounds().height() * 0.45f);
			canvas.drawText(text, getBounds().exactCenterX(),
					getBounds().exactCenterY() - (paint.ascent() + paint.descent()) / 2, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			inner.setAlpha(alpha);
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			inner.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
