/* Stand-in for the Google Maps v1 add-on (com.google.android.maps): draws no tiles; keeps overlays
   and controller state (centre, zoom) so the app's code runs. It draws the overlays' markers on a
   plain background with a Mercator projection, pans on drag and hands taps to the overlays. */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoom = 1;
	private ZoomControls zoomControls;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The apiKey is ignored, where the real map needs it to load tiles.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setClickable(true);
		if (getBackground() == null) {
			setBackgroundColor(0xFFE8E4DA);
		}
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setBuiltInZoomControls(boolean on) {
		if (on && zoomControls == null) {
			zoomControls = new ZoomControls(getContext());
			zoomControls.setOnZoomInClickListener(new OnClickListener() {
				public void onClick(View v) {
					setZoom(zoom + 1);
				}
			});
			zoomControls.setOnZoomOutClickListener(new OnClickListener() {
				public void onClick(View v) {
					setZoom(zoom - 1);
				}
			});
			addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}
		if (zoomControls != null) {
			zoomControls.setVisibility(on ? VISIBLE : GONE);
		}
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoom;
	}

	int viewWidth() {
		return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
	}

	int viewHeight() {
		return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
	}

	// ---- projection: world pixels of a 256-pixel Mercator map at the current zoom ----

	static double worldSize(int zoomLevel) {
		return 256.0 * (1L << zoomLevel);
	}

	private static double worldX(int lonE6, int z) {
		return (lonE6 / 1e6 + 180) / 360 * worldSize(z);
	}

	private static double worldY(int latE6, int z) {
		double lat = Math.max(-85.05, Math.min(85.05, latE6 / 1e6));
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize(z);
	}

	private static GeoPoint fromWorld(double x, double y, int z) {
		double size = worldSize(z);
		double lon = x / size * 360 - 180;
		double n = Math.PI - 2 * Math.PI * y / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
	}

	/** View pixel of a point at the current centre and zoom. */
	Point toPixels(GeoPoint p) {
		double x = worldX(p.getLongitudeE6(), zoom) - worldX(center.getLongitudeE6(), zoom) + getWidth() / 2.0;
		double y = worldY(p.getLatitudeE6(), zoom) - worldY(center.getLatitudeE6(), zoom) + getHeight() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : new ArrayList<Overlay>(overlays)) {
			o.drawOn(canvas, this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Only a one-finger drag moves the map here; the real map's pinch and double-tap zoom
			// are absent.
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop) {
				dragging = true;
			}
			if (dragging) {
				setCenter(fromWorld(worldX(center.getLongitudeE6(), zoom) + lastX - x,
						worldY(center.getLatitudeE6(), zoom) + lastY - y, zoom));
				lastX = x;
				lastY = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				List<Overlay> layers = new ArrayList<Overlay>(overlays);
				for (int i = layers.size() - 1; i >= 0; i--) {
					if (layers.get(i).tapAt(x, y, this)) {
						break;
					}
				}
				performClick();
			}
			return true;
		default:
			return super.onTouchEvent(e);
		}
	}
}
