/* Stand-in for the app's copy of sephiroth's ImageViewTouch (zoomable image view): a small
   replacement written from its caller (modules/Map.java). The image is shown through one Matrix
   (ScaleType.MATRIX): a base matrix that fits the image in the view, times the user's zoom and
   pan. Every change is reported to the OnMatrixChangedListener with a copy of the shown matrix.
   Zoom values are relative to the fitted image (1 = fitted). */
package com.melvovio.app.views.imageviewtouch;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {
	public interface OnMatrixChangedListener {
		void onMatrixChanged(Matrix matrix);
	}

	private final Matrix baseMatrix = new Matrix();
	private final Matrix userMatrix = new Matrix();
	private final Matrix shown = new Matrix();
	private boolean fitToScreen;
	private OnMatrixChangedListener listener;
	private ValueAnimator animator;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/** true: the image is scaled to fit the view; false: it keeps its own size. */
	public void setFitToScreen(boolean fit) {
		fitToScreen = fit;
		resetBase();
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener l) {
		listener = l;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		userMatrix.reset();
		resetBase();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			resetBase();
		}
	}

	/** Current zoom, 1 = fitted. */
	public float getScale() {
		float[] v = new float[9];
		userMatrix.getValues(v);
		return v[Matrix.MSCALE_X];
	}

	/** At most four times the fitted size, or twice the image's own pixels if that is more. */
	public float getMaxZoom() {
		float[] v = new float[9];
		baseMatrix.getValues(v);
		float base = v[Matrix.MSCALE_X] > 0 ? v[Matrix.MSCALE_X] : 1f;
		return Math.max(4f, 2f / base);
	}

	/** Moves the image by (dx, dy) view pixels over durationMs, kept inside the view's edges. */
	public void scrollBy(final float dx, final float dy, long durationMs) {
		animate(durationMs, new Step() {
			float doneX, doneY;

			public void to(float t) {
				postTranslate(dx * t - doneX, dy * t - doneY);
				doneX = dx * t;
				doneY = dy * t;
			}
		});
	}

	/** Zooms to `scale` (1 = fitted) around view pixel (centerX, centerY) over durationMs. */
	public void zoomTo(final float scale, final float centerX, final float centerY, long durationMs) {
		final float from = getScale();
		animate(durationMs, new Step() {
			public void to(float t) {
				float target = from + (scale - from) * t;
				postScale(target / getScale(), centerX, centerY);
			}
		});
	}

	/** Zooms by `factor` around (cx, cy), kept between 1 and getMaxZoom(). */
	protected void postScale(float factor, float cx, float cy) {
		float s = getScale();
		float target = Math.max(1f, Math.min(getMaxZoom(), s * factor));
		userMatrix.postScale(target / s, target / s, cx, cy);
		apply();
	}

	protected void postTranslate(float dx, float dy) {
		userMatrix.postTranslate(dx, dy);
		apply();
	}

	private interface Step {
		void to(float t);
	}

	private void animate(long durationMs, final Step step) {
		if (animator != null) {
			animator.cancel();
		}
		if (durationMs <= 0) {
			step.to(1f);
			return;
		}
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(durationMs);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator a) {
				step.to((Float) a.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void resetBase() {
		baseMatrix.reset();
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
			float s = fitToScreen ? Math.min(w / dw, h / dh) : 1f;
			baseMatrix.postScale(s, s);
			baseMatrix.postTranslate((w - dw * s) / 2, (h - dh * s) / 2);
		}
		apply();
	}

	/** Keeps the image over the view (centred on an axis where it is smaller), then shows it. */
	private void apply() {
		shown.set(baseMatrix);
		shown.postConcat(userMatrix);
		Drawable d = getDrawable();
		if (d != null && getWidth() > 0 && getHeight() > 0) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			shown.mapRect(r);
			float dx = fix(r.left, r.right, getWidth()), dy = fix(r.top, r.bottom, getHeight());
			if (dx != 0 || dy != 0) {
				userMatrix.postTranslate(dx, dy);
				shown.postTranslate(dx, dy);
			}
		}
		setImageMatrix(shown);
		if (listener != null) {
			listener.onMatrixChanged(new Matrix(shown));
		}
	}

	private static float fix(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
