/* Stand-in for the app's copy of the old Facebook Android SDK (com.facebook.android): an error the
   sign-in service reports. */
package com.melvovio.app.utils.facebook;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
