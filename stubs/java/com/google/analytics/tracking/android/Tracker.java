// Stand-in for Google Analytics v2's Tracker, which no registry serves: it sends nothing.
package com.google.analytics.tracking.android;

public class Tracker {
	public void trackEvent(String category, String action, String label, Long value) {
	}
}
