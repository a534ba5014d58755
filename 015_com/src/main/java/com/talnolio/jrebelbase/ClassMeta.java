/*
 * Tracks, for one loaded class, its defining module, the class that owns it after reloads, and the
 * ReloadInfo to use. forClass keeps one meta per class through GetDefiningClass. getReloadInfo
 * rebuilds the info lazily, and generated interface implementations borrow the info of their base
 * class. resolveOwner picks a class from the container's versioned module, so getRuntimeClass and
 * getCurrentClass can differ from the declared class.
 */
package com.talnolio.jrebelbase;

import com.talnolio.javarebel.ClassResolver;
import com.talnolio.javarebel.CompanionClasses;
import com.talnolio.javarebel.FieldCompanions;
import com.talnolio.javarebel.FieldTable;
import com.talnolio.javarebel.ReplacementClassGenerator;
import com.talnolio.jrebelbase.facade.LambdaForwarder;
import com.talnolio.jrebelbase.facade.ModuleFacade;
import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadTracker;

public class ClassMeta {
  private final Class<?> declaredClass;
  private final ReloadModule loader;
  private ReloadInfo reloadInfo;
  private ClassMeta owner;
  private ReloadTracker listener;
  private final int flags;
  private volatile Class<?> interfaceImpl;
  private final ClassMeta parent;

  public static ClassMeta of(Class<?> clazz) {
    return new ClassMeta(clazz);
  }

  /**
   * Reuses the meta registered for the class, creating and registering one on first request.
   */
  public static ClassMeta forClass(Class<?> clazz) {
    ClassMeta meta = GetDefiningClass.getMeta(clazz);
    if (meta == null) {
      meta = of(clazz);
      GetDefiningClass.registerMeta(clazz, meta);
    }
    return meta;
  }
  private ClassMeta(Class<?> clazz) {
    this.declaredClass = clazz;
    this.loader = ModuleFacade.unmaskNullModule(ModuleFacade.getModuleFromClassInternal(clazz));

    FieldTable fields = FieldTable.forClass(clazz);
    // The field count from FieldTable, or 0 when there is none, sizes the slot array of every
    // ReloadInfo this meta creates.
    this.flags = (fields != null ? fields.fieldCount() : 0);

    // Before any reload, or without a module, the class owns itself, so resolveOwner never
    // consults a versioned module for it.
    if (ReloadState.beforeReload() || (this.loader == null))
      this.owner = this;

    // generated interface implementations share the reload info of their base class
    Class parentClass = null;
    // For "a.B$$I$_jr$Impl" the base class "a.B" is looked up in the same loader; if found, its
    // meta becomes the parent.
    if (clazz.getName().contains("$$I$_jr$Impl")) {
      String baseClass = clazz.getName().replace("$$I$_jr$Impl", "");
      parentClass = ClassResolver.findClass(clazz.getClassLoader(), baseClass);
    }
    this.parent = ((parentClass != null) ? forClass(parentClass) : null);
  }

  public ReloadInfo getReloadInfo() {
    // Rebuilt when absent, typeless, or when its type is flagged reloaded, so a stale target is
    // replaced on the next call.
    if ((this.reloadInfo == null) || (this.reloadInfo.type == null) || (GetDefiningClass.isReloaded(this.reloadInfo.type)))
    {
      refreshInfo();
    }
    return this.reloadInfo;
  }

  public ReloadInfo setReloadInfo(ReloadModule loader, Class<?> type) {
    this.reloadInfo = new ReloadInfo(loader, type, this.flags);
    return this.reloadInfo;
  }

  private void refreshInfo() {
    if (this.parent != null) {
      // With a parent, the info is copied from the parent's current info, keeping implementation
      // and base class on the same module and type.
      ReloadInfo info = this.parent.getReloadInfo();
      setReloadInfo(info.loader, info.type);
      return;
    }

    if (!(GetDefiningClass.isReloaded(this.declaredClass))) {
      this.reloadInfo = setReloadInfo(this.loader, this.declaredClass);
    } else {
      // The last change set names the module holding the runtime class's new version; if its
      // resolveTarget returns null, the declared class and own loader are kept.
      String externalName = ModuleRegistry.getLastChangeset().getChange(getRuntimeClass()).getModuleName(getRuntimeClass());
      ReloadModule module = ModuleRegistry.findModuleByName(externalName);
      Class type = module.resolveTarget(this.declaredClass);
      if (type == null)
        setReloadInfo(this.loader, this.declaredClass);
      else
        setReloadInfo(module, type);
    }
  }

  private ClassMeta resolveOwner()
  {
    if (this.owner == null) {
      // Module-less, root-module, companion and lambda classes own themselves; others are owned by
      // the versioned module's cached class for the unversioned name, or else its resolved target.
      if ((this.loader == null) || (this.loader.isRoot()) || (CompanionClasses.isCompanionClass(this.declaredClass)) || (FieldCompanions.isCompanionClass(this.declaredClass)) || (LambdaForwarder.isLambdaClass(this.declaredClass)))
      {
        this.owner = this;
      }
      else {
        ReloadModule versioned = this.loader.getContainer().getVersionedModule();
        Class cls = versioned.getCachedClass(ModuleRegistry.getUnversionedName(this.declaredClass));
        if (cls == null) {
          cls = versioned.resolveTarget(this.declaredClass);
        }
        this.owner = forClass(cls);
      }
    }
    return this.owner;
  }

  public Class<?> getRuntimeClass() {
    return resolveOwner().declaredClass;
  }

  public Class<?> getDeclaredClass() {
    return this.declaredClass;
  }

  public Class<?> getCurrentClass()
  {
    if (!(GetDefiningClass.isReloaded(this.declaredClass)))
      return this.declaredClass;
    return resolveOwner().getReloadInfo().type;
  }

  public void setOwnerClass(Class<?> newOwner)
  {
    this.owner = forClass(newOwner);
  }

  public ReloadTracker getListener() {
    return this.listener;
  }
  public void setListener(ReloadTracker tracker) {
    this.listener = tracker;
  }

  public ReloadModule getLoader() {
    return this.loader;
  }

  public Class<?> getImplClass() {
    if (!(this.declaredClass.isInterface())) {
      return this.declaredClass;
    }
    // Interfaces get a generated implementation class, defined on first call and cached in the
    // volatile field.
    if (this.interfaceImpl == null) {
      this.interfaceImpl = ReplacementClassGenerator.defineImplClass(this.declaredClass);
    }
    return this.interfaceImpl;
  }
}
