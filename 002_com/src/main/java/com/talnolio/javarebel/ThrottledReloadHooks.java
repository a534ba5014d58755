/*
 * Loading the class registers a SourceExtractorListener for requests; THROTTLER is a shared
 * ReRunThrottler built with no arguments.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;

class ThrottledReloadHooks {

  static final ReRunThrottler THROTTLER = new ReRunThrottler();

  static {
    RequestIntegrationFactory.getInstance().addRequestListener(new SourceExtractorListener());
  }

  /**
   * Does nothing; calling it triggers the static initializer.
   */
  static void init() {
  }
}
