/*
 * A background daemon thread, started through ensureStarted, that keeps walking every live
 * reloader group. It forces state migration of each module's intermediate instances and then
 * clears them.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.RebelArrayList;
import com.talnolio.jrebelbase.RebelObject;
import com.talnolio.jrebelbase.facade.MigrationFacade;

import java.lang.ref.WeakReference;

import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class IntermediateCollector extends Thread {
	private static final IntermediateCollector instance = createInstance();

	private static IntermediateCollector createInstance() {
		// Create the thread with the security manager bypassed.
		return SecurityController.doWithoutSecurityManager(new IntermediateCollectorFactory());
	}

	public static synchronized void ensureStarted() {
		if (!instance.isAlive()) {
			instance.start();
		}
	}

	IntermediateCollector() {
		super("rebel-intermediate-collector");
		setDaemon(true);
		setContextClassLoader(null);
		setPriority(MIN_PRIORITY);
	}

	@Override
	public void run() {
		// Pauses 500 ms after each live group, while collected groups are skipped without a pause;
		// any throwable is swallowed and the loop goes on until the thread is interrupted.
		while (!isInterrupted()) {
			try {
				for (WeakReference<?> ref : ReloadController.getReloaders()) {
					ReloadModuleGroup mh = (ReloadModuleGroup) ref.get();

					if (mh != null) {
						collectHolder(mh);
						Thread.sleep(500);
					}
				}
			} catch (Throwable exc) {
				// ignore
			}
		}
	}

	private void collectHolder(ReloadModuleGroup moduleHolder) {
		Iterable<ReloadModule> modules = moduleHolder.snapshotModules();

		for (ReloadModule mod : modules) {
			collectNamespace(mod);
		}
	}

	private void collectNamespace(ReloadModule nsm) {
		// Iterates over a copy of the instances, yielding after each migration so other threads
		// can run, and clears the module's collection at the end.
		Iterable<?> instances = new RebelArrayList<>(nsm.getIntermediates().getInstances());

		for (Object pe : instances) {
			MigrationFacade.forceStateMigrate((RebelObject) pe, false);
			Thread.yield();
		}

		nsm.getIntermediates().clear();
	}

}
