/*
 * Base type whose hooks tie an object to other versions of itself across class reloads. Shared
 * state defaults to null, so origin and current getters fall back to the object itself; subclasses
 * such as ReloadableObject supply real state. clone and hashCode consult the current version when
 * _jr$iUpd is true; equals always defers to IdentityComparator.
 */
package com.talnolio.jrebelbase;

import com.talnolio.javarebel.ClassNames;
import com.talnolio.jrebelbase.facade.FieldStateHelper;
import com.talnolio.jrebelbase.facade.IdentityComparator;
import com.talnolio.jrebelbase.facade.IdentityHashes;
import com.talnolio.jrebelbase.facade.ReloadVersions;
import com.talnolio.jrebelbase.facade.SharedObjectState;
import com.talnolio.jrebelbase.reflection.UnsafeFieldSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

public class VersionedObject implements Hashable
{
  public VersionedObject(VersionedObject org)
  {
  }

  public VersionedObject()
  {
  }

  public boolean _jr$iUpd()
  {
    return false;
  }

  public boolean _jr$iLam() {
    return false;
  }

  /**
   * An object counts as current while its class is not flagged as reloaded.
   */
  public boolean _jr$iCur() {
    return !(GetDefiningClass.isReloaded(getClass()));
  }

  public final boolean _jr$iOrg()
  {
    return this == _jr$gOrg();
  }

  public final VersionedObject _jr$gOrg() {
    SharedObjectState o = _jr$gShr();
    return (o != null) ? o.getOrigin() : this;
  }

  public final VersionedObject _jr$gFOr() {
    SharedObjectState o = _jr$gShr();
    return (o != null) ? o.getFieldOrigin() : this;
  }

  public final void _jr$sICu(VersionedObject current) {
    SharedObjectState o = _jr$gShr();
    if (o != null)
      o.setCurrent(current);
  }

  public final VersionedObject _jr$gICu()
  {
    SharedObjectState o = _jr$gShr();
    return (o != null) ? o.getCurrent() : this;
  }

  public final VersionedObject _jr$gCur()
  {
    return ReloadVersions.getCurrentVersion(this);
  }

  @Override
  public final int _jr$hash()
  {
    return super.hashCode();
  }

  public void javeleon$$updated()
  {
  }

  public void javeleon$$internalUpdated()
  {
  }

  public void javeleon$$clearCache()
  {
  }

  public SharedObjectState _jr$gShr()
  {
    return null;
  }

  public void _jr$sShr(SharedObjectState meta)
  {
  }

  public void _jr$init()
  {
  }

  public Object _jr$xSCr(String s, Object o, boolean b, int i)
  {
    return null;
  }

  public int _jr$xHas(String name, int hash)
  {
    return 2;
  }

  public boolean _jr$xAny()
  {
    // With no shared state the field origin is the object itself, so this is true by default.
    return _jr$gFOr() == this;
  }

  public boolean _jr$xAll()
  {
    return false;
  }

  public static void _jr$$cons(VersionedObject o, Set<Class<?>> classSet)
  {
  }

  protected VersionedObject _jr$$clone() throws CloneNotSupportedException {
    return (VersionedObject)super.clone();
  }

  @Override
  protected Object clone() throws CloneNotSupportedException {
    if (_jr$iUpd())
    {
      Class oldClass = ReloadVersions.getCurrentClass(getClass());
      // Cloneability is judged on the current class, so a version that dropped Cloneable refuses
      // to clone.
      if (!(Cloneable.class.isAssignableFrom(oldClass))) {
        throw new CloneNotSupportedException(getClass().toString());
      }

      SharedObjectState o = _jr$gShr();
      // Without shared state, or when current and origin coincide, a plain copy suffices; its
      // shared state is cleared and state arrays reset so it shares nothing with the source.
      if ((o == null) || (o.getCurrent() == o.getOrigin())) {
        VersionedObject result = (VersionedObject)super.clone();
        result._jr$sShr(null);
        FieldStateHelper.resetStateArrays(result, true);
        return result;
      }

      Throwable e = null;
      try {
        VersionedObject current = ReloadVersions.getCurrentVersion(this);
        // The current version migrates its state before being cloned, so the clone sees migrated
        // fields.
        FieldStateHelper.forceStateMigrate(current, false);
        VersionedObject result = current._jr$$clone();
        result._jr$sShr(null);
        FieldStateHelper.resetStateArrays(result, true);

        VersionedObject org = o.getFieldOrigin();
        // If the field origin is the current version, or the clone's plain superclass is Object,
        // there is nothing to carry over.
        if (org == current) {
          return result;
        }
        Class superclass = ClassNames.findPlainSuperclass(result.getClass());
        if (superclass == Object.class) {
          return result;
        }
        // A cloneable field origin is cloned and linked to the new clone via
        // SharedObjectState.share; otherwise non-static fields from the plain superclass up to
        // Object are copied from the field origin.
        if ((org instanceof Cloneable)) {
          VersionedObject orgResult = org._jr$$clone();
          orgResult._jr$sShr(null);
          SharedObjectState.share(orgResult, result);
          FieldStateHelper.resetStateArrays(orgResult, false);
        } else {
          // copy instance fields from the field origin into the clone
          Class cursor = superclass;
          while (cursor != Object.class) {
            Field[] fields = cursor.getDeclaredFields();
            for (Field field : fields) {
              if (!(Modifier.isStatic(field.getModifiers()))) {
                Object value = UnsafeFieldSupport.readField(field, org);
                UnsafeFieldSupport.writeField(field, result, value);
              }
            }
            cursor = cursor.getSuperclass();
          }
        }

        // Any exception here, including CloneNotSupportedException from inner clones, is rethrown
        // wrapped in RuntimeException.
        return result; } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }
    return super.clone();
  }

  @Override
  public boolean equals(Object obj)
  {
    return ((obj instanceof VersionedObject)) && (IdentityComparator.compareObject(this, (VersionedObject)obj));
  }

  @Override
  public int hashCode()
  {
    VersionedObject o = this;
    if (((Object) o instanceof Class))
      return IdentityHashes.getClassHashCode((Class)(Object)o);
    if (_jr$iUpd()) {
      VersionedObject current;
      // A current object hashes by identity; an outdated one uses its current version's hash, so
      // versions of one object hash alike, falling back to identity when no other version is
      // found.
      if (_jr$iCur())
        return IdentityHashes.getIdentityHashCode(this);
      current = _jr$gCur();
      if ((this != current) && (current != null)) {
        return current.hashCode();
      }
      return IdentityHashes.getIdentityHashCode(this);
    }
    return super.hashCode();
  }
}
