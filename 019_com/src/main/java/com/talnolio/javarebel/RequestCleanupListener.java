package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * Avoid reloads during the request handling.
 */
class RequestCleanupListener implements RequestListener {

  /**
   * Allow reloads at the end of request processing.
   */
  public void requestFinally() {
    ReloadFacade.flushReloads();
  }

  /**
   * Flush sources on each raw request.
   */
  public boolean rawRequest(Object request, Object response, Object requestType) {
    flushSources();
    return false;
  }

  public void beforeRequest() {
  }

  private void flushSources() {
    // Iterating a synchronized set needs its lock held, or a concurrent register call could cause
    // ConcurrentModificationException.
    synchronized (SourceRegistry.rebelSources) {
      for (RebelSource source: SourceRegistry.rebelSources) {
        if (source instanceof ResourceSource3) {
          ((ResourceSource3)source).getUrl2("");
        }
      }
    }
    // A fixed 50 ms pause, only when test hacks are enabled.
    if (SourceRegistry.delayRequests) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException ignore) {
      }
    }
    // Resuming and then pausing again leaves reloading paused for the rest of the request;
    // requestFinally flushes at its end.
    ReloadFacade.resumeReloading();
    ReloadFacade.pauseReloading();
  }
}
