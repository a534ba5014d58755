/*
 * Tracks whether a Resource has changed since it was last checked, by comparing a cached
 * last-modified time either with a fresh read or with a timestamp pushed by a file listener. When
 * RebelEnvironment.isDefaultDisabled() holds, the constructor and setResource register a
 * ResourceFileListener on the backing file, which is the jar itself for jar URLs, and isModified
 * then only compares the pushed value. Reads of the time and the bytes go through
 * SecurityController when a security manager is installed.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.FileEventListener;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.support.ResourceUtils;

class ResourceWatcher {

	Resource resource;

	volatile long cachedTimestamp;
	/**
	 * Volatile because the listener writes pendingTimestamp from whatever thread delivers file
	 * events while isModified reads it; cachedTimestamp holds the last time reported as seen.
	 */
	volatile long pendingTimestamp;

	FileEventListener fileListener;

	ResourceWatcher(Resource resource) {
		super();
		this.resource = resource;
		cachedTimestamp = readLastModified();
		if (RebelEnvironment.isDefaultDisabled()) {
			startWatching();
		}
	}

	synchronized Resource getResource() {
		return resource;
	}

	synchronized void setResource(Resource resource) {
		this.resource = resource;
		if (RebelEnvironment.isDefaultDisabled()) {
			restartWatching();
		}
	}

	long readLastModified() {
		Resource resource = getResource();
		if (System.getSecurityManager() == null) {
			return resource.lastModified();
		}
		else {
			return SecurityController.doWithoutSecurityManager((java.security.PrivilegedAction<Long>) resource::lastModified).longValue();
		}
	}

	byte[] readBytes() {
		Resource resource = getResource();
		if (System.getSecurityManager() == null) {
			return resource.getBytes();
		}
		else {
			return (byte[]) SecurityController.doWithoutSecurityManager(new ResourceBytesAction2(this, resource));
		}
	}

	boolean isModified() {
		if (fileListener != null) {
			// Zero means no event has arrived yet or the file was removed, and it counts as
			// unchanged. For example, with cached 1000, an event setting 2000 gives true once, and
			// the next call gives false.
			if (pendingTimestamp == 0L) {
				return false;
			}
			if (pendingTimestamp != cachedTimestamp) {
				cachedTimestamp = pendingTimestamp;
				return true;
			}
			return false;
		}
		PerfTimer stopWatch = PerfTimer.createStopWatch("isModified");
		try {
			long lastModified = readLastModified();
			// A zero time is never reported as a change and leaves cachedTimestamp as it was.
			if (lastModified == 0L) {
				return false;
			}
			if (lastModified != cachedTimestamp) {
				cachedTimestamp = lastModified;
				return true;
			}
			return false;
		}
		finally {
			if (stopWatch != null) {
				stopWatch.stop();
			}
		}
	}

	void releaseWatch() {
		if (RebelEnvironment.isDefaultDisabled()) {
			stopWatching();
		}
	}

	private void startWatching() {
		URL url = resource.toURL();
		if (url == null) {
			return;
		}
		if (ResourceUtils.isJarURL(url)) {
			url = ResourceUtils.extractJarFileURL(url);
		}
		File file = ResourceUtils.getFile(url);
		// No listener is registered for a missing file, so isModified keeps polling
		// readLastModified.
		if (!file.exists()) {
			return;
		}
		fileListener = new ResourceFileListener(this);
		ResourceIntegrationFactory.getInstance().addFileListener(file, fileListener);
	}

	private void stopWatching() {
		ResourceIntegrationFactory.getInstance().removeFileListener(fileListener);
		fileListener = null;
	}

	private void restartWatching() {
		stopWatching();
		startWatching();
	}
}
