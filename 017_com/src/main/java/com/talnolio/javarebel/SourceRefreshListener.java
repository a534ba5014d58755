/*
 * Request listener whose only work is in beforeRequest, where it calls getUrl on each registered
 * VirtualResourceSource and ignores the result. It holds the synchronized set's lock while
 * iterating, as such a set requires; the other callbacks do nothing.
 */
package com.talnolio.javarebel;

import java.util.Iterator;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestListener;

class SourceRefreshListener implements RequestListener {

  public boolean rawRequest(Object request, Object response, Object fc) {
    return false;
  }

  public void requestFinally() {
  }

  public void beforeRequest() {
    synchronized (RebelSourceRegistry.getSources()) {
      Iterator it = RebelSourceRegistry.getSources().iterator();
      while (it.hasNext()) {
        RebelSource s = (RebelSource) it.next();
        if (s instanceof VirtualResourceSource) {
          ((VirtualResourceSource) s).getUrl("");
        }
      }
    }
  }
}
