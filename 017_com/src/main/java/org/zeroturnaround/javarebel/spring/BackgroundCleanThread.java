/*
 * Runs a lazily started daemon thread that takes maps from a shared queue and, for each key,
 * strips cleared weak references from the set stored under it. queueCleanup enqueues a map once
 * and starts the thread if none is alive. The thread ends after two empty polls in a row, and the
 * next queueCleanup starts a new one.
 */
package org.zeroturnaround.javarebel.spring;

import java.lang.ref.WeakReference;
import java.security.PrivilegedAction;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.retrocollection.RetroBlockingQueue;
import org.zeroturnaround.javarebel.retrocollection.RetroBlockingQueueFactory;

public class BackgroundCleanThread implements Runnable {

	private static Thread cleanerThread = null;
	private static RetroBlockingQueue dirtyBeanMapsQueue = RetroBlockingQueueFactory.createQueue(15);
	
	public static void queueCleanup(Map m) {
		if (!dirtyBeanMapsQueue.contains(m)) { 
			dirtyBeanMapsQueue.add(m);
			
			// Unsynchronized fast check; startCleanerThread checks again under its lock, so
			// concurrent callers start at most one thread.
			if (cleanerThread == null || !cleanerThread.isAlive()) {
				startCleanerThread();
			}
		}
	}
	
	private static synchronized void startCleanerThread() {
		if (cleanerThread == null || !cleanerThread.isAlive()) {
			// The thread is created inside the action passed to
			// SecurityController.doWithoutSecurityManager, and the action's return value is the
			// started thread.
			cleanerThread = (Thread) SecurityController.doWithoutSecurityManager(new PrivilegedAction() {
				public Object run() {
					Thread t = new Thread(new BackgroundCleanThread(), "rebel-spring-cleaner");
					t.setDaemon(true);
					// Leaves the cleaner without a context class loader; as a daemon it does not
					// keep the JVM running.
					t.setContextClassLoader(null);
					t.start();
					return t;
				}
			});
		}
	}
	
	/**
	 * Every element must be a WeakReference; entries whose referent has been collected are removed
	 * through the iterator.
	 */
	public static void cleanBeanSet(Set beanSet) {
		Iterator iterator = beanSet.iterator();
		while (iterator.hasNext()) {
			WeakReference wr = (WeakReference) iterator.next();
			if (wr.get() == null) iterator.remove();
		}
	}

	public void run() {
		try {
			int idleSeconds = 0;
			// Counts consecutive empty polls, not seconds: if the queue is the array variant that
			// reads the timeout in milliseconds, two empty 5000 ms polls end the thread after
			// about ten idle seconds.
			while (idleSeconds < 2) {
				Map m = (Map) dirtyBeanMapsQueue.poll(5000);
				try {
					if (m != null) {
						idleSeconds = 0;
						// Iterates over a copy of the keys so the loop does not walk the live key
						// set; the bean sets themselves are still cleaned in place.
						Set keys = new HashSet(m.keySet());
						Iterator keysIterator = keys.iterator();
						while (keysIterator.hasNext()) {
							Object beanFamilyId = keysIterator.next(); 
							Set v = (Set) m.get(beanFamilyId);
							if (v != null) {
								cleanBeanSet(v);
							}
						}
					} else {
						idleSeconds++;
					}
				} catch (ConcurrentModificationException cme) {
					// ignore, another thread might be changing map
				}
			}
		} catch (InterruptedException ie) {
			// Restores the interrupt flag and lets the thread end.
			Thread.currentThread().interrupt();
		}
	}
}
