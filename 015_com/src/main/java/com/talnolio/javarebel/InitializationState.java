/*
 * A per-source state machine that moves from NEW through INITIALIZING and INITIALIZED to
 * PLUGINS_ACTIVE and PLUGINS_DONE, with DISPOSED as a state that blocks any further start. Every
 * method is synchronized on the instance, so its transitions are atomic. A reset requested during
 * an active phase is recorded in pendingReset and applied when that phase ends, which returns the
 * state to NEW.
 */
package com.talnolio.javarebel;

import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * A state machine that manages initialization of a {@link ClassLoaderRebelSource}.
 */
class InitializationState {
  private static final int STATE_NEW              = 0;
  private static final int STATE_INITIALIZING     = 1;
  private static final int STATE_INITIALIZED      = 2;
  private static final int STATE_PLUGINS_ACTIVE   = 3;
  private static final int STATE_PLUGINS_DONE     = 4;
  private static final int STATE_DISPOSED         = 5;
  
  /**
   * Starts at 0, STATE_NEW, by default field initialization.
   */
  private int state;
  
  private boolean pendingReset;
  private boolean waitEnabled;
  
  /**
   * Set only while plugins are active; read unsynchronized by ClassLoaderRebelSource for its wait
   * log.
   */
  Thread initThread;
  /**
   * Records the threads that entered the current initialization round, so that re-entry by the
   * same thread can be told apart from a new thread.
   */
  private final Map<Thread, Object> initializingThreads;

  final ClassLoaderRebelSource rebelSource;

  InitializationState(ClassLoaderRebelSource rebelSource) {
    this.rebelSource = rebelSource;
    this.waitEnabled = true;
    this.initThread = null;
    this.initializingThreads = new WeakIdentityHashMap<Thread, Object>();
  }

  /**
   * NEW or a new thread during INITIALIZING returns true, so that thread runs the initialization.
   * The same thread re-entering, and every later state, returns false.
   */
  synchronized boolean beginInitialization() {
    if (state == STATE_NEW) {
      ClassLoaderRebelSource.LOG.trace("Initialize rebel source '{}' from thread '{}'.", rebelSource.name, RebelUtil.identityToString(Thread.currentThread()));
      initializingThreads.put(Thread.currentThread(), Boolean.TRUE);
      state = STATE_INITIALIZING;
      return true;
    } else if (state == STATE_INITIALIZING) {
      if (initializingThreads.containsKey(Thread.currentThread())) {
        ClassLoaderRebelSource.LOG.trace("Skipping recursive initialization for rebel source '{}' from thread '{}'.", rebelSource.name, RebelUtil.identityToString(Thread.currentThread()));
        return false;
      } else {
        ClassLoaderRebelSource.LOG.trace("Initialize rebel source '{}' from thread '{}' (already initializing from another thread).", rebelSource.name, RebelUtil.identityToString(Thread.currentThread()));
        initializingThreads.put(Thread.currentThread(), Boolean.TRUE);
        return true;
      }
    } else {
      return false;
    }
  }

  synchronized void endInitialization() {
    // Only the first finishing thread changes the state; later calls return here.
    if (state != STATE_INITIALIZING) {
      return;
    }
    initializingThreads.clear();
    state = STATE_INITIALIZED;  
    if (pendingReset) {
      state = STATE_NEW;
      pendingReset = false;
    }
    ClassLoaderRebelSource.LOG.trace("Rebel source '{}' intialized from thread '{}'.", rebelSource.name, RebelUtil.identityToString(Thread.currentThread()));      
  }

  /**
   * Only one thread can win, the first caller in INITIALIZED. Waiting is re-enabled for every
   * round.
   */
  synchronized boolean beginPluginInit() {
    if (state == STATE_INITIALIZED) {
      state = STATE_PLUGINS_ACTIVE;
      initThread = Thread.currentThread();
      waitEnabled = true;
      return true;
    }
    return false;
  }

  /**
   * True only for threads other than the plugin-initializing thread, while the phase is active and
   * waiting is enabled.
   */
  synchronized boolean shouldWaitForPlugins() {
    return waitEnabled && state == STATE_PLUGINS_ACTIVE && initThread != Thread.currentThread();
  }
  
  synchronized void disableWaiting() {
    if (state == STATE_PLUGINS_ACTIVE) {
      ClassLoaderRebelSource.LOG.info("Disable waiting for plugin initialization to complete from another thread check for rebel source '{}'", rebelSource.name);
      waitEnabled = false;
    }
  }

  synchronized void endPluginInit() {
    initThread = null;
    state = STATE_PLUGINS_DONE;
    if (pendingReset) {
      state = STATE_NEW;
      pendingReset = false;
    }
  }

  synchronized void markReset() {
    if (state == STATE_DISPOSED) {
      return; // don't init anymore
    }
    // During INITIALIZING or PLUGINS_ACTIVE the reset waits for the matching end call; in any
    // other state except DISPOSED, the state becomes NEW at once.
    pendingReset = (state == STATE_INITIALIZING) || (state == STATE_PLUGINS_ACTIVE); // defer while initializing
    if (!pendingReset) {
      state = STATE_NEW;
    }
  }
  
  synchronized void markPluginsDisposed() {
    // DISPOSED makes beginInitialization, beginPluginInit and markReset do nothing.
    state = STATE_DISPOSED;
  }
}
