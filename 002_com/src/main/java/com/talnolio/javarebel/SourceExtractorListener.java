/*
 * Listens to raw requests and, unless the reload throttler says to throttle, times a refresh of
 * all source caches. It returns false whether or not the refresh ran.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;

class SourceExtractorListener extends RequestListenerAdapter {

  SourceExtractorListener() {
    super(Integer.MAX_VALUE - 10);
  }

  @Override
  public boolean rawRequest(Object servletRequest, Object servletResponse, Object servletContext) {
    if (ThrottledReloadHooks.THROTTLER.shouldThrottle()) {
      return false;
    }
    StopWatch w = PerfTimer.start("SourceExtractor");
    try {
      SourceCache.refreshAll();
      return false;
    } finally {
      w.stop();
    }
  }
}
