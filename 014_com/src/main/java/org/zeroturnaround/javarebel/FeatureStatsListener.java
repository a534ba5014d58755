package org.zeroturnaround.javarebel;

/**
 * Notified of the class features that changed in a class reload.
 *
 * @see FeatureStatsObserver#addFeatureEventListener(FeatureStatsListener)
 */
public interface FeatureStatsListener {

  void onFeatureStatEvent(FeatureStats stats);
}
