/*
 * Base class for objects whose state may follow a SharedOrigin that records an origin, a field
 * origin and a current version. The base class keeps no SharedOrigin, so every origin and current
 * lookup returns the object itself and the setters do nothing. Subclasses such as
 * SharedStateObject override the state hooks. clone uses those hooks to decide between a plain
 * copy and a copy taken from the migrated current version under the SharedOrigin's field lock.
 * equals and hashCode delegate to IdentityFacade and ObjectHashes instead of using object
 * identity.
 */
package com.talnolio.jrebelbase;

import com.talnolio.javarebel.SecureReflection;
import com.talnolio.javarebel.ClassUtil;
import com.talnolio.jrebelbase.facade.SharedOrigin;
import com.talnolio.jrebelbase.facade.FieldStateAccess;
import com.talnolio.jrebelbase.facade.IdentityFacade;
import com.talnolio.jrebelbase.facade.ObjectHashes;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.jrebelbase.reflection.FieldAccessors;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class VersionedBase {
  public VersionedBase(VersionedBase orig) {
    super();
  }

  public VersionedBase() {
    super();
  }

  /**
   * Base defaults for the type checks: not updated, not a lambda and not hidden, so _jr$iAnon is
   * false unless a subclass overrides one of them.
   */
  public boolean _jr$iUpd() {
    return false;
  }

  public boolean _jr$iLam() {
    return false;
  }

  public boolean _jr$iHid() {
    return false;
  }

  public final boolean _jr$iAnon() {
    return _jr$iHid() || _jr$iLam();
  }

  public boolean _jr$iCur() {
    // Current means not marked dummy and the runtime class not reported as reloaded by
    // VmAccess.isReloaded.
    return !_jr$iDum() && !VmAccess.isReloaded(getClass());
  }

  public boolean _jr$iDum() {
    return false;
  }

  public void _jr$sDum() {
  }

  public final boolean _jr$iOrg() {
    return this == _jr$gOrg();
  }

  /**
   * With no SharedOrigin the object is its own origin, so _jr$iOrg is true for plain instances.
   */
  public final VersionedBase _jr$gOrg() {
    SharedOrigin state = _jr$gShr();
    return state != null ? state.getOrigin() : this;
  }

  public final VersionedBase _jr$gFOr() {
    SharedOrigin state = _jr$gShr();
    return state != null ? state.getFieldOrigin() : this;
  }

  /**
   * Does nothing when no SharedOrigin is attached; the current pointer exists only inside shared
   * state.
   */
  public final void _jr$sICu(VersionedBase current) {
    SharedOrigin state = _jr$gShr();
    if (state != null)
      state.setCurrent(current);
  }

  public final VersionedBase _jr$gICu() {
    SharedOrigin state = _jr$gShr();
    return state != null ? state.getCurrent() : this;
  }

  public final VersionedBase _jr$gCur() {
    return VersionFacade.getCurrentVersion(this);
  }

  /**
   * Object.hashCode, an identity hash, which bypasses the hashCode override below that goes
   * through ObjectHashes.
   */
  public final int _jr$hash() {
    return super.hashCode();
  }

  public SharedOrigin _jr$gShr() {
    return null;
  }

  public SharedOrigin _jr$sShr(SharedOrigin origin) {
    return null;
  }

  public void _jr$xShr() {
  }

  public void _jr$init() {
  }

  public Object _jr$xSCr(Class<?> klass, Object chain, boolean includeSuper, int offset) {
    return null;
  }

  public int _jr$xHas(Class<?> klass, int level) {
    return 2;
  }

  public boolean _jr$xAny() {
    return false;
  }

  public boolean _jr$xAll() {
    return true;
  }

  public static void _jr$$cons(VersionedBase versioned, Set<Class<?>> migrated) {
  }

  /**
   * Raw Object.clone copy used inside clone, so copying the field state does not re-enter the
   * migration logic below.
   */
  protected VersionedBase _jr$$clone() throws CloneNotSupportedException {
    return ((VersionedBase) super.clone());
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    // no need for this when object not updated
    if (!_jr$iUpd())
      return super.clone();
    // Cloneability is checked on the current class returned by VersionFacade, not on the loaded
    // class. A type that stopped implementing Cloneable is rejected even if this instance's class
    // still implements it.
    Class<?> updated = VersionFacade.getCurrentClass(getClass());

    if (!Cloneable.class.isAssignableFrom(updated))
      throw new CloneNotSupportedException(getClass().toString());

    // clone in single-origin state
    SharedOrigin state = _jr$gShr();
    // Fast path: with no SharedOrigin, or with current equal to origin, a shallow copy already
    // holds all state.
    if (state == null || state.getCurrent() == state.getOrigin()) {
      VersionedBase tmpObject = (VersionedBase) super.clone();
      // explicitly clear meta in clone as Object.clone copies meta from original object
      tmpObject._jr$xShr();
      FieldStateAccess.resetStatePresent(tmpObject, true);

      // recheck in the case object was cloned concurrently
      state = _jr$gShr();
      // If another thread attached or advanced shared state in the meantime, the copy is dropped
      // and the slow path runs. state is non-null from here on, because either the first check or
      // this recheck found it non-null.
      if (state == null || state.getCurrent() == state.getOrigin())
        return tmpObject;
    }

    VersionedBase currtmpObject = null;

    // do deep copy using field state or migrating to single-origin
    VersionedBase fieldState = VersionFacade.getCurrentVersion(this);

    // Migration and copy run under the same field lock, so the copy sees a fully migrated state
    // rather than one part-way through a concurrent migration.
    ReentrantLock fieldLock = state.getFieldLock();
    fieldLock.lock();
    try {
      // migrate first, then clone the migrated state
      FieldStateAccess.forceStateMigrate(fieldState, false);
      currtmpObject = fieldState._jr$$clone();
    } finally {
      fieldLock.unlock();
    }

    // explicitly clear meta in clone as Object.clone copies meta from original object
    currtmpObject._jr$xShr();
    FieldStateAccess.resetStatePresent(currtmpObject, true);

    // The field origin may be a separate object from the current version; when they are the same
    // object, the migrated copy is already complete.
    VersionedBase tmpFieldState = state.getFieldOrigin();

    if (tmpFieldState == fieldState)
      return currtmpObject;

    // use versioned field state if there are cloneable
    Class<?> fsklass = ClassUtil.resolveUserClass(currtmpObject.getClass());
    // A resolved user class of Object has no declared fields to carry over, so the copy is
    // returned as it is.
    if (fsklass == Object.class)
      return currtmpObject;

    // A cloneable field origin is duplicated and linked to the copy as a new SharedOrigin whose
    // current is the copy; resetStatePresent gets false here, while the copies above get true.
    if (tmpFieldState instanceof Cloneable) {
      VersionedBase tmpCloneState = tmpFieldState._jr$$clone();
      tmpCloneState._jr$xShr();
      SharedOrigin.share(tmpCloneState, currtmpObject).setCurrent(currtmpObject);
      FieldStateAccess.resetStatePresent(tmpCloneState, false);
    } else {
      // Otherwise every non-static declared field, from the resolved class up to but not including
      // Object, is read from the field origin and written into the copy.
      for (Class<?> klass = fsklass; klass != Object.class; klass = klass.getSuperclass()) {
        for (Field field : SecureReflection.declaredFields(klass)) {
          if (!Modifier.isStatic(field.getModifiers())) {
            FieldAccessors.setFieldValue(field, currtmpObject, FieldAccessors.getFieldValue(field, tmpFieldState));
          }
        }
      }
    }

    return currtmpObject;
  }

  @Override
  public boolean equals(Object obj) {
    // Non-VersionedBase arguments, including null, fail instanceof and return false before
    // IdentityFacade is consulted.
    return obj instanceof VersionedBase && IdentityFacade.compareObject(this, (VersionedBase) obj);
  }

  @Override
  public int hashCode() {
    return ObjectHashes.getObjectHashCode(this);
  }
}
