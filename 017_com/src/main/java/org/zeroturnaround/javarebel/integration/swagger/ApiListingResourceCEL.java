/*
 * Holds a single flag that is raised on each class reload event. getAndReset reads the flag and
 * clears it, so the code injected into listing resources acts once per raised flag.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ApiListingResourceCEL implements ClassEventListener {
  public ApiListingResourceCEL() {
    // Registering in the constructor means events reach the listener from the moment it is
    // created.
    ReloaderFactory.getInstance().addClassReloadListener(this);
  }

  private static final Logger log = LoggerFactory.getLogger("Swagger");

  /**
   * The field is volatile, so a flag set by the thread sending reload events is seen by request
   * threads.
   */
  private volatile boolean reinitialize = false;

  public boolean getAndReset() {
    boolean ret = reinitialize;
    reinitialize = false;
    return ret;
  }

  @Override
  public void onClassEvent(int event, Class klass) {
    log.info("ApiListingResource will be reinitialized upon the next request due to a changed resource: " + klass);
    // The event type and the class are ignored, so every reload event raises the flag.
    reinitialize = true;
  }

  @Override
  public int priority() {
    return PRIORITY_DEFAULT;
  }

}
