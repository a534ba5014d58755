/*
 * Keeps one static listener list shared by all instances. addFeatureEventListener registers a
 * listener through any instance, and the static fire method passes each FeatureStats event to the
 * listeners in the order they were added.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.FeatureStats;
import org.zeroturnaround.javarebel.FeatureStatsListener;
import org.zeroturnaround.javarebel.FeatureStatsObserver;

public class SDKFeatureStatsImpl implements FeatureStatsObserver {

	/**
	 * Static, so registrations outlive the instance that made them. Adding a listener synchronizes
	 * on this list.
	 */
	private static final List<FeatureStatsListener> listeners = new ArrayList<FeatureStatsListener>();

	public void addFeatureEventListener(FeatureStatsListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void fireFeatureStatsEventListeners(FeatureStats event) {
		for (FeatureStatsListener l : listeners) {
			l.onFeatureStatEvent(event);
		}
	}
}
