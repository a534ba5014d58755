package com.talnolio.javarebel;

import java.security.ProtectionDomain;

import com.talnolio.jrebelbase.facade.ReloadState;
import com.talnolio.jrebelbase.facade.VersionFacade;
import com.talnolio.reload.ReloadModuleGroup;

import org.zeroturnaround.javarebel.Configuration;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.Resource;

/**
 * A collection of generic methods used by our instrumented code.
 * 
 */
public class ClassTransformHooks {

  private static final Configuration configuration = ConfigurationFactory.getInstance();

  /**
   * Identifies that the current thread has entered a transform method, so we can identify recursive cycles.
   * 
   * @param name Name of the entered class
   * @param cl class loader doing the processing
   * @param bytes Bytecode being processed
   */
  public static void enterMonitor(String name, ClassLoader cl, byte[] bytes) {
    // Strips a trailing ".class" (6 chars), so "a/B.class" becomes "a/B".
    if (name.endsWith(".class")) {
      name = name.substring(0, name.length() - 6);
    }
    String internalName = name.replace('.', '/');
    String externalName = name.replace('/', '.');
    // if classloader marked current class as pending, then something went
    // wrong and class does not get defined at all.
    if(ClassLoadingHooks.isLoading(internalName)) {
      // we probably have a bytecode engineering bug or race condition.
      throw new ClassDefinitionError(externalName, cl, bytes, 0, bytes == null ? 0 : bytes.length);
    }
    // Must be balanced by exitMonitor with the same name, which normalizes it the same way.
    ActivityTracker.enter(internalName);
  }

  /**
   * Identifies that the current thread has exited a transform method, so we no longer need to treat recursive
   * processing.
   * 
   * @param name Name of the exited class
   */
  public static void exitMonitor(String name) {
    if (name.endsWith(".class")) {
      name = name.substring(0, name.length() - 6);
    }
    name = name.replace('.', '/');
    ActivityTracker.exit(name);
  }

  /**
   * The define hook of a class that has a lookup class (ClassLoader.defineClass0): transformed as
   * any other class of the loader.
   */
  public static byte[] transform(ClassLoader loader, Class<?> lookup, String className, byte[] fileData, int pos, int len) {
    return transform(loader, className, fileData, pos, len);
  }

  public static byte[] transform(ClassLoader loader, String className, byte[] fileData, int pos, int len) {

    // Work on a copy of the slice so fileData is never returned or modified. Unnamed classes get
    // the copy back unchanged.
    byte[] result = new byte[len];
    System.arraycopy(fileData, pos, result, 0, len);
    if (className == null) {
      return result;
    }

    // Class data of exactly 28 or 40 bytes that starts with this marker is passed through
    // untransformed.
    if ((len == 28 || len == 40) && new String(fileData).startsWith("J9ROMCLASSCOOKIE")) {
      // we certainly want to skip some weird cookie from IBM's J9 VM
      return result;
    }

    String name = className.replace('.', '/');
    String externalName = name.replace('/', '.');

    if (NameUtil.isExcludedName(name)) {
      return result;
    }

    // Names marked through ProcessingGuard on this thread are passed through unchanged.
    if (ProcessingGuard.isProcessed(name)) {
      // if we reach the classloader, then push through without augmenting
      return result;
    }

    boolean isReloadable = false;
    // Order matters: a method suffix always means reloadable, and an active tracker entry always
    // means not. Only after both checks is the loader's runtime asked.
    if (MethodNames.hasMethodSuffix(name)) {
      isReloadable = true;
    } else if (ActiveTracker.isActive(externalName)) {
      isReloadable = false;
    } else if (!configuration.isManagedClassExcluded(loader, externalName)) {
      ClassLoaderRegistration runtime = ClassLoaderRegistry.getRuntime(loader);
      if (runtime != null) {
        Resource resource = null;
        try {
          resource = runtime.findResourceFor(externalName);
        } catch (StacklessRuntimeException re) {
          // not reloadable
        }
        // A StacklessRuntimeException or a missing runtime leaves the class non-reloadable.
        isReloadable = (resource != null);
      }
    }

    // Paired with the exit in finally, so the tracker stays balanced when processing throws.
    ActivityTracker.enter(name);
    try {
      // run byte code processors
      result = SDKIntegrationImpl.getInstance().runBytecodeProcessors(null, loader, name, result, isReloadable);

      // Dependencies are reloaded only for reloadable classes outside the before-reload phase and
      // with reloading enabled. Otherwise they are only preloaded.
      boolean shouldReloadDependencies = isReloadable && !ReloadState.beforeReload()
                                         && !SDKIntegrationImpl.isReloadingDisabled(loader);
      if (shouldReloadDependencies) {
        ClassLoadingHooks.onClassLoad(loader, MethodNames.stripMethodSuffix(name), result);
      } else {
        ClassLoadingHooks.preloadTypes(loader, result);
      }

    } catch (SecurityException se) {
      // usually we should not alter the stack trace of SecurityExceptions
      throw se;
    } catch (RuntimeException re) {
      // SecurityException is caught first, so only other runtime failures are logged here with
      // their bytes dumped.
      RebelLogger.getInstance("Core").error("Faild to process class", re);
      Logger2.getLogger("Core").dumpClassInternal(externalName, result);
      throw re;
    } finally {
      ActivityTracker.exit(name);
    }
    // Runs after the tracker exit and outside the try, so failures here are neither logged nor
    // dumped by this method.
    if (JRebelClassFileTransformer.isTransforming()) {
      result = JRebelClassFileTransformer.transform(null, loader, name, result);
    }
    return result;
  }

