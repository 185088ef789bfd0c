package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for the analytics convenience tracker (an analytics service, not rebuilt here): one
 * app-wide tracker that keeps the hits sent to it.
 */
public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}
}
