/*
 * Checks Converter's text conversions against fixed inputs and expected outputs: date ranges,
 * times as minutes past midnight, short relative ages, MD5 hex digests and unicode escapes.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

	@Test
	public void datesToStringShowsOneDateOrARange() {
		assertEquals("12 Mar 2013", Converter.datesToString("2013-03-12", "2013-03-12"));
		// The time of day is ignored, so two times on the same day still give a single date.
		assertEquals("12 Mar 2013", Converter.datesToString("2013-03-12 10:00:00", "2013-03-12 18:30:00"));
		assertEquals("12 Mar 2013 - 14 Mar 2013", Converter.datesToString("2013-03-12", "2013-03-14"));
		assertEquals("12 Mar 2013", Converter.datesToString("2013-03-12", null));
	}

	@Test
	public void timesConvertToMinutesAndBack() {
		// "9h30" gives 9*60+30 = 570 with or without a leading zero, "23:05" gives 23*60+5 = 1385,
		// and null gives 0.
		assertEquals(570, Converter.timeToInt("9h30"));
		assertEquals(570, Converter.timeToInt("09h30"));
		assertEquals(1385, Converter.timeToInt("23:05"));
		assertEquals(0, Converter.timeToInt(null));
		// 540 is 9*60 minutes, written back with two-digit hours and minutes.
		assertEquals("09:00", Converter.intToTime(540));
	}

	@Test
	public void timeAgoNeverThrows() {
		assertEquals("", Converter.timeToTimeAgo("not a date"));
		// The extra 5000 ms keeps the age just past two whole hours, so time spent running the
		// test cannot push it below.
		assertEquals("2h", Converter.dateToTimeAgo(new Date(System.currentTimeMillis() - 2 * 3600 * 1000L - 5000)));
		assertEquals("3d", Converter.timeToTimeAgo(new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US)
				.format(new Date(System.currentTimeMillis() - 3 * 86400 * 1000L - 5000))));
	}

	@Test
	public void md5IsLowerCaseHex() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Converter.md5("abc"));
	}

	@Test
	public void unicodeEscapesAreDecoded() {
		// A complete four-digit escape is decoded, while the truncated two-digit one stays as
		// written.
		assertEquals("Caf\u00e9 \\u12", Converter.unicodeToString("Caf\\u00e9 \\u12"));
	}
}
