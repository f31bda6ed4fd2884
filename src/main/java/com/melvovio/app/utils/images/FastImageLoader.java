/*
 * Downloads images on a pool of three daemon threads, keeps each one as a file in an images folder
 * under the cache directory, decodes it down-sampled, and keeps decoded bitmaps in a memory LRU
 * cache keyed by URL and size. DisplayImage and getBitmap both call resolve and then load. load
 * checks memory, then calls fetch, which allows one download per URL at a time under a per-URL
 * lock, and then decodes. Results are posted back to the main looper. The pending map lets
 * DisplayImage drop a result when its ImageView has since been asked for another URL. All state is
 * static, so every instance shares the pool, the caches and the locks.
 */
package com.melvovio.app.utils.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.LO;
import com.melvovio.tcanalytics.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images from the web. Each URL is downloaded once into the cache directory (file named by
 * the md5 of the URL) and served from there afterwards. Results are delivered on the UI thread.
 * A string that is not a URL is taken as an appearance (LO) key, and a relative path is resolved
 * against baseimgurl.
 */
public class FastImageLoader {

	public static interface LoadBitmapListener {
		void bitmapLoaded(Bitmap b);
	}

	/**
	 * Three threads limit how many downloads and decodes run at once, and as daemon threads they
	 * do not keep the process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FastImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	/** Decoded bitmaps by url and size, so lists that rebind rows do not decode again. */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, 16 * 1024 * 1024)) {
		// Entries are sized in bytes, so the cap of one eighth of the heap (at most 16 MB) is a
		// byte budget. For example, a 200x100 ARGB_8888 bitmap has 800 row bytes and counts as
		// 80000. The floor of 1 stops an empty bitmap from counting as zero.
		protected int sizeOf(String key, Bitmap b) {
			return Math.max(1, b.getRowBytes() * b.getHeight());
		}
	};
	/** The url each ImageView is waiting for, so a recycled row shows only its latest image. */
	private static final Map<ImageView, String> pending = new WeakHashMap<ImageView, String>();
	/**
	 * Holds one lock object per resolved URL, created on the first fetch of that URL. fetch holds
	 * it while it checks and downloads, so two threads asking for the same URL download it once.
	 */
	private static final Map<String, Object> locks = new HashMap<String, Object>();
	/**
	 * context() refreshes this from App.act's application context whenever App.act is non-null.
	 * Otherwise it keeps its last value, which is null until the first refresh.
	 */
	private static Context context;

	/**
	 * The constructor only primes the shared context, because instances hold no state of their
	 * own.
	 */
	public FastImageLoader() {
		context();
	}

	public void DisplayImage(String url, ImageView iv) {
		DisplayImage(url, iv, 0, 0);
	}

	/** Shows the image down-sampled to at most about maxHeight x maxWidth (0 or less = no limit). */
	public void DisplayImage(String url, final ImageView iv, final int maxHeight, final int maxWidth) {
		if (iv == null)
			return;
		final String u = resolve(url);
		// The URL is recorded even when u is null. A result still in flight for this view's
		// previous URL then no longer matches and is dropped.
		pending.put(iv, u);
		if (u == null)
			return;
		// The size is part of the key, so the same URL at 100x100 and at full size are cached
		// separately; the keys are u + "#100x100" and u + "#0x0".
		final String key = u + "#" + maxHeight + "x" + maxWidth;
		// A memory hit is shown at once on the calling thread, so DisplayImage has to be called on
		// the UI thread.
		Bitmap b = memory.get(key);
		if (b != null) {
			iv.setImageBitmap(b);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap b = load(u, key, maxHeight, maxWidth);
				// Posting to the main looper keeps the pending check and the ImageView update on
				// the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// The bitmap is shown only if this view is still waiting for this URL. A
						// null bitmap leaves both the view and its pending entry unchanged.
						if (b != null && u.equals(pending.get(iv))) {
							pending.remove(iv);
							iv.setImageBitmap(b);
						}
					}
				});
			}
		});
	}

	/** Loads the full image and hands it (or null) to the listener on the UI thread. */
	public void getBitmap(String url, final LoadBitmapListener listener) {
		// The URL is resolved on the caller's thread. An argument that cannot be resolved still
		// reaches the listener, with null, by way of the pool.
		final String u = resolve(url);
		executor.execute(new Runnable() {
			public void run() {
				// This uses the same key as DisplayImage with no size limit, so both share one
				// decoded full-size bitmap.
				final Bitmap b = u == null ? null : load(u, u + "#0x0", 0, 0);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						if (listener != null)
							listener.bitmapLoaded(b);
					}
				});
			}
		});
	}

	/** The local cache file of a url; it exists only once the url has been downloaded. */
	public String getPath(String url) {
		String u = resolve(url);
		// When the argument cannot be resolved, the raw string (or "null") is hashed instead, so a
		// path is always returned.
		return file(u == null ? String.valueOf(url) : u).getAbsolutePath();
	}

	/** Downloads the url into the cache unless it is there already. Blocks; call it off the UI thread. */
	public void downloadIfNotExists(String url) {
		String u = resolve(url);
		if (u != null)
			fetch(u);
	}

	/** The appearance image of an LO key as a Drawable; the map pointer when there is none. */
	public Drawable getDrawable(String loKey) {
		// Tries LO.getLoDrawable first, then an already cached file for the resolved URL, then the
		// pointer resource. No download starts here, so an image that has not been fetched yet
		// falls back to the pointer.
		Context c = context();
		Drawable d = null;
		try {
			d = LO.getLoDrawable(loKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (d == null) {
			String u = resolve(loKey);
			if (u != null && file(u).exists()) {
				// The file is decoded at full size and is not added to the memory cache.
				Bitmap b = BitmapFactory.decodeFile(file(u).getAbsolutePath());
				if (b != null)
					d = new BitmapDrawable(c.getResources(), b);
			}
		}
		if (d == null)
			d = c.getResources().getDrawable(R.drawable.pointer);
		return d;
	}

	// ------------------------------------------------------------------------------------------

	private static Context context() {
		if (App.act != null)
			context = App.act.getApplicationContext();
		return context;
	}

	/** Turns the argument into a full URL, or null when there is nothing to load. */
	private static String resolve(String url) {
		if (url == null)
			return null;
		url = url.trim();
		if (url.length() == 0)
			return null;
		// Trimmed text that starts with "http" is used as it is. Otherwise LO.getLoUrl may replace
		// it, and a replacement starting with "http" is returned. A value that still contains '/'
		// is appended to baseimgurl with one leading slash dropped, so "/img/a.png" becomes
		// baseimgurl + "img/a.png". Anything else gives null.
		if (url.startsWith("http"))
			return url;
		String lo = null;
		try {
			lo = LO.getLoUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (lo != null && lo.trim().length() > 0) {
			url = lo.trim();
			if (url.startsWith("http"))
				return url;
		}
		Context c = context();
		// A context is needed to read baseimgurl, so a relative path gives null until a context is
		// known.
		if (url.indexOf('/') >= 0 && c != null) {
			String base = c.getString(R.string.baseimgurl);
			return base + (url.startsWith("/") ? url.substring(1) : url);
		}
		return null;
	}

	private static File file(String url) {
		Context c = context();
		// Falls back to java.io.tmpdir when no context is known yet. Calling mkdirs on every call
		// recreates the folder if the cache has been cleared.
		File dir = new File(c != null ? c.getCacheDir() : new File(System.getProperty("java.io.tmpdir")), "images");
		dir.mkdirs();
		return new File(dir, md5(url));
	}

	/** Makes sure the url is in the cache; returns the file, or null when the download failed. */
	private static File fetch(String url) {
		Object lock;
		// The map is only touched under its own monitor. The download then runs under the per-URL
		// lock, so different URLs can download in parallel.
		synchronized (locks) {
			lock = locks.get(url);
			if (lock == null) {
				lock = new Object();
				locks.put(url, lock);
			}
		}
		synchronized (lock) {
			File f = file(url);
			// An empty file counts as missing and is downloaded again.
			if (f.exists() && f.length() > 0)
				return f;
			return download(url, f) ? f : null;
		}
	}

	private static Bitmap load(String url, String key, int maxHeight, int maxWidth) {
		// Memory is checked again on the worker thread because another task may have decoded the
		// same key in the meantime.
		Bitmap b = memory.get(key);
		if (b != null)
			return b;
		File f = fetch(url);
		if (f == null)
			return null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the image size. scale then doubles while halving again
			// still leaves each limited side at or above its limit and both sides above zero; a
			// limit of 0 or less is ignored. Example: a 1000x800 image with maxWidth 300 and
			// maxHeight 0 reaches scale 2, because 1000/4 = 250 is below 300, and decodes to
			// 500x400.
			if (maxHeight > 0 || maxWidth > 0) {
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(f.getAbsolutePath(), o);
				int scale = 1;
				while ((maxWidth <= 0 || o.outWidth / (scale * 2) >= maxWidth)
						&& (maxHeight <= 0 || o.outHeight / (scale * 2) >= maxHeight)
						&& o.outWidth / (scale * 2) > 0 && o.outHeight / (scale * 2) > 0)
					scale *= 2;
				// A fresh Options object clears inJustDecodeBounds, so the second decode returns
				// pixels.
				o = new BitmapFactory.Options();
				o.inSampleSize = scale;
			}
			b = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		} catch (OutOfMemoryError e) {
			memory.evictAll();
			b = null;
		}
		if (b == null) {
			// Not an image (an error page, say): drop it so a later call tries again.
			f.delete();
			return null;
		}
		memory.put(key, b);
		return b;
	}

	/** Saves the body of a GET on url to dest (via a temporary file); false on any failure. */
	public static boolean download(String url, File dest) {
		// The part file name carries the thread id, so concurrent direct calls for the same dest
		// write to different part files.
		File tmp = new File(dest.getPath() + ".part" + Thread.currentThread().getId());
		HttpURLConnection con = null;
		try {
			// Spaces are the only characters escaped; the rest of the URL is used as given.
			con = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			con.setConnectTimeout(10000);
			con.setReadTimeout(20000);
			con.setInstanceFollowRedirects(true);
			// Any status outside 200–299 fails before anything is written. The finally block still
			// deletes the part file and disconnects.
			if (con.getResponseCode() / 100 != 2)
				return false;
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				// read returns -1 at the end of the stream, and it can return 0 only for an empty
				// buffer, which this one never is.
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
			// An empty body counts as a failure. renameTo moves a finished file into place, so
			// dest never holds a half-written download, and after a successful rename the delete
			// in finally finds nothing.
			return tmp.length() > 0 && tmp.renameTo(dest);
		} catch (Exception e) {
			return false;
		} finally {
			tmp.delete();
			if (con != null)
				con.disconnect();
		}
	}

	private static String md5(String s) {
		try {
			// Lower-case hex of the 16-byte digest gives a 32-character file name. The hashCode
			// fallback is used only if the digest or the encoding throws.
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return String.valueOf(s.hashCode());
		}
	}
}
