/*
 * Tracks one ClassLoaderRebelSource through source setup and then plugin loading. The usual
 * progression is NEW, INITIALIZING, INITIALIZED, PLUGINS_RUNNING, PLUGINS_DONE, and markDisabled
 * can set DISABLED from any state. Every method synchronizes on the instance. A reset requested in
 * the middle of a phase is held in pendingReset and applied when that phase ends, returning the
 * state to NEW.
 */
package com.talnolio.javarebel;

import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

class InitializationState {
  private static final int
    STATE_NEW = 0,
    STATE_INITIALIZING = 1,
    STATE_INITIALIZED = 2,
    STATE_PLUGINS_RUNNING = 3,
    STATE_PLUGINS_DONE = 4,
    STATE_DISABLED = 5;

  /**
   * The default value 0 is STATE_NEW.
   */
  private int state;
  private boolean pendingReset,
  /**
   * Whether other threads wait for the plugin initialization of another thread to complete
   */
    waitEnabled;
  /**
   * This is read without the lock by the waiting log in ClassLoaderRebelSource.
   */
  Thread initializingThread;
  /** Threads currently initializing the rebel source */
  private final Map<Thread, Object> recursiveThreads;
  final ClassLoaderRebelSource source;

  InitializationState(ClassLoaderRebelSource source) {
    this.source = source;
    waitEnabled = true;
    initializingThread = null;
    // The weak identity keys mean a thread that dies is not kept reachable by this map.
    recursiveThreads = new WeakIdentityHashMap<Thread, Object>(1);
  }

  synchronized boolean tryBeginInitialize() {
    if (state == STATE_NEW) {
      ClassLoaderRebelSource.LOG.trace("Initialize rebel source '{}' from thread '{}'.", source.loaderName, ClassPathUtil.identityToString(Thread.currentThread()));
      recursiveThreads.put(Thread.currentThread(), Boolean.TRUE);
      state = STATE_INITIALIZING;
      return true;
    }
    if (state == STATE_INITIALIZING) {
      // Re-entry by a thread already running setup returns false. A different thread is added and
      // returns true, so it runs setup too.
      if (recursiveThreads.containsKey(Thread.currentThread())) {
        ClassLoaderRebelSource.LOG.trace("Skipping recursive initialization for rebel source '{}' from thread '{}'.", source.loaderName, ClassPathUtil.identityToString(Thread.currentThread()));
        return false;
      }
      ClassLoaderRebelSource.LOG.trace("Initialize rebel source '{}' from thread '{}' (already initializing from another thread).", source.loaderName, ClassPathUtil.identityToString(Thread.currentThread()));
      recursiveThreads.put(Thread.currentThread(), Boolean.TRUE);
      return true;
    }
    return false;
  }

  synchronized void endInitialize() {
    if (state != STATE_INITIALIZING)
      return;
    // All recorded threads are cleared together once setup completes.
    recursiveThreads.clear();
    state = STATE_INITIALIZED;
    // A deferred reset sends the state straight back to NEW, so the next lookup repeats setup.
    if (pendingReset) {
      state = STATE_NEW;
      pendingReset = false;
    }
    ClassLoaderRebelSource.LOG.trace("Rebel source '{}' intialized from thread '{}'.", source.loaderName, ClassPathUtil.identityToString(Thread.currentThread()));
  }

  synchronized boolean tryBeginPlugins() {
    if (state == STATE_INITIALIZED) {
      state = STATE_PLUGINS_RUNNING;
      initializingThread = Thread.currentThread();
      waitEnabled = true;
      return true;
    }
    return false;
  }

  synchronized boolean isWaitingForOtherThread() {
    return waitEnabled && state == STATE_PLUGINS_RUNNING && initializingThread != Thread.currentThread();
  }

  synchronized void disableWaiting() {
    if (state == STATE_PLUGINS_RUNNING) {
      ClassLoaderRebelSource.LOG.info("Disable waiting for plugin initialization to complete from another thread check for rebel source '{}'", source.loaderName);
      waitEnabled = false;
    }
  }

  synchronized void endPlugins() {
    initializingThread = null;
    state = STATE_PLUGINS_DONE;
    if (pendingReset) {
      state = STATE_NEW;
      pendingReset = false;
    }
  }

  synchronized void markForReset() {
    if (state == STATE_DISABLED)
      return;
    // For example, a reset during INITIALIZING only sets pendingReset, while a reset during
    // INITIALIZED or PLUGINS_DONE sets the state to NEW immediately.
    pendingReset = state == STATE_INITIALIZING || state == STATE_PLUGINS_RUNNING;
    if (!pendingReset)
      state = STATE_NEW;
  }

  synchronized void markDisabled() {
    state = STATE_DISABLED;
  }

}
