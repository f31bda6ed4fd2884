/*
 * Checks getLo, which reads colours from the appearance table by control name, and addCell, which
 * adds cells to the activity's container. setUp writes one hex colour row and one image-path row.
 * The cell test needs App.act set and a view with id container in place before addCell is called.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.LinearLayout;

import com.melvovio.app.views.Cell;
import com.melvovio.tcanalytics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LOUITest {

	@Before
	public void setUp() {
		CoreFixtures.freshDb("appearance");
		ContentValues cv = new ContentValues();
		cv.put("id", "1");
		cv.put("controlname", "loTestColor");
		cv.put("value", "336699");
		DB.write("appearance", cv);
		cv.put("id", "2");
		cv.put("controlname", "loTestImage");
		cv.put("value", "upload/navbar.png");
		DB.write("appearance", cv);
	}

	@Test
	public void colourIsParsedAndDefaultsToE3E3E3() {
		// Six hex digits come back with full alpha added (336699 becomes 0xFF336699); a missing
		// name falls back to 0xFFE3E3E3.
		assertEquals(0xFF336699, LO.getLo("loTestColor"));
		assertEquals(0xFFE3E3E3, LO.getLo("loTestMissing"));
		// an image path is no colour
		assertEquals(0xFFE3E3E3, LO.getLo("loTestImage"));
	}

	@Test
	public void cellWithoutTextIsHidden() {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout container = new LinearLayout(act);
		container.setId(R.id.container);
		act.setContentView(container);
		App.act = act;

		Cell empty = UI.addCell(null, null, 0);
		assertNotNull(empty);
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(View.VISIBLE, UI.addCell("Call", null, 0).getVisibility());
		// The hidden cell is still added, so both calls leave a child in the container.
		assertEquals(2, container.getChildCount());
	}
}
