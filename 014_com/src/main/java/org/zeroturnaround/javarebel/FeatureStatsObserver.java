package org.zeroturnaround.javarebel;

/**
 * Manages listeners that are notified when class feature events occur.
 */
public interface FeatureStatsObserver {
  /**
   * Register a feature stats listener.
   *
   * @param listener Feature stats listener to be added.
   */
  public void addFeatureEventListener(FeatureStatsListener listener);
}
