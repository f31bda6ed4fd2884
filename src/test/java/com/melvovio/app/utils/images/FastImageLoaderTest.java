/*
 * Tests FastImageLoader against a local HttpServer started for each test. The server counts every
 * request, answers paths ending in .png with the PNG bytes and answers everything else with 404.
 * The request count shows whether a later call used the cached file instead of the network.
 * getBitmap reports through a listener run on the main looper, so load pumps that looper until the
 * callbacks arrive; App.act must be set first.
 */
package com.melvovio.app.utils.images;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.melvovio.app.utils.App;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FastImageLoaderTest {
	/** A 1x1 PNG. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	HttpServer server;
	final AtomicInteger requests = new AtomicInteger();
	String base;

	@Before
	public void setUp() throws Exception {
		App.act = Robolectric.buildActivity(Activity.class).setup().get();
		// Port 0 lets the system pick a free port, and base is built from the port actually bound
		// once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				requests.incrementAndGet();
				boolean found = ex.getRequestURI().getPath().endsWith(".png");
				// A length of -1 sends the 404 with no body; the stream is closed in both cases so
				// that each exchange ends.
				ex.sendResponseHeaders(found ? 200 : 404, found ? PNG.length : -1);
				OutputStream out = ex.getResponseBody();
				if (found)
					out.write(PNG);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void downloadsOnceThenServesTheCachedFile() {
		FastImageLoader fil = new FastImageLoader();
		String url = base + "logo.png";

		fil.downloadIfNotExists(url);
		// The second call finds the file from the first, so only one request reaches the server.
		fil.downloadIfNotExists(url);
		assertEquals(1, requests.get());
		assertTrue(new File(fil.getPath(url)).exists());

		// A new loader instance still finds the file on disk, so both bitmaps load with no further
		// request.
		List<Bitmap> got = load(new FastImageLoader(), url, 2);
		assertNotNull(got.get(0));
		assertNotNull(got.get(1));
		assertEquals(1, requests.get());
	}

	@Test
	public void failedDownloadGivesNullAndNoFile() {
		FastImageLoader fil = new FastImageLoader();
		String url = base + "missing";
		// A null URL must not throw.
		fil.downloadIfNotExists(null);

		assertNull(load(fil, url, 1).get(0));
		// A 404 must leave no file at the path the loader would cache to.
		assertFalse(new File(fil.getPath(url)).exists());
	}

	/** Calls getBitmap n times and waits for the n callbacks on the (paused) main looper. */
	private List<Bitmap> load(FastImageLoader fil, String url, int n) {
		// Synchronized, because the polling loop reads the list while the callbacks add to it.
		final List<Bitmap> got = Collections.synchronizedList(new ArrayList<Bitmap>());
		for (int i = 0; i < n; i++)
			fil.getBitmap(url, new FastImageLoader.LoadBitmapListener() {
				public void bitmapLoaded(Bitmap b) {
					got.add(b);
				}
			});
		// A ten-second limit; the size check after the loop turns a timeout into a test failure.
		long end = System.currentTimeMillis() + 10000;
		while (got.size() < n && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertEquals(n, got.size());
		return got;
	}
}
