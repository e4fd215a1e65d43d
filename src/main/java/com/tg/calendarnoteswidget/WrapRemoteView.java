package com.tg.calendarnoteswidget;

class WrapRemoteView {

	// Class initialization fails if the wrapped class cannot be loaded
	static {
		try {
			Class.forName("android.widget.RemoteViews");
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Calling this runs the static check; a missing RemoteViews surfaces as an initialization
	 * error here.
	 */
	public static void checkAvailable() {}
}
