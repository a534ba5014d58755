/*
 * Keeps a map of archive sources by string id, and a set of class loaders that have a runtime
 * attached. Both register methods do nothing until the VM is booted and ready, while nested
 * activity is active, or for configured-excluded loaders. Otherwise the first call for a loader
 * creates a ClassLoaderRegistration, stores it as that loader's interceptor, records the loader
 * and hands it to the custom-loader registrar. getRuntime reads the interceptor back only for
 * recorded loaders.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;
import com.talnolio.reload.CustomLoaderRegistrar;

import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Registry of active class loaders and the runtimes attached to them.
 *
 */
public class ClassLoaderRegistry {

  /**
   * Each set call is synchronized on its own, but register also locks the set so the
   * contains-then-add step is atomic; getRuntime reads it without that lock.
   */
  private static final Set<ClassLoader> registeredLoaders = Collections.synchronizedSet(Collections.newSetFromMap(new WeakIdentityHashMap<ClassLoader, Boolean>()));

  /** Class sources that live sources attach under a class loader id. */
  private static final Map<String, ArchiveResourceSource> sourcesById = new ConcurrentHashMap<String, ArchiveResourceSource>();

  public static ArchiveResourceSource getSource(String id) {
    return sourcesById.get(id);
  }

  /** Replaces any source attached under the id before. */
  public static void attachSource(String id, ArchiveResourceSource source) {
    sourcesById.put(id, source);
  }

  public static void detachSource(String id) {
    sourcesById.remove(id);
  }

  /**
   * URL loaders get a LoaderResourceSource built from the loader itself; repeated calls for an
   * already recorded loader change nothing.
   */
  public static void register(URLClassLoader loader) {
    if (!VmBooted.booted || !VmBooted.ready) return;
    if (NestedActivityGuard.isActive()) {
      return;
    }
    if (ConfigurationFactory.getInstance().isClassLoaderExcluded(loader)) {
      return;
    }

    synchronized (registeredLoaders) {
      if (!registeredLoaders.contains(loader)) {
        // create the runtime and attach it to this class loader
        ClassLoaderRegistration runtime = createRuntime(loader);
        // The interceptor is stored before the loader is added, so an unlocked getRuntime that
        // sees the loader as recorded also finds its interceptor.
        ClassLoaderStoreImpl.forLoader(loader).setInterceptor(runtime);
        registeredLoaders.add(loader);
        CustomLoaderRegistrar.checkAndRegisterCustomClassLoader(loader);
      }
    }
  }

  /**
   * Same flow as the URL overload, but the caller supplies the resource source; a second call with
   * a different source keeps the first runtime.
   */
  public static void register(ClassLoader loader, ClassResourceSource source) {
    if (!VmBooted.booted || !VmBooted.ready) return;
    if (NestedActivityGuard.isActive()) {
      return;
    }
    if (ConfigurationFactory.getInstance().isClassLoaderExcluded(loader)) {
      return;
    }
    synchronized (registeredLoaders) {
      if (!registeredLoaders.contains(loader)) {
        // create the runtime and attach it to this class loader
        ClassLoaderRegistration runtime = createRuntime(loader, source);
        ClassLoaderStoreImpl.forLoader(loader).setInterceptor(runtime);
        registeredLoaders.add(loader);
        CustomLoaderRegistrar.checkAndRegisterCustomClassLoader(loader);
      }
    }
  }

  /**
   * A null or unrecorded loader gives null, even if its store holds an interceptor.
   */
  public static ClassLoaderRegistration getRuntime(ClassLoader loader) {
    if (loader == null || !registeredLoaders.contains(loader)) {
      return null;
    }

    return ClassLoaderStoreImpl.forLoader(loader).getInterceptor();
  }

  private static ClassLoaderRegistration createRuntime(URLClassLoader loader) {
    return createRuntime(loader, new LoaderResourceSource(loader));
  }

  private static ClassLoaderRegistration createRuntime(ClassLoader loader, ClassResourceSource source) {
    return new ClassLoaderRegistration(loader, source);
  }
}
