package com.talnolio.javarebel;

import java.io.File;

/**
 * Receives parser messages while application.xml is read, treating each message text as a path
 * under root.
 */
final class WarLibListener implements MessageSink {
	private final File root;

	WarLibListener(File root) {
		this.root = root;
	}

	public void logInfo(String message) {
	}

	public void logWarn(String message) {
	}

	public void logError(String message) {
		removeEntry(message);
	}

	public void logDebug(String message) {
		removeEntry(message);
	}

	/**
	 * Explodes the named entry in place if it is an archive file, then renames the jars in its
	 * WEB-INF/lib.
	 */
	public void logWithContext(String context, String message) {
		File entry = removeEntry(context);
		File libDir = new File(new File(entry, "WEB-INF"), "lib");
		SourceUtils.renameJarsIn(libDir);
	}

	private File removeEntry(String context) {
		File entry = new File(root, context);
		if (entry.isFile()) {
			DirectoryUtils.explodeArchive(entry);
		}
		return entry;
	}
}
