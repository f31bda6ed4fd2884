/*
 * Handles touch itself. onInterceptTouchEvent takes the gesture from the child once movement
 * passes the touch slop. onTouchEvent scrolls by finger deltas and starts an OverScroller fling on
 * release, and computeScroll steps that fling. Every movement goes through the overridden
 * scrollTo, which clamps to maxX and maxY, and each change reaches the listener through
 * onScrollChanged. The intercept and touch paths share lastX and lastY, so a drag continues from
 * where interception took over.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Scroll view that scrolls its one child both horizontally and vertically (drag and fling) and
 * reports every scroll to its {@link ScrollViewListener}. The child is measured at its natural
 * size in both directions; scroll offsets stay between 0 and child size minus view size.
 */
public class ObservableScrollView extends FrameLayout {
	private ScrollViewListener listener;
	private final OverScroller scroller;
	private VelocityTracker velocity;
	private float lastX, lastY;
	private boolean dragging;
	private final int touchSlop, minFling, maxFling;

	public ObservableScrollView(Context context) {
		this(context, null);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new OverScroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
	}

	public void setScrollViewListener(ScrollViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (listener != null) {
			listener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
		// UNSPECIFIED in both directions lets the child take its full natural size. The parent
		// specs are ignored, and the margins are passed only as a size hint.
		child.measure(
				MeasureSpec.makeMeasureSpec(lp.leftMargin + lp.rightMargin, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(lp.topMargin + lp.bottomMargin, MeasureSpec.UNSPECIFIED));
	}

	private int maxX() {
		// The largest scroll offset is the child width minus the inner width of the view, never
		// below 0. A 1200 px child in a 500 px view with 10 px padding on each side gives 720.
		return getChildCount() == 0 ? 0
				: Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int maxY() {
		return getChildCount() == 0 ? 0
				: Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	public void scrollTo(int x, int y) {
		// Every scroll passes through this clamp, including scrollBy and each fling step.
		super.scrollTo(Math.max(0, Math.min(x, maxX())), Math.max(0, Math.min(y, maxY())));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = e.getX();
			lastY = e.getY();
			// A touch during a fling stops the fling and is taken over at once, so it does not
			// reach the child.
			dragging = !scroller.isFinished();
			scroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			// Once movement passes the slop in either direction the gesture is taken. lastX and
			// lastY are reset here so the first scroll step does not jump by the slop distance.
			if (Math.abs(e.getX() - lastX) > touchSlop || Math.abs(e.getY() - lastY) > touchSlop) {
				dragging = true;
				lastX = e.getX();
				lastY = e.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// One tracker serves each gesture and is recycled on up or cancel.
		if (velocity == null) {
			velocity = VelocityTracker.obtain();
		}
		velocity.addMovement(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastX = e.getX();
			lastY = e.getY();
			// Returns true for every event so the view keeps receiving the rest of the gesture.
			return true;
		case MotionEvent.ACTION_MOVE:
			// The offset changes by last minus current position, so a finger moving from x 300 to
			// 280 scrolls 20 px to the right. The int cast drops fractions.
			scrollBy((int) (lastX - e.getX()), (int) (lastY - e.getY()));
			lastX = e.getX();
			lastY = e.getY();
			return true;
		case MotionEvent.ACTION_UP:
			// Velocity is measured in pixels per second and capped at maxFling. It is negated for
			// the fling because content moves against the finger.
			velocity.computeCurrentVelocity(1000, maxFling);
			int vx = (int) velocity.getXVelocity(), vy = (int) velocity.getYVelocity();
			if (Math.abs(vx) > minFling || Math.abs(vy) > minFling) {
				scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, maxX(), 0, maxY());
				postInvalidate();
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			velocity.recycle();
			velocity = null;
			return true;
		default:
			return true;
		}
	}

	@Override
	public void computeScroll() {
		// Each frame moves to the scroller's current position and asks for another frame until the
		// fling ends.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
