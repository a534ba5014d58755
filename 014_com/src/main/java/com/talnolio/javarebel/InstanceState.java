/*
 * Per-object state shared between an origin instance and the proxies that stand for it. create
 * builds a state and stores it into the reloadable through _jr$sShr. share attaches the subject's
 * existing state, or a newly created one, to a second reloadable. The origin is fixed at creation,
 * while current and fieldOrigin start as that same object and can be changed later. The lock is
 * created on first request.
 */
package com.talnolio.javarebel;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Object state for field managment.
 */
public final class InstanceState {

  /**
   * Current proxy
   */
  private Reloadable current;
  
  /**
   * Origin instance
   */
  private final Reloadable origin;
  
  /**
   * Origin for field state
   */
  private Reloadable fieldOrigin;
  
  /**
   * Starts at 0 until a caller sets a module version.
   */
  private int maxModuleVersion = 0;
  
  /**
   * Lazily set
   */
  private ReentrantLock fieldLock;

  /**
   * The new state is stored into reloadable here, so create replaces any state it already held.
   */
  public static InstanceState create(Reloadable reloadable) {
    InstanceState state = new InstanceState(reloadable);
    reloadable._jr$sShr(state);
    return state;
  }
  
  /**
   * Shares the state of subject with reloadable, creating it first if needed.
   */
  public static InstanceState share(Reloadable subject, Reloadable reloadable) {
    // When subject has no state yet, one is created with subject as origin, so subject and
    // reloadable end up holding the same instance.
    InstanceState state = subject._jr$gShr();
    if (state == null) state = create(subject);
    reloadable._jr$sShr(state);
    return state;
  }
  
  private InstanceState(Reloadable reloadable) {
    origin = current = fieldOrigin = reloadable;
  }

  public Reloadable getCurrent() {
    return current;
  }

  public void setCurrent(Reloadable current) {
    this.current = current;
  }

  public Reloadable getOrigin() {
    return origin;
  }

  public Reloadable getFieldOrigin() {
    return fieldOrigin;
  }

  public void setFieldOrigin(Reloadable fieldOrigin) {
    this.fieldOrigin = fieldOrigin;
  }

  public int getMaxModuleVersion() {
    return maxModuleVersion;
  }

  public void setMaxModuleVersion(int maxModuleVersion) {
    this.maxModuleVersion = maxModuleVersion;
  }
  
  /**
   * Synchronized so that concurrent first calls receive the same lock rather than two different
   * ones.
   */
  public synchronized ReentrantLock getFieldLock() {
    if (fieldLock == null) fieldLock = new ReentrantLock();
    return fieldLock;
  }
}
