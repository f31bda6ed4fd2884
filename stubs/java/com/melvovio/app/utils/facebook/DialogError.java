/* Stand-in for the app's copy of the old Facebook Android SDK (com.facebook.android): an error of
   the sign-in dialog. */
package com.melvovio.app.utils.facebook;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	/**
	 * The real constructor also takes an error code and the failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
