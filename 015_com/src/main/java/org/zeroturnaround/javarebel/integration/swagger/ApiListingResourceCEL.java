/*
 * Holds a flag that reload checks set and instrumented code reads. The constructor registers the
 * instance as a before-reload check, run sets the flag, and getAndReset returns the flag and
 * clears it.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ApiListingResourceCEL implements Runnable {

  private static final Logger log = LoggerFactory.getLogger("Swagger");

  /**
   * The flag is volatile so a thread serving requests sees a value set by the thread that runs the
   * reload checks.
   */
  private volatile boolean reinitialize = false;

  public ApiListingResourceCEL() {
    ReloaderFactory.getInstance().addBeforeReloadCheck(this);
  }

  public boolean getAndReset() {
    boolean rv = reinitialize;
    reinitialize = false;
    return rv;
  }

  @Override
  public void run() {
    log.info("ApiListingResource will be reinitialized upon the next request due to a changed resource");
    reinitialize = true;
  }
}
