/*
 * Holds its own FastImageLoader, but that loader's caches, locks and pool are static, so every
 * ImageLoader shares them.
 */
package com.melvovio.app.utils.images;

import android.widget.ImageView;

/**
 * The older loader: shows a placeholder resource at once, then the image from the web (through
 * FastImageLoader's disk cache) when it arrives. A failed load leaves the placeholder.
 */
public class ImageLoader {
	private final FastImageLoader fil = new FastImageLoader();

	/** defaultRes -1 (or 0) means no placeholder. */
	public void DisplayImage(String url, ImageView iv, int defaultRes) {
		if (iv == null)
			return;
		// Zero is never a valid Android resource id, so it is treated the same as -1.
		if (defaultRes != -1 && defaultRes != 0)
			iv.setImageResource(defaultRes);
		fil.DisplayImage(url, iv);
	}
}
