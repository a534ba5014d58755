/*
 * Static helpers over ModuleRegistry that find reload modules for classes and class loaders,
 * report whether a class has a reloaded version, and load classes into a module's cache.
 * getModuleFromClassInternal returns ReloadModule.EMPTY where no module exists, and
 * unmaskNullModule turns EMPTY back into null.
 */
package com.talnolio.jrebelbase.facade;

import com.talnolio.javarebel.DependencyLoader;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.jrebelbase.ClassMeta;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadModuleGroup;

public class ModuleFacade {
  public static ReloadModule register(Class<? extends VersionedObject> c) {
    return ModuleRegistry.getModule(c);
  }
  
  /**
   * ClassMeta is created first. The result is true only when the class has a module and its
   * loader's module group marks it as reloaded.
   */
  public static boolean classInit(Class<?> c) {
    ClassMeta.forClass(c);
    if (ModuleRegistry.getModule(c) != null && hasOtherVersion(c))
      return true; 
    return false;
  }
  
  public static boolean hasOtherVersion(Class<?> cls) {
    ReloadModuleGroup group = ModuleRegistry.getModuleGroup(cls.getClassLoader());
    return (group != null && group.isReloadedClass(cls));
  }
  
  /**
   * Returns early for classes outside any module or names already cached; slash-separated names
   * are first turned into dotted form.
   */
  public static void checkAndDefine(Class<?> caller, String className) {
    ReloadModule rm = ModuleRegistry.getModuleForClass(caller);
    if (rm == null)
      return; 
    className = className.replace('/', '.');
    if (rm.getCachedClass(className) != null)
      return; 
    try {
      // Loaded without initialization, only to fill the module's class cache; a missing class is
      // registered as conflicting for the caller's loader instead of being thrown.
      Class<?> clazz = Class.forName(className, false, rm.getContainer().getClassLoader());
      rm.cacheClass(clazz);
    } catch (ClassNotFoundException e) {
      SDKIntegrationImpl.registerConflictingClass(caller.getClassLoader(), className);
    } 
  }
  
  public static ReloadModule getModuleFromClassInternal(Class<?> c) {
    if (!VmBooted.booted)
      return null; 
    return orEmptyModule(ModuleRegistry.findModuleInternal(c));
  }
  
  public static ReloadModule unmaskNullModule(ReloadModule module) {
    return (module != ReloadModule.EMPTY) ? module : null;
  }
  
  private static ReloadModule orEmptyModule(ReloadModule module) {
    return (module != null) ? module : ReloadModule.EMPTY;
  }
  
  /**
   * Only a ClassCircularityError with a non-null name counts as acceptable, and only while
   * DependencyLoader reports that name, in slash form, as loading by cl.
   */
  public static boolean isCheckClassDefinedFailedOK(Throwable e, String className, ClassLoader cl) {
    if (e instanceof ClassCircularityError) {
      if (className != null)
        return DependencyLoader.isLoadingBy(className.replace('.', '/'), cl); 
      return false;
    } 
    return false;
  }
}
