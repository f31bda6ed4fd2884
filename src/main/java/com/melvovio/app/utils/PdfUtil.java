/*
 * Shows a non-cancellable progress dialog while a worker thread makes sure a cached copy exists;
 * file() names that copy after the url, so a url that already has a non-empty file skips the
 * download. Back on the UI thread the dialog is dismissed and open tries a PDF viewer for the
 * file, falling back to viewing the url. The listener is called last, on the UI thread.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.tcanalytics.R;

import java.io.File;

/**
 * Shows a PDF outside the app: downloads it (once) into the cache, then opens it with a PDF viewer.
 * Without a viewer, or when the download fails, the URL is opened in the browser. The listener is
 * called afterwards in every case (callers finish their activity there).
 */
public class PdfUtil {

	public interface PdfLoadFinishedListener {
		void onFinished();
	}

	private final Activity act;
	private final PdfLoadFinishedListener listener;

	public PdfUtil(Activity act, PdfLoadFinishedListener listener) {
		this.act = act;
		this.listener = listener;
	}

	public void showPdf(String url) {
		// A relative path such as "/docs/a.pdf" becomes baseimgurl + "docs/a.pdf"; a null url
		// stays null and skips the download.
		if (url != null && !url.startsWith("http"))
			url = act.getString(R.string.baseimgurl) + (url.startsWith("/") ? url.substring(1) : url);
		final String u = url;
		final ProgressDialog progress = new ProgressDialog(act);
		progress.setMessage(act.getString(R.string.loading));
		progress.setCancelable(false);
		progress.show();

		new Thread(new Runnable() {
			public void run() {
				final File f = u == null ? null : file(u);
				// A non-empty file counts as done without using the network; otherwise the result
				// of the download decides. A null url gives false.
				final boolean ok = f != null && (f.length() > 0 || FastImageLoader.download(u, f));
				// Dismissing the dialog, starting activities and the listener all run on the UI
				// thread.
				act.runOnUiThread(new Runnable() {
					public void run() {
						try {
							progress.dismiss();
						} catch (Exception e) {
							// The window may be gone already.
						}
						open(u, ok ? f : null);
						if (listener != null)
							listener.onFinished();
					}
				});
			}
		}).start();
	}

	private void open(String url, File f) {
		if (f != null) {
			// The file is made world-readable because another app opens it through a file Uri.
			f.setReadable(true, false);
			Intent pdf = new Intent(Intent.ACTION_VIEW);
			pdf.setDataAndType(Uri.fromFile(f), "application/pdf");
			pdf.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Asking the PackageManager first means a device with no PDF viewer falls through to
			// the browser, not into the exception path.
			if (!act.getPackageManager().queryIntentActivities(pdf, 0).isEmpty()) {
				try {
					act.startActivity(pdf);
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// With no url there is nothing to open, but showPdf still calls the listener afterwards.
		if (url == null)
			return;
		try {
			act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The local copy: on external storage when there is one, so the viewer app can read it. */
	private File file(String url) {
		File dir = act.getExternalCacheDir();
		if (dir == null)
			dir = act.getCacheDir();
		dir = new File(dir, "pdf");
		dir.mkdirs();
		// Naming the file after the url's md5 gives one file per url, and it is reused on the next
		// call.
		return new File(dir, Converter.md5(url) + ".pdf");
	}
}
