/*
 * Keeps timestamped startup messages in memory and writes them out when the JVM shuts down. The
 * static initializer registers a hook thread that records "shutdown" and then calls flush. Each
 * message carries the milliseconds since the first record and since the previous one.
 */
package com.talnolio.javarebel;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;

public class StartupTracker {

	static {
		// When a security manager is installed, hook registration runs as a privileged action.
		if (System.getSecurityManager() == null) {
			addShutdownHook2();
		} else {
			AccessController.doPrivileged(new RegisterShutdownHookAction());
		}
	}

	private static long lastMillis;
	private static long startMillis;
	private static final List<String> messages;

	static {
		lastMillis = 0;
		startMillis = 0;
		messages = new ArrayList<String>();
	}

	public static synchronized void record(String message) {
		long curMillis = System.currentTimeMillis();
		// On the first call both timestamps are set to now, so that entry reads total=0 since
		// last=0. Example: records at 1000 ms and 1250 ms give "total=250 since last=250" for the
		// second.
		if (lastMillis == 0) {
			lastMillis = curMillis;
			startMillis = lastMillis;
		}
		messages.add(message + " total=" + (curMillis - startMillis) + " since last=" + (curMillis - lastMillis));
		lastMillis = curMillis;
	}

	static void addShutdownHook2() {
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread("rebel-finalize"));
	}

	private static synchronized void dumpMessages() {
		// Messages always go to the log; when isPrintStartup is set they are also echoed to
		// stderr.
		boolean print = PluginConfig.isPrintStartup();
		Logger2 log = Logger2.getLogger("StartupTracker");
		for (String message : messages) {
			log.info(message);
			if (print) {
				System.err.println(message);
			}
		}
	}

	static void flush() {
		dumpMessages();
	}

}
