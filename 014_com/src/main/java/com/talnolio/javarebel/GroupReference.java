/*
 * Wraps each group's class loader in a weak reference tied to one shared queue. A daemon timer,
 * started when the class loads, polls that queue every 15 seconds after a 30-second delay so that
 * groups whose loaders were collected can be disposed.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Timer;

/**
 * A weak reference which knows about its parent group.
 *
 */
final class GroupReference extends WeakReference<ClassLoader> {
	final ReloadModuleGroup group;
	
	public GroupReference(ClassLoader cl, ReloadModuleGroup group) {
	  super(cl, referenceQueue);
	  this.group = group;
	}
	
	static final ReferenceQueue<ClassLoader> referenceQueue = new ReferenceQueue<ClassLoader>();
	static {
	  Timer timer = new Timer("GroupPoller", true);
	  timer.scheduleAtFixedRate(new PollerTask(), 30*1000, 15*1000);
	}
}
