/*
 * Tells whether a bundle's backing resource changed, reading its timestamp at most once for each
 * change of HeartBeatThread.counter.
 */
package com.talnolio.javarebel;

import java.util.Properties;

import org.zeroturnaround.javarebel.Resource;

class BundleWatch {

	private Resource resource;
	private volatile int lastCounter;
	private volatile long lastModified;

	public BundleWatch(Resource resource) {
		this.resource = resource;
		lastModified = resource.lastModified();
		lastCounter = HeartBeatThread.counter;
	}

	final boolean isModified() {
		// skip the check until the global counter changes
		if (lastCounter == HeartBeatThread.counter) {
			return false;
		}
		
		lastCounter = HeartBeatThread.counter;
		
		// Example: a watch is built at counter 5 with time T. Calls at counter 5 return false
		// without reading the file. At counter 6 with file time T2, one call returns true and
		// stores T2.
		final long lastMod = resource.lastModified();
		if (lastMod == 0L) {
			// no such file anymore
			return false;
		}
		if (lastMod != lastModified) {
			lastModified = lastMod;
			return true;
		}
		return false;

	}

	final Properties getProperties() {
		return BundleReloader.reloadProperties(resource);
	}
}
