/*
 * On each raw request, calls findURLs with an empty name on every registered RebelSourceGroup,
 * timing the pass as SourceExtractor, and always returns false.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.StopWatch;

class SourceExtractionListener implements RequestListener {

	@Override
	public void requestFinally() {
		
	}

	@Override
	public boolean rawRequest(Object arg0, Object arg1, Object arg2) {
		StopWatch timer = PerfTimer.start("SourceExtractor");
		try {
			// The set is a synchronizedSet, so iterating over it needs its lock; otherwise a
			// concurrent register call could break the loop.
			synchronized (RebelSourceRegistry.sources) {
				for(RebelSource source : RebelSourceRegistry.sources) {
					if (source instanceof RebelSourceGroup) {
						((RebelSourceGroup)source).findURLs("");
					}
				}
			}
		} finally {
			timer.stop();
		}
		
		return false;
	}

	@Override
	public void beforeRequest() {
	}

	@Override
	public int priority() {
		return Integer.MAX_VALUE - 10;
	}

}
