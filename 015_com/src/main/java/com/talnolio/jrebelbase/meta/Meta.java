/*
 * Base of the per-class metadata kept by VmAccess. getMeta returns the Meta registered for a
 * class, or builds and registers one. It picks an array, unknown or reloadable kind depending on
 * whether the class is an array and whether ClassReloader knows its module. Subclasses carry the
 * class and its changeset and supply the origin and current classes. A volatile flag records
 * initialization.
 */
package com.talnolio.jrebelbase.meta;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.facade.VmClasses;
import com.talnolio.reload.ClassReloader;
import com.talnolio.reload.Changeset;

public abstract class Meta {
  static { UnknownMeta.class.getName(); PlainArrayMeta.class.getName(); } // loads these classes eagerly
  /**
   * Arrays are handled first, and a class without a module gets UnknownMeta. A VM-anonymous class
   * must already have a registered Meta, so reaching this point for one throws.
   */
  private static Meta createMeta(Class<?> type) {
    if (type.isArray()) {
      return createArrayMeta(type);
    }
    Changeset info = ClassReloader.findModule(type);
    if (info == null) {
      return new UnknownMeta(type);
    } else if (VmClasses.isVMAnonymousClass(type)) {
      throw new IllegalStateException("Meta for " + type.getName() + " should be predefined!");
    } else {
      return new ReloadableClassMeta(type, info);
    }
  }

  /**
   * Strips array levels to find the element class, e.g. String[][] gives dimensions 2 and base
   * String. The array is reloadable only when its element's Meta has reload info.
   */
  private static Meta createArrayMeta(Class<?> type) {
    int dimensions = 0;
    Class<?> baseClass = type;
    while (baseClass.isArray()) {
      ++dimensions;
      baseClass = baseClass.getComponentType();
    }
    Meta baseMeta = getMeta(baseClass);
    if (getMeta(baseClass).hasReloadInfo()) {
      return new ReloadableArrayMeta(type, baseMeta.getReloadInfo(), baseClass, dimensions);
    } else {
      return new PlainArrayMeta(type);
    }
  }

  public static Meta getMeta(Class<?> type) {
    Meta meta = VmAccess.getMeta(type);
    if (meta == null) {
      meta = createMeta(type);
      VmAccess.registerMeta(type, meta);
    }
    return meta;
  }

  /**
   * Each of these casts throws ClassCastException if the registered Meta is of another kind.
   */
  public static ReloadableClassMeta getReloadableMeta(Class<?> type) {
    return (ReloadableClassMeta) getMeta(type);
  }

  public static ClassMeta getClassMeta(Class<?> type) {
    return (ClassMeta) getMeta(type);
  }

  public static InheritedMeta getInheritedMeta(Class<?> type) {
    return (InheritedMeta) getMeta(type);
  }

  public static MethodHandleMeta getMethodHandleMeta(Class<?> type) {
    return (MethodHandleMeta) getMeta(type);
  }

  public ReloadableClassMeta asReloadable() {
    return (ReloadableClassMeta) this;
  }

  public ClassMeta asClassMeta() {
    return (ClassMeta) this;
  }

  /**
   * ReloadableClassMeta overrides this to return true.
   */
  public boolean isReloadable() {
    return false;
  }

  protected final Class<?> type;
  protected final Changeset reloadInfo;

  Meta(Class<?> type, Changeset reloadInfo) {
    this.type = type;
    this.reloadInfo = reloadInfo;
  }

  public abstract Class<?> getOriginClass();

  public final Class<?> getType() {
    return type;
  }

  public abstract Class<?> getCurrentClass();

  public final Changeset getReloadInfo() {
    return reloadInfo;
  }

  public final boolean hasReloadInfo() {
    return reloadInfo != null;
  }

  private volatile boolean initialized;

  public boolean isInitialized() {
    return this.initialized;
  }

  public void markInitialized() {
    this.initialized = true;
  }
}
