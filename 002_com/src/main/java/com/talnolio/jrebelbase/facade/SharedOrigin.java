package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.OriginDeque;
import com.talnolio.jrebelbase.VersionedBase;

import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * State shared by the versions of a versioned object: the origin,
 * the current instance and the field origin.
 */
public final class SharedOrigin {

  /**
   * One monitor serves all instances. It is distinct from the per-instance monitor that guards the
   * history and the field lock.
   */
  private static final Object sharedLock = new Object();

  /**
   * Returns the lock shared by all instances.
   */
  public static Object globalLock() {
    return sharedLock;
  }

  /**
   * The object the sharing started with. Never changes.
   */
  private final VersionedBase origin;

  /**
   * Initially the same as origin.
   */
  private volatile VersionedBase current;

  /**
   * Initially the same as origin.
   */
  private volatile VersionedBase fieldOrigin;

  /**
   * Lazily created field access lock.
   */
  private volatile ReentrantLock fieldLock;

  /**
   * Lazy holder of fieldOriginHistory.
   * Initialized by updateFieldOrigin.
   */
  private Deque<VersionedBase> fieldOriginHistory;

  private volatile int maxModuleVersion = 0;

  private SharedOrigin(VersionedBase current) {
    // Origin, current and field origin all start as the same object.
    this.origin = this.current = this.fieldOrigin = current;
  }

  public static SharedOrigin share(VersionedBase parent, VersionedBase object) {
    SharedOrigin s = ensureShared(parent);
    // The object is given the parent's shared state, which is created on demand if the parent has
    // none yet.
    object._jr$sShr(s);
    return s;
  }

  /**
   * Get a shared object for given versioned base. Will
   * allocate new SharedOrigin if needed.
   */
  public static SharedOrigin ensureShared(VersionedBase object) {
    SharedOrigin shared = object._jr$gShr();
    return shared == null ? createShared(object) : shared;
  }

  private static SharedOrigin createShared(VersionedBase object) {
    // The value returned by _jr$sShr is what callers receive, not necessarily the new instance.
    return object._jr$sShr(new SharedOrigin(object));
  }

  public VersionedBase getCurrent() {
    return this.current;
  }

  public void setCurrent(VersionedBase current) {
    this.current = current;
  }

  /**
   * Instance that represent the shared state, never changes
   * after instantiation.
   */
  public VersionedBase getOrigin() {
    return this.origin;
  }

  public VersionedBase getFieldOrigin() {
    return this.fieldOrigin;
  }

  public void setFieldOrigin(VersionedBase origin) {
    this.fieldOrigin = origin;
  }

  /**
   * Sets a new field origin and records the replaced one in the history.
   */
  public void updateFieldOrigin(VersionedBase to) {
    VersionedBase previousOrigin = this.fieldOrigin;
    this.setFieldOrigin(to);
    if (previousOrigin != this.origin) {
      // history is only kept once the field origin has moved away from the origin
      synchronized (this) {
        if (this.fieldOriginHistory == null) {
          this.fieldOriginHistory = new OriginDeque<VersionedBase>();
        }
        this.fieldOriginHistory.add(previousOrigin);
      }
    }
  }

  /**
   * Get the most recent field origin that is an instance of
   * the given class.
   *
   * @param expect the expected class
   * @return the matching field origin or null
   */
  public VersionedBase getFieldOrigin(Class<?> expect) {
    // The search order is the current field origin, then the history from newest to oldest, then
    // the origin. The result is null only if none of them is an instance of expect.
    VersionedBase fo = this.fieldOrigin;
    if (expect.isInstance(fo)) {
      return fo;
    } else {
      synchronized (this) {
        if (this.fieldOriginHistory != null) {
          for (Iterator<VersionedBase> i = this.fieldOriginHistory.descendingIterator(); i.hasNext(); ) {
            VersionedBase b = i.next();
            if (expect.isInstance(b)) {
              return b;
            }
          }
        }
      }
    }
    if (expect.isInstance(origin)) {
      return origin;
    }
    return null;
  }

  public int getMaxModuleVersion() {
    return this.maxModuleVersion;
  }

  public void setMaxModuleVersion(int codesize) {
    this.maxModuleVersion = codesize;
  }

  public ReentrantLock getFieldLock() {
    // Double-checked creation depends on fieldLock being volatile, so a fully built lock is
    // visible to the unsynchronized first check.
    if (this.fieldLock == null) {
      synchronized (this) {
        if (this.fieldLock == null) {
          this.fieldLock = new ReentrantLock();
        }
      }
    }
    return fieldLock;
  }

}
