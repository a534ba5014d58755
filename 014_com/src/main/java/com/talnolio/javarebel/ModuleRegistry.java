package com.talnolio.javarebel;

import com.talnolio.GetDefiningClass;

/**
 * Looks up and registers the reloading modules of classes.
 */
public class ModuleRegistry {

  /**
   * Returns the module registered for the given class.
   */
  public static Module register(Class<? extends Reloadable> cls) {
    // Looks up only; no registration happens in this method.
    return ReloadRegistry.getModuleForClass(cls);
  }

  /**
   * Registers the meta object of the class.
   *
   * @return {@code true} if the class has a module and another version of it is shared.
   */
  public static boolean classInit(Class<?> clazz) {

    // The meta object is registered for every class, before the module check and regardless of its
    // result.
    GetDefiningClass.registerMeta(clazz, MetaObjectFactory.of(clazz));
    return ReloadRegistry.getModuleForClass(clazz) != null && hasOtherVersion(clazz);
  }

  /**
   * @return true if the loader's module group shares another version of the class.
   */
  public static boolean hasOtherVersion(Class<?> clazz) {
    ReloadModuleGroup loaderModule = ReloadRegistry.getLoaderModule(clazz.getClassLoader());
    return loaderModule != null && loaderModule.isShared(clazz);
  }

  /**
   * Loads and caches the named class in the module of cls, registering
   * it as conflicting when it cannot be found.
   */
  public static void checkAndDefine(Class<?> cls, String name) {
    Module module = ReloadRegistry.getDefiningModule(cls);
    if (module == null) {
      return;
    }

    // Accepts internal names, so "a/b/C" becomes "a.b.C".
    String binaryName = name.replace('/','.');
    Class<?> defined = module.getCachedClass(binaryName);
    if (defined != null) {
      return;
    }

    try {
      // Loaded without initialization from the container's loader. Only found classes are cached,
      // so a missing class is looked up again on the next call.
      defined = Class.forName(binaryName, false, module.getContainer().getClassLoader());
      module.cacheClass(defined);
    } catch (ClassNotFoundException e) {
      // The conflict is registered against the loader of cls, not the container's loader.
      SDKIntegrationImpl.registerConflictingClass(cls.getClassLoader(), binaryName);
    }

  }

  /**
   * Returns the module of the class, or Module.root if it has none.
   * Returns null before boot has completed.
   */
  public static Module getModuleFromClassInternal(Class<?> cls) {
    if (!BootState.booted) {
      return null;
    }

    // Never null after boot. unmaskNullModule undoes the substitution.
    return defaultIfNull(ReloadRegistry.getModuleInternal(cls));
  }

  /**
   * Maps Module.root back to null.
   */
  public static Module unmaskNullModule(Module module) {
    return module != Module.root ? module : null;
  }

  /**
   * Substitutes Module.root for a missing module.
   */
  private static Module defaultIfNull(Module module) {
    return module != null ? module : Module.root;
  }

  /**
   * @return true for a ClassCircularityError on a class that the
   *   DependentTypeLoader is loading from the given loader
   */
  public static boolean isCheckClassDefinedFailedOK(Throwable e, String name, ClassLoader cl) {
    if (e instanceof ClassCircularityError) {
      // The name arrives in dotted form and is converted to internal form for the check. A null
      // name counts as not OK.
      return name != null ? DependentTypeLoader.isLoadingFrom(name.replace('.','/'), cl) : false;
    }
    return false;
  }
}
