/*
 * Before each request, walks the registered rebel sources while holding their set's lock, calling
 * getRealPath3 with an empty path on each VirtualSource. The other callbacks do nothing.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestListener;

class SourceRefreshListener implements RequestListener {
	public boolean rawRequest(Object req, Object resp, Object cookie) {
		return false;
	}

	public void beforeRequest() {
		synchronized (WeakSourceRegistry.sources) {
			for (RebelSource source : WeakSourceRegistry.sources) {
				if (source instanceof VirtualSource) {
					VirtualSource vsrc = (VirtualSource) source;
					vsrc.getRealPath3("");
				}
			}
		}
	}

	public void requestFinally() {}
}
