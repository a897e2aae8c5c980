/*
 * Stand-in for the Google Analytics v1 library, which no repository serves. It is built into the
 * app with the members the app calls, and sends nothing: the page views it is given are only kept
 * in a list.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker instance;

	private final List<String> pageViews = new ArrayList<String>();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		if (instance == null)
			instance = new GoogleAnalyticsTracker();
		return instance;
	}

	/** The context is not kept: callers pass an Activity, which this singleton would leak. */
	public void start(String accountId, Context context) {
	}

	public void trackPageView(String pageUrl) {
		pageViews.add(pageUrl);
	}

	/** Would send the page views; here nothing leaves the device and the views stay kept. */
	public void dispatch() {
	}

	public void stop() {
	}
}