  /**
   * The dotted name of the class being defined: the given name, or when it is null the name read
   * from the class bytes (null when the bytes cannot be read).
   */
  public static String getDotClassName(String name, byte[] bytes, int off, int len) {
    if (name != null) {
      return name.replace('/', '.');
    }
    try {
      return new ClassReader(bytes, off, len).getClassName().replace('/', '.');
    } catch (RuntimeException e) {
      return null;
    }
  }

  /**
   * The dotted name of a hidden class defined for the lookup class: the name its (transformed)
   * bytes declare, which is the name the define call takes.
   */
  public static String getHiddenDotClassName(Class<?> lookup, byte[] bytes, int off, int len) {
    return getDotClassName(null, bytes, off, len);
  }

  public static final void ensureInitialized(ClassLoader loader) {
    ClassLoaderRegistration scl = ClassLoaderRegistry.getRuntime(loader);
    if (scl != null) {
      scl.getResourceRegistry().ensureInitialized();
    }
  }

  /**
   * Always null: the define goes on (the define hooks return a non-null class as already defined).
   */
  public static final Class<?> beforeDefineClass(ClassLoader loader, String name, byte[] bytes, int off, int len) {
    // Increments the per-thread guard depth. afterDefineClass must run to decrement it, or
    // processed names are never cleared.
    ProcessingGuard.enter();
    ClassLoaderRegistration scl = ClassLoaderRegistry.getRuntime(loader);
    if (scl != null) {
      scl.getResourceRegistry().ensureInitialized();
    }
    if (name != null) {
      String internalName = name.replace('.', '/');
      if (ClassLoadingHooks.isLoading(internalName)) {
        // we probably have a bytecode engineering bug or race condition.
        throw new ClassDefinitionError(name, loader, bytes, off, len);
      }
    }
    return null;
  }

  public static final Class<?> afterTransformClass(ClassLoader loader, String name) {
    // Returns null during the before-reload phase and for unregistered loaders.
    if (!ReloadState.beforeReload()) {
      ClassLoaderRegistration scl = ClassLoaderRegistry.getRuntime(loader);
      if (scl != null) {
        return scl.getClassDefiner().findLoadedClass(name);
      }
    }
    return null;
  }

  public static void afterDefineClass(Class<?> cls, ClassLoader loader, String name) {
    // Decrements before any early return, keeping the depth matched with beforeDefineClass even
    // for a null class.
    ProcessingGuard.exit();

    if (cls == null) {
      return;
    }

    com.talnolio.reload.ReloadSupport.reloadClass(cls);

    ReloadModuleGroup group = com.talnolio.reload.ReloadSupport.forLoader(cls.getClassLoader());

    // Excluded classes, and classes the loader's group ignores, are initialized now. Failures
    // are only debug-logged.
    if (ReloadModuleGroup.isExcluded(group, cls.getName())) {
      try {
        ResourceInit.UNSAFE.ensureClassInitialized(cls);
      } catch (Throwable t) {
        RebelLogger.getInstance("Core").debug("Could not ensure class initialized, where rerun clinit was set for class '" + cls.getName() + "'");
      }
    }

    if (name == null) {
      return;
    }
    String internalName = name.replace('.', '/');
    // Names registered by ClassDefiner.defineClassGuarded skip member tracking and load listeners.
    if (ThreadNameRegistry.isRegistered(internalName)) {
      return;
    }

    if (!ReloaderFactory.getInstance().isReloadableClass(cls)) {
      return;
    }

    if (ReloadSettings.isMemberTrackingEnabled()) {
      ClassMemberCollector collector = ClassMemberCollector.getInstance();

      ClassChange desc = ClassChange.getClassInfo(cls);
      if (desc != null) {
        for (Dependency cm : desc.getInstrumentedRefs()) {
          collector.addMethod(cls, cm.getOwner(), cm.getName(), cm.getDescriptor());
        }

        for (Dependency cm : desc.getExcludedRefs()) {
          collector.addMethod(cls, cm.getOwner(), cm.getName(), cm.getDescriptor());
        }

        for (String fieldName : desc.getLinkedNames()) {
          collector.addField(cls, fieldName);
        }
      }

      collector.complete(cls);
    }

    // Listeners fire only for the origin class, not for later versions of it.
    if ( cls == VersionFacade.getOriginClass(cls)) {
      SDKReloaderImpl.fireLoadListeners(cls);
    }

  }

}
