/*
 * Tracks a two-phase setup: NONE, INITIALIZING, INITIALIZED, PLUGIN_INITIALIZING,
 * PLUGIN_INITIALIZED. Each begin method claims its phase, and the matching finish method ends it.
 * completePhase resets to NONE at once, or, while a phase is running, sets pending so the reset
 * happens in the finish call.
 */
package com.talnolio.javarebel;

/**
 * Class InitState. Holds plugin initialization state.
 */
class InitState {

  public static final int NONE = 0;
  public static final int INITIALIZING = 1;
  public static final int INITIALIZED = 2;
  public static final int PLUGIN_INITIALIZING = 3;
  public static final int PLUGIN_INITIALIZED = 4;

  /**
   * Initialization state flag.
   */
  private int state;

  /**
   * Set when a reset was requested while initializing.
   */
  private boolean pending;

  /**
   * Direct instantiation denied.
   */
  private InitState() {}

  /**
   * Only one caller gets true, and only from NONE; the others get false and do not wait for the
   * setup to finish.
   */
  synchronized boolean beginInit() {
    if (this.state == NONE) {
      this.state = INITIALIZING;
      return true;
    }
    return false;
  }

  synchronized void finishInit() {
    this.state = INITIALIZED;

    if (this.pending) {
      this.state = NONE;
      this.pending = false;
    }
  }

  synchronized boolean beginPluginInit() {
    if (this.state == INITIALIZED) {
      this.state = PLUGIN_INITIALIZING;
      return true;
    }
    return false;
  }

  synchronized void finishPluginInit() {
    this.state = PLUGIN_INITIALIZED;

    if (this.pending) {
      this.state = NONE;
      this.pending = false;
    }
  }

  synchronized void completePhase() {
    // Example: during PLUGIN_INITIALIZING, pending becomes true and the state is left as is;
    // finishPluginInit then sets NONE, so the next beginInit starts over.
    this.pending = (this.state == INITIALIZING || this.state == PLUGIN_INITIALIZING);

    if (!this.pending) this.state = NONE;
  }

  /**
   * The marker argument is ignored; it only gives package code a way to reach the private
   * constructor, and LoaderResources passes null.
   */
  InitState(ConstructorMarker marker) {
    this();
  }
}
