/*
 * Keeps per-thread scanning state: a flag read by isScanning, and a FileMonitorAdapter that
 * scannedDir passes directories to while enterScanner has set it.
 */
package org.springframework.core.annotation;

import java.io.File;

import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;

public class JrScannerManager {
	protected static final ThreadLocal isScanning = new ThreadLocal();

	public static boolean isScanning() {
		// An unset flag reads as null, so it counts as false.
		return Boolean.TRUE.equals(isScanning.get());
	}

	private static final ThreadLocal currentFMA = new ThreadLocal();

	public static void scannedDir(File f) {
		FileMonitorAdapter fma = (FileMonitorAdapter) currentFMA.get();
		if (fma != null) {
			fma.addFile(f);
		}
	}

	protected static void enterScanner(FileMonitorAdapter fma) {
		currentFMA.set(fma);
	}

	protected static void exitScanner() {
		currentFMA.set(null);
	}
}
