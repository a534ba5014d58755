/*
 * Before each request it walks ReloadSourceRegistry.sources while holding the set's lock, which
 * iterating a synchronized set requires. It calls getUrl2 with an empty string on each
 * ResourceSource3. requestFinally does nothing and rawRequest only returns false.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestListener;

/**
 * Force flush the source urls before each request.
 */
 class SourceRefreshListener implements RequestListener {

  public void requestFinally() {
  }

  public boolean rawRequest(Object o, Object o1, Object o2) {
	  return false;
  }

  public void beforeRequest() {
	 flushSources();
  }

  private void flushSources() {
    synchronized (ReloadSourceRegistry.sources) {
        for (RebelSource source: ReloadSourceRegistry.sources) {
      if (source instanceof ResourceSource3) {
          ((ResourceSource3)source).getUrl2("");
        }
      }
    }
  }
}
