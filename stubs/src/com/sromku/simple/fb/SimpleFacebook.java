// Stand-in for Simple Facebook (social sign-in library): login signs the user in at once and
// answers onLogin; publish keeps what was published (getPublished(), oldest first) and answers
// onComplete with a post id. Nothing leaves the device.
package com.sromku.simple.fb;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

public class SimpleFacebook {

	private static final String TAG = "SimpleFacebook";
	private static final SimpleFacebook instance = new SimpleFacebook();
	private static final List<Object> published = new ArrayList<Object>();
	private static SimpleFacebookConfiguration configuration;
	private static boolean loggedIn;
	private Activity activity;

	private SimpleFacebook() {
	}

	/** The one instance, bound to the given activity. */
	public static SimpleFacebook getInstance(Activity activity) {
		instance.activity = activity;
		return instance;
	}

	public static void setConfiguration(SimpleFacebookConfiguration c) {
		configuration = c;
	}

	public boolean isLogin() {
		return loggedIn;
	}

	public void login(OnLoginListener listener) {
		loggedIn = true;
		Log.i(TAG, "login from " + (activity == null ? null : activity.getClass().getSimpleName()) + " with " + configuration);
		listener.onLogin();
	}

	public void publish(Feed feed, boolean withDialog, OnPublishListener listener) {
		publish((Object) feed, listener);
	}

	public void publish(Photo photo, OnPublishListener listener) {
		File image = photo.getImage();
		if (image == null || !image.canRead()) {
			listener.onFail("cannot read the photo " + image);
			return;
		}
		publish((Object) photo, listener);
	}

	private void publish(Object entity, OnPublishListener listener) {
		if (!loggedIn) {
			listener.onFail("not logged in");
			return;
		}
		listener.onThinking();
		String id;
		synchronized (published) {
			published.add(entity);
			id = "post_" + published.size();
		}
		Log.i(TAG, "published " + id + ": " + entity);
		listener.onComplete(id);
	}

	/** A login started from an activity ends here; this login never leaves the app, so nothing waits. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	/** For tests: what was published, oldest first (Feed and Photo objects). */
	public static List<Object> getPublished() {
		return published;
	}
}
