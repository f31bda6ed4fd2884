/* Stand-in for the app's copy of sephiroth's ImageViewTouch (zoomable image view): a small
   replacement written from its caller (modules/Map.java). Pinch zooms, drag pans, double tap (when
   enabled) toggles between fitted and the largest zoom. */
package com.melvovio.app.views.imageviewtouch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ImageViewTouch extends ImageViewTouchBase {
	private boolean doubleTapEnabled = true;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ImageViewTouch(Context context) {
		super(context);
		init(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				postScale(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
				return true;
			}
		});
		// No fling is handled here, while the real view keeps scrolling after a fling.
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scaleDetector.isInProgress()) {
					return false;
				}
				postTranslate(-dx, -dy);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (!doubleTapEnabled) {
					return false;
				}
				zoomTo(getScale() > 1.01f ? 1f : getMaxZoom(), e.getX(), e.getY(), 300);
				return true;
			}
		});
	}

	public void setDoubleTapEnabled(boolean enabled) {
		doubleTapEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
