package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;

/**
 * Follows the download of a nightly agent and can cancel it.
 */
public interface NightlySetupListener {

  /**
   * Asked while the agent downloads; true stops the download.
   */
  boolean isCancelled();

  void onStateChange(NightlyDownloadState state);

  /**
   * The agent jar that was set up.
   */
  void onAgentReady(File agent);
}
