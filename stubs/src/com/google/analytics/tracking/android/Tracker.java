// Stand-in for Google Analytics SDK v3: a tracker. Fields set on it go with every later hit; hits
// are kept in memory (getHits(), oldest first) and logged, nothing is sent anywhere.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.util.Log;

public class Tracker {

	private final Map<String, String> fields = new HashMap<String, String>();
	private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public void set(String key, String value) {
		if (value == null) fields.remove(key);
		else fields.put(key, value);
	}

	public String get(String key) {
		return fields.get(key);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hits.add(hit);
		Log.i("Tracker", "hit " + hit);
	}

	/** For tests: every hit sent so far, each with the fields set on the tracker when it was sent. */
	public List<Map<String, String>> getHits() {
		return hits;
	}
}
