/*
 * Drops a class's entry from a map supplied by the caller whenever a class event is reported for
 * that class. register adds it as a core-priority reload listener.
 */
package org.zeroturnaround.javarebel.ibm;

import java.util.Map;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class IBMVMDeepCopierReloader implements ClassEventListener {

	private final Map<Class<?>, ?> map;

	private IBMVMDeepCopierReloader(Map<Class<?>, ?> map) {
		this.map = map;
	}

	public static void register(Map<Class<?>, ?> map) {
		ReloaderFactory.getInstance().addClassReloadListener(new IBMVMDeepCopierReloader(map));
	}

	public void onClassEvent(int eventType, Class klass) throws Exception {
		// Removes the entry for every event type, so the map must support removal.
		map.remove(klass);
	}

	public int priority() {
		return PRIORITY_CORE;
	}
}
