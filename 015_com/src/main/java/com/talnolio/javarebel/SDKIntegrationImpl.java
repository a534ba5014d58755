/*
 * Routes class-loader integration calls to the per-loader ClassLoaderRegistration from
 * ClassLoaderRegistry, and treats a loader without one as a no-op returning null or false.
 * Redefinitions register new bytes on the registration and are reloaded as one batch through
 * ModuleRegistry. A shared weak map holds, per loader, class names marked as conflicting, and
 * lookups for those go straight to ModuleRegistry. Static helpers run the boot bytecode
 * processors, optionally followed by the managed-class pass.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassDefinition;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModuleGroup;
import org.zeroturnaround.javarebel.ClassResourceSource;

public class SDKIntegrationImpl extends AbstractIntegration {
  /**
   * Keyed weakly by loader, so an entry can be dropped once its loader is no longer strongly
   * reachable; every read and write synchronizes on this map.
   */
  private static final Map<ClassLoader, Set<String>> conflictingClassesByLoader = new WeakHashMap<ClassLoader, Set<String>>();

  private ClassLoaderRegistration getRebelContext(ClassLoader loader) {
    return ClassLoaderRegistry.getRuntime(loader);
  }

  @Override
  protected ClassLoaderRebelSource getRebelReloader(ClassLoader loader) {
    ClassLoaderRegistration cs = getRebelContext(loader);
    return cs != null ? cs.getResourceRegistry() : null;
  }

  @Override
  public void registerClassLoader(ClassLoader loader, ClassResourceSource source) {
    ClassLoaderRegistry.register(loader, source);
  }

  @Override
  public void unregisterClassLoader(ClassLoader loader) {
    // The two steps are independent, so a loader may have a registration, a module group, both or
    // neither, and each one present is handled.
    ClassLoaderRegistration cs = getRebelContext(loader);
    if (cs != null) {
      // only destroy if rebel context existed
      cs.destroy();
    }
    ReloadModuleGroup mg = ModuleRegistry.getModuleGroup(loader);
    if (mg != null) {
      // only mark for disposal if a module group exists
      mg.markDisposed();
    }
  }

  @Override
  public Class<?> findReloadableClass(ClassLoader classLoader, String className) throws ClassNotFoundException {
    if (className == null)
      return null;

    //don't do resources
    if (className.indexOf('/') != -1)
      return null;

    // The name is converted to internal form before it is compared with the three KnownNames
    // constants, and a match yields null.
    String internalName = ClassNames.toInternalName(className);
    if (KnownNames.OBJECT_INTERNAL.equals(internalName) || KnownNames.VERSIONED_OBJECT_INTERNAL.equals(internalName) || KnownNames.RELOADABLE_OBJECT_INTERNAL.equals(internalName))
      return null;

    // Conflict entries take priority: a name registered for this loader through
    // registerConflictingClass loads from ModuleRegistry even when the loader has no registration,
    // and the lock is held during that load.
    synchronized (conflictingClassesByLoader) {
      Set<String> conflictingClasses = conflictingClassesByLoader.get(classLoader);
      if (conflictingClasses != null && conflictingClasses.contains(className))
        return ModuleRegistry.loadClassFromModule(className);
    }

    ClassLoaderRegistration csx = getRebelContext(classLoader);
    if (csx == null)
      return null;

    return csx.loadReloadableClass(className);
  }

  @Override
  protected Class<?> defineClassInternal(ClassLoader loader, String name, byte[] code, ProtectionDomain pDomain) {
    ClassLoaderRegistration csx = getRebelContext(loader);
    if (csx == null)
      return null;
    return csx.defineReloadableClass(name, code, pDomain);
  }

  @Override
  protected boolean redefineClassInternal(Class<?> c, byte[] code) {
    ClassLoaderRegistration csx = getRebelContext(c.getClassLoader());
    if (csx == null)
      return false;
    // Bytes are defined under the unversioned name from ModuleRegistry, with no protection domain.
    csx.defineReloadableClass(ModuleRegistry.getUnversionedName(c), code, null);
    return true;
  }

  @Override
  public void registerModularClassLoader(ClassLoader loaderInstance) {
    //we can ignore this in SDK context
  }

  @Override
  public void redefineClasses(ClassDefinition... definitions) {
    // Definitions are collected first and reloaded in one batch. Null definitions and classes
    // whose loader has no ClassLoaderRegistration are skipped silently, so an all-skipped call reloads nothing.
    Set<Class<?>> classesToReload = new OrderedSet<Class<?>>();
    ClassLoaderRegistration cs;
    for (ClassDefinition def : definitions) {
      if (def != null) {
        Class<?> definitionClass = def.getDefinitionClass();
        cs = getRebelContext(definitionClass.getClassLoader());

        if (cs != null) {
          // New bytes are registered before the single batch reload, and the set keeps one entry
          // per class.
          cs.registerBytes(definitionClass.getName(), def.getDefinitionClassFile());
          classesToReload.add(definitionClass);
        }
      }
    }
    if (!classesToReload.isEmpty()) {
      ModuleRegistry.reloadClasses(classesToReload);
    }
  }

  @Override
  public boolean isFilteringMissingMethods() {
    return false;
  }

  /**
   * The loader's set is created on first use, and adding the same name twice leaves one entry.
   */
  public static void registerConflictingClass(ClassLoader loader, String classname) {
    synchronized (conflictingClassesByLoader) {
      Set<String> conflictingClasses = conflictingClassesByLoader.get(loader);
      if (conflictingClasses == null) {
        conflictingClasses = new OrderedSet<String>();
        conflictingClassesByLoader.put(loader, conflictingClasses);
      }
      conflictingClasses.add(classname);
    }
  }

  /**
   * Names listed in ThreadNameRegistry skip every processor and come back as the same array.
   * Otherwise the filtered name goes through the boot processors, and with useHook also through
   * processManagedClass.
   */
  public static byte[] runBytecodeProcessors(ClassLoader loader, String className, byte[] b, boolean useHook) {
    if (ThreadNameRegistry.isRegistered(className)){
      // excluded classes are returned unchanged
      return b;
    }
    className = ClassNameFilter.filter(className);
    byte[] altered = bootProcessors.process(loader, className, b);
    if (useHook) 
      altered = processManagedClass(loader, className, altered);
    return altered;
  }

  public static byte[] processManagedClass(ClassLoader loader, String className, byte[] b) {
    className = ClassNameFilter.filter(className);
    return bootProcessors.processManaged(loader, className, b);
  }
}
