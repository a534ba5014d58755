/*
 * Per-thread nesting flags: each ThreadLocal gives every thread its own DepthCounter, except
 * instrument, which holds a set of class names, so one thread's state never affects another. Each
 * enter method raises its counter, each exit lowers it, and each is-method checks whether it is
 * above zero. Callers need to pair every enter with an exit on the same thread, usually in a
 * finally block, or the flag stays set for that thread.
 */
package com.talnolio.javarebel;

import java.util.Set;

/**
 * Various helpers for dealing with monitors.
 */
public class MonitorLock {
	/**
	 * Each value is created by the subclass's initialValue on a thread's first get.
	 */
	public static final ThreadLocal reflection = new ReflectionDepthLocal();
	public static final ThreadLocal invoke = new InvokeDepthLocal();
	public static final ThreadLocal resource = new ResourceDepthLocal();
	public static final ThreadLocal resourceCache = new ResourceCacheDepthLocal();
	public static final ThreadLocal instrument = new InstrumentSetLocal();
	public static final ThreadLocal queueReloadEvents = new QueueReloadDepthLocal();
	public static final ThreadLocal classModifier = new ClassModifierDepthLocal();
	public static final ThreadLocal redefine = new RedefineDepthLocal();

	public static boolean isInvokeActive() {
		return DepthCounter.getCount((DepthCounter) invoke.get()) > 0;
	}

	public static void enterInvoke() {
		DepthCounter.increment((DepthCounter) invoke.get());
	}

	public static void exitInvoke() {
		DepthCounter.decrement((DepthCounter) invoke.get());
	}

	public static boolean isActive() {
		return DepthCounter.getCount((DepthCounter) reflection.get()) > 0;
	}

	public static void enter() {
		DepthCounter.increment((DepthCounter) reflection.get());
	}

	public static void exit() {
		DepthCounter.decrement((DepthCounter) reflection.get());
	}

	/**
	 * Together with enter(int) and exit(int), this lets a caller drop the reflection depth and
	 * restore it: from 3, exit(3) gives 0 so isActive is false, and enter(3) later brings it back
	 * to 3.
	 */
	public static int level() {
		return DepthCounter.getCount((DepthCounter) reflection.get());
	}

	public static void enter(int level) {
		DepthCounter.addCount((DepthCounter) reflection.get(), level);
	}

	public static void exit(int level) {
		DepthCounter.subtractCount((DepthCounter) reflection.get(), level);
	}

	public static boolean isResourceActive() {
		return DepthCounter.getCount((DepthCounter) resource.get()) > 0;
	}

	public static void enterResource() {
		DepthCounter.increment((DepthCounter) resource.get());
	}

	public static void exitResource() {
		DepthCounter.decrement((DepthCounter) resource.get());
	}
	
	public static boolean isClassModifierActive() {
		return DepthCounter.getCount((DepthCounter) classModifier.get()) > 0;
	}

	public static void enterClassModifier() {
		DepthCounter.increment((DepthCounter) classModifier.get());
	}

	public static void exitClassModifier() {
		DepthCounter.decrement((DepthCounter) classModifier.get());
	}
	
	public static boolean isRedefineActive() {
		return DepthCounter.getCount((DepthCounter) redefine.get()) > 0;
	}

	public static void enterRedefine() {
		DepthCounter.increment((DepthCounter) redefine.get());
	}

	public static void exitRedefine() {
		DepthCounter.decrement((DepthCounter) redefine.get());
	}

	/**
	 * Tracks membership rather than depth: entering one name twice and exiting once leaves it
	 * inactive, since the set holds each name once.
	 */
	public static boolean isInstrumentActive(String className) {
		return ((Set) instrument.get()).contains(className);
	}

	public static void enterInstrument(String className) {
		((Set) instrument.get()).add(className);
	}

	public static void exitInstrument(String className) {
		((Set) instrument.get()).remove(className);
	}

	public static boolean isQueueReloadEventsActive() {
		return DepthCounter.getCount((DepthCounter) queueReloadEvents.get()) > 0;
	}

	public static void enterQueueReloadEvents() {
		DepthCounter.increment((DepthCounter) queueReloadEvents.get());
	}

	public static void exitQueueReloadEvents() {
		DepthCounter.decrement((DepthCounter) queueReloadEvents.get());
	}

	public static boolean isResourceCacheActive() {
		return DepthCounter.getCount((DepthCounter) resourceCache.get()) > 0;
	}

	public static void enterResourceCache() {
		DepthCounter.increment((DepthCounter) resourceCache.get());
	}

	public static void exitResourceCache() {
		DepthCounter.decrement((DepthCounter) resourceCache.get());
	}
}
