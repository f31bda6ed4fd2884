/*
 * Checks that Internet.request turns a failed connection into an empty string instead of throwing.
 * It covers both the two-argument form and the form that takes a context and null params.
 */
package com.melvovio.app.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InternetTest {

	@Test
	public void unreachableServerGivesEmptyString() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", "3213"));
		assertEquals("", Internet.request("http://127.0.0.1:9/", params));
		assertEquals("", Internet.request("http://127.0.0.1:9/x", null, RuntimeEnvironment.getApplication()));
	}
}
