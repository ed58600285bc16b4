// Stand-in for Google Analytics SDK v3: the application's tracker. activityStart sends a screen
// view named after the activity; hits are kept in memory (see Tracker.getHits()).
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) instance = new EasyTracker();
		return instance;
	}

	public void activityStart(Activity activity) {
		set("&cd", activity.getClass().getCanonicalName());
		send(MapBuilder.createAppView().build());
	}

	public void activityStop(Activity activity) {
		Log.i("Tracker", "activity stop " + activity.getClass().getCanonicalName());
	}
}
