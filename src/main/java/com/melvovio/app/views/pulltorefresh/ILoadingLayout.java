/*
 * Declares the setters that a pull-to-refresh loading layout offers for its pull, release,
 * refreshing and last-updated labels, its loading drawable and its text typeface.
 */
package com.melvovio.app.views.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	public void setLoadingDrawable(Drawable imageDrawable);
	
	public void setLastUpdatedLabel(CharSequence label);

	public void setTextTypeface(Typeface tf);
}
