/*
 * Sends Google Analytics hits through the EasyTracker for a context. Each method first sets the
 * screen-name field and sends an app view; the click method then adds a UI click event. All three
 * write the same static tracker field.
 */
package it.torletra.taranto;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class TackerHelper {
		
	private static Tracker tracker;

	public static void pushOpenScreenEvent(Context context, String screenName) {
		tracker = EasyTracker.getInstance(context);
		// "&cd" is the screen-name parameter. It stays set on the tracker, so later hits carry it
		// too.
		tracker.set("&cd", screenName);
		tracker.send(MapBuilder.createAppView().build());
	}
	
	public static void pushbtnClickedEvent(Context context, String clickE) {
		tracker = EasyTracker.getInstance(context);
		tracker.set("&cd", "Home Screen");
		tracker.send(MapBuilder.createAppView().build());
		// A screen view for "Home Screen" is sent first, then a click event labelled with clickE.
		tracker.send(MapBuilder.createEvent("UI", "click", clickE, null).build());
	}
	
	public static void pushCloseScreenEvent(Context context, String screenName) {
		tracker = EasyTracker.getInstance(context);
		tracker.set("&cd", screenName);
		tracker.send(MapBuilder.createAppView().build());
	}
}
