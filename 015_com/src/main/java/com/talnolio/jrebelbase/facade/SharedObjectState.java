package com.talnolio.jrebelbase.facade;

import com.talnolio.jrebelbase.VersionedObject;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A class holding all necessary state for shared VersionedObjects.
 */
public final class SharedObjectState {
  /**
   * Origin is fixed at construction; current and fieldOrigin may move later.
   */
  private final VersionedObject origin;

  // lazily created lock shared by all objects using this state
  private ReentrantLock fieldLock;

  private VersionedObject current;
  private VersionedObject fieldOrigin;
  private int maxModuleVersion = 0;

  /**
   * Creates a shared state for given object and assigns it.
   * 
   * @param other other object
   * @return a shared state
   */
  public static SharedObjectState create(VersionedObject other) {
    // The new state is attached to the object itself. Origin, fieldOrigin and current all start as
    // that object.
    SharedObjectState shared = new SharedObjectState(other);
    other._jr$sShr(shared);
    return shared;
  }

  /**
   * Gets the shared state of an object or assigns a new one, then assigns the same reference to both.
   * 
   * @param foreign object to look/create at/for
   * @param target object to assign to
   * @return the shared state
   */
  public static SharedObjectState share(VersionedObject foreign, VersionedObject target) {
    // The foreign object's existing state is reused, so both objects end up holding the same
    // instance. Foreign becomes origin only when the state is newly created here.
    SharedObjectState state = foreign._jr$gShr();
    if (state == null) {
      state = create(foreign);
    }
    target._jr$sShr(state);
    return state;
  }

  private SharedObjectState(VersionedObject other) {
    origin = other;
    fieldOrigin = other;
    current = other;
  }

  /**
   *
   * @return current object for this shared state
   */
  public VersionedObject getCurrent() {
    return current;
  }

  /**
   * Sets the current object for this shared state.
   * 
   * @param current object to set
   */
  public void setCurrent(VersionedObject current) {
    this.current = current;
  }

  /**
   *
   * @return original object for this shared state
   */
  public VersionedObject getOrigin() {
    return origin;
  }

  /**
   *
   * @return field origin for this shared state
   */
  public VersionedObject getFieldOrigin() {
    return fieldOrigin;
  }

  /**
   * Sets the field origin for this shared state.
   *
   * @param fieldOrigin to set
   */
  public void setFieldOrigin(VersionedObject fieldOrigin) {
    this.fieldOrigin = fieldOrigin;
  }

  public int getMaxModuleVersion() {
    return maxModuleVersion;
  }

  public void setMaxModuleVersion(int maxModuleVersion) {
    this.maxModuleVersion = maxModuleVersion;
  }

  /**
   * Created on the first call and then returned to every holder of this state.
   */
  public synchronized ReentrantLock getFieldLock() {
    if (fieldLock == null) {
      fieldLock = new ReentrantLock();
    }
    return fieldLock;
  }
}
