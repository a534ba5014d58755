/*
 * Runs one low-priority daemon thread that loops until interrupted. Each pass calls
 * ArrayRedirector.collect, then syncs the fields of every object registered in each live module
 * group, sleeping 500 ms after each group.
 */
package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.util.List;

public class IntermediateCollector extends Thread {
	private static final IntermediateCollector instance = new IntermediateCollector();
	
	/**
	 * Synchronized so two callers cannot both see the thread as not alive and each call start.
	 */
	public synchronized static void ensureStarted() {
		if (!instance.isAlive())
			instance.start();
	}

	
	private IntermediateCollector() { 
		super("Intermediate Collector");
		setDaemon(true);
		setPriority(Thread.MIN_PRIORITY);
	}
	
	@Override
	public void run() {
		while (true) {
			if (isInterrupted())
				return;
			
			try {
				ArrayRedirector.collect();
				java.util.Set<WeakReference<ReloadModuleGroup>> bundles = ReloadRegistry.getAllModules();
				for (WeakReference<ReloadModuleGroup> b : bundles) {
					ReloadModuleGroup bundle = b.get();
					if (bundle != null) {
						migrateBundle(bundle);
						sleep(500);
					}
				}
			} catch(Throwable t) {
			}
		}
	}
	
	private void migrateBundle(ReloadModuleGroup bundle) {
		for (Module module : bundle.getModules()) {
			migrateObjects(module);
		}
	}
	
	private void migrateObjects(Module module) {
		// A snapshot of the registry keys is iterated, yielding after each object so other threads
		// get to run.
		List<Reloadable> list = new ArrayCollection<Reloadable>(module.getRegistry().snapshotKeys());
		for (Reloadable t : list) {
			FieldStateTransfer2.syncFields(t, false);
			Thread.yield();
		}
		list.clear();
	}
}
