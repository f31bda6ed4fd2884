package com.melvovio.app.views.pulltorefresh.internal;

import android.view.View;

/**
 * Allows a call to {@link AdapterView#setEmptyView(View)} to call up to the
 * PullToRefreshBase View implementation
 */
public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	/**
	 * Kept separate from setEmptyView so that the two calls can take different paths.
	 */
	public void setEmptyViewInternal(View emptyView);

}
