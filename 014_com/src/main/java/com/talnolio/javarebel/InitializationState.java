/*
 * Tracks one ClassLoaderRebelSource's two-phase setup as a state machine: uninitialized, base
 * initialization, initialized, plugin initialization, plugins initialized, plus a disabled state.
 * Callers pair tryBeginInit with finishInit and tryBeginPlugins with finishPlugins. cancelInit
 * requests a restart, applied at once when idle or deferred to the matching finish call while a
 * phase runs. Transitions are synchronized, and threads that began base initialization are
 * remembered so re-entry from the same thread is recognized.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.WeakHashMap;

class InitializationState {
	private final static int STATE_UNINITIALIZED = 0;
	private final static int STATE_INITIALIZING = 1;
	private final static int STATE_INITIALIZED = 2;
	private final static int STATE_PLUGINS_INITIALIZING = 3;
	private final static int STATE_PLUGINS_INITIALIZED = 4;
	private final static int STATE_DISABLED = 5;

	private int state;
	/**
	 * Set by cancelInit while a phase runs, so the next finish returns the state to uninitialized
	 * instead of advancing. Only a later cancelInit changes it again.
	 */
	private boolean wasInitializing;
	private Thread initThread;
	/**
	 * Weak keys let a thread that dies mid-initialization be collected. The map is cleared when
	 * base initialization finishes.
	 */
	private Map<Thread, Object> initThreads;
	
	final ClassLoaderRebelSource owner;

	InitializationState(ClassLoaderRebelSource owner) {
		this.owner = owner;
		this.initThread = null;
		this.initThreads = new WeakHashMap<Thread, Object>();
	}

	synchronized boolean tryBeginInit() {
		if (state == STATE_UNINITIALIZED) {
			ClassLoaderRebelSource.LOG.trace("Initialize rebel source '{}' from thread '{}'.",
				owner.sourceName, RebelUtils.identityToString(Thread.currentThread()));
			
			initThreads.put(Thread.currentThread(), Boolean.TRUE);
			state = STATE_INITIALIZING;
			return true;
		}

		if (state == STATE_INITIALIZING) {
			// A thread already registered gets false, so re-entrant calls do not recurse. Any
			// other thread joins the running initialization and gets true.
			if (initThreads.containsKey(Thread.currentThread())) {
				ClassLoaderRebelSource.LOG.trace("Skipping recursive initialization for rebel source '{}' from thread '{}'.",
					owner.sourceName, RebelUtils.identityToString(Thread.currentThread()));
			} else {
				ClassLoaderRebelSource.LOG.trace("Initialize rebel source '{}' from thread '{}' (already initializing from another thread).",
					owner.sourceName, RebelUtils.identityToString(Thread.currentThread()));

				initThreads.put(Thread.currentThread(), Boolean.TRUE);
				
				return true;
			}
		}

		return false;
	}

	synchronized void finishInit() {
		if (state != STATE_INITIALIZING) return;

		initThreads.clear();
		state = STATE_INITIALIZED;

		if (wasInitializing) {
			state = STATE_UNINITIALIZED;
		}

		ClassLoaderRebelSource.LOG.trace("Rebel source '{}' intialized from thread '{}'.",
			owner.sourceName, RebelUtils.identityToString(Thread.currentThread()));
	}

	synchronized boolean tryBeginPlugins() {
		if (state == STATE_INITIALIZED) {
			state = STATE_PLUGINS_INITIALIZING;
			initThread = Thread.currentThread();
			return true;
		}

		return false;
	}

	boolean isBlockedByOtherThread() {
		return ((state == STATE_PLUGINS_INITIALIZING) && (initThread != Thread.currentThread()));
	}

	synchronized void finishPlugins() {
		initThread = null;
		state = STATE_PLUGINS_INITIALIZED;

		if (wasInitializing) {
			state = STATE_UNINITIALIZED;
		}
	}

	synchronized void cancelInit() {
		if (state == STATE_DISABLED) return;

		// Example: a cancel during plugin initialization sets the flag and keeps the state, and
		// finishPlugins then resets the state to uninitialized.
		wasInitializing = (state == STATE_INITIALIZING) || (state == STATE_PLUGINS_INITIALIZING);

		if (!wasInitializing) {
			state = STATE_UNINITIALIZED;
		}
	}

	synchronized void disable() {
		state = STATE_DISABLED;
	}
}
