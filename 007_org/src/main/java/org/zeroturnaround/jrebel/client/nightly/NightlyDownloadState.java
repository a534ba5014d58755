package org.zeroturnaround.jrebel.client.nightly;

/**
 * The steps of setting up the latest nightly agent, in the order they are passed.
 */
public enum NightlyDownloadState {
  NEW,
  CHECKING_LATEST_VERSION,
  DOWNLOADING,
  EXTRACTING,
  COMPLETE,
  CANCELLED,
  ERROR
}
