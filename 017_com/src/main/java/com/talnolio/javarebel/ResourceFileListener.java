/*
 * Pushes file events into its ResourceWatcher: a change stores the file's new timestamp as
 * pending, and a removal resets it to zero.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

class ResourceFileListener extends FileEventAdapter {

	final ResourceWatcher owner;

	ResourceFileListener(ResourceWatcher resourceWatcher) {
		owner = resourceWatcher;
	}

	public void onFileChange(File file) {
		owner.pendingTimestamp = file.lastModified();
	}

	public void onFileRemove(File file) {
		owner.pendingTimestamp = 0;
	}
}
