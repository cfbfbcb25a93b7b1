// Stand-in for Google Analytics' EasyTracker: that SDK is not served and its service can't be
// reached here, so activityStart and activityStop send nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	public static EasyTracker getInstance() { return INSTANCE; }
	public void activityStart(Activity activity) {}
	public void activityStop(Activity activity) {}
}
