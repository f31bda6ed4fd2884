/*
 * Builds a ClusteredMapView at a set zoom, passes points to putPoints and reads the resulting
 * markers from the first overlay. point fills a TCObject with id, name, lat and lon as strings,
 * plus optional comma-separated tags. The expected markers show merged points as one item whose
 * snippet is the count, lone points titled by id with their name as snippet, and basefeed-tagged
 * points never merged.
 */
package com.melvovio.app.views;

import static org.junit.Assert.assertEquals;

import com.google.android.maps.ItemizedOverlay;
import com.melvovio.app.utils.TCObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The clustering rule: close points share one marker, far points and "basefeed" points do not. */
@RunWith(RobolectricTestRunner.class)
public class ClusteredMapViewTest {

	private static TCObject point(String id, double lat, double lon, String tags) {
		TCObject o = new TCObject();
		o.vars.put("id", id);
		o.vars.put("name", "Place " + id);
		o.vars.put("lat", String.valueOf(lat));
		o.vars.put("lon", String.valueOf(lon));
		if (tags != null) {
			o.vars.put("tags", tags);
		}
		return o;
	}

	@Test
	public void closePointsMergeFarPointsStayApart() {
		ClusteredMapView map = new ClusteredMapView(RuntimeEnvironment.getApplication(), null);
		// The zoom is set before putPoints because the merge distance is measured in pixels at the
		// current zoom.
		map.getController().setZoom(14);
		// a and b lie about 20 m apart (a few pixels at zoom 14); c lies 5 km north; f is a
		// "basefeed" point on top of a.
		map.putPoints(Arrays.asList(point("a", 51.0500, 3.7300, null), point("b", 51.0501, 3.7302, null),
				point("c", 51.0950, 3.7300, null), point("f", 51.0500, 3.7300, "event,basefeed")));

		ItemizedOverlay<?> markers = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(3, markers.size());
		// Marker 0 is the a+b cluster with snippet "2"; f sits on top of a but keeps its own
		// marker, listed last.
		assertEquals("2", markers.getItem(0).getSnippet());
		assertEquals("c", markers.getItem(1).getTitle());
		assertEquals("Place c", markers.getItem(1).getSnippet());
		assertEquals("f", markers.getItem(2).getTitle());

		// At the largest zoom a and b are some 300 px apart, so each gets its own marker.
		map.getController().setZoom(21);
		// putPoints again rebuilds the markers from only the new list, so just two items remain.
		map.putPoints(Arrays.asList(point("a", 51.0500, 3.7300, null), point("b", 51.0501, 3.7302, null)));
		markers = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(2, markers.size());
		assertEquals("a", markers.getItem(0).getTitle());
		assertEquals("b", markers.getItem(1).getTitle());
	}
}
