/*
 * Weak reference used as a map key that compares resources by identity. Its hash is the referent's
 * identity hash taken at construction, and two distinct keys are equal only while both refer to
 * the same live object. Loading this class starts the reporter and queue-poller daemons.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

final class WeakResourceKey extends WeakReference<Object> {

  private static final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();

  static {
    ResourceLeakRegistry.startDaemon(ResourceLeakRegistry.createReporter());
    ResourceLeakRegistry.startDaemon(ResourceLeakRegistry.createQueuePoller(referenceQueue));
  }
  
  private final int hash;
  
  WeakResourceKey(Object object) {
    this(object, false);
  }
  
  /**
   * Only keys created with true are queued when their resource is collected; lookup keys are not.
   */
  WeakResourceKey(Object object, boolean registerReferenceQueue) {
    super(object, registerReferenceQueue ? referenceQueue : null);
    this.hash = System.identityHashCode(object);
  }

  @Override
  public int hashCode() {
    // identity hash of the referent, kept after the referent is cleared
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || !WeakResourceKey.class.equals(obj.getClass()))
      return false;

    // Once cleared, get() is null and the key equals no other key; reportAndRemove still finds its
    // entry because it passes the same instance, matched by the this == obj check.
    return get() != null && get() == ((WeakResourceKey) obj).get();
  }

}
