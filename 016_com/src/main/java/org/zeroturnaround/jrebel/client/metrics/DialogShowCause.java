package org.zeroturnaround.jrebel.client.metrics;

/**
 * Why the metrics consent dialog was shown; stored and reported as reporting.consent-type.
 */
public enum DialogShowCause {
  /** An installation upgraded from a version that did not ask. */
  UPGRADE("upgrade"),
  /** A licence was just activated. */
  NEW_ACTIVATION("new-activation"),
  /** The user opened it from the settings. */
  CONFIGURATION("configuration");

  private final String prefValue;

  DialogShowCause(String prefValue) {
    this.prefValue = prefValue;
  }

  public String getPrefValue() {
    return prefValue;
  }
}
