/*
 * Callback contract that receives an ObservableScrollView together with its new and previous
 * scroll offsets.
 */
package com.melvovio.app.views;

/**
 * Hears every scroll of an {@link ObservableScrollView}: x and y are the new scroll offsets, oldx
 * and oldy the previous ones.
 */
public interface ScrollViewListener {
	void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
