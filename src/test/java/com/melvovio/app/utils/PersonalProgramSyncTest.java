/*
 * Runs PersonalProgramSync.search for a logged-in user and then checks the favorites table.
 * TestContent.load prepares the content, and the userid in the usermodule preferences marks the
 * login. TestContent.settle is called after each search, before the favourites are read.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;

import com.melvovio.app.TestContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** After a login, the user's programme on the server joins the local favourites. */
@RunWith(RobolectricTestRunner.class)
public class PersonalProgramSyncTest {

	@Test
	public void serverProgrammeIsAddedAndLocalFavouritesStay() {
		TestContent.load();
		DB.remove("favorites", null, null);
		ContentValues local = new ContentValues();
		local.put("sessionid", "312");
		DB.add("favorites", local);
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("usermodule", 0).edit().putString("userid", "9001").commit();

		PersonalProgramSync.search(app);
		TestContent.settle(new Runnable() {
			public void run() {
				// The local session 312 together with the server's sessions must come to three
				// rows in all.
				assertEquals(3, DB.getSize("favorites"));
			}
		});
		assertEquals("311,312,313", CoreFixtures.column(DB.getListFromDb("favorites", "sessionid", "", "sessionid"), "sessionid"));

		// A second search must not duplicate rows that are already favourites, so the count stays
		// at 3.
		PersonalProgramSync.search(app);
		TestContent.settle(null);
		assertEquals(3, DB.getSize("favorites"));
	}
}
