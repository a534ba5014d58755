package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Includes as managed all classes of the registered class loaders.
 */
class ManagedLoaderFilter implements ClassIdentityFilter {
  private ManagedLoaderFilter() {}

  /**
   * A weak set, so registering a loader does not keep it alive. It is synchronized because
   * register and matches may run concurrently.
   */
  private   static final Set<ClassLoader> loaders = Collections.synchronizedSet(WeakUtil.<ClassLoader>createWeakHashSet());

  static {
    // The filter is added once, on class initialisation, so the first register call also installs
    // it.
    ConfigurationFactory.getInstance().addIncludeManagedFilter(new ManagedLoaderFilter());
  }

  /**
   * Registers the specified classloader into managed loaders set. Ignored whether
   * it exists before or not.
   *
   * @param classLoader the specified ClassLoader.
   */
  public static void register(ClassLoader classLoader) {
    loaders.add(classLoader);
  }

  /**
   * Returns true if the classloader has been registered with register method, otherwise false.
   * <p/>
   * {@inheritDoc }
   */
  public boolean matches(ClassLoader classLoader, String className) {
    // The class name is ignored: every class of a registered loader matches.
    return loaders.contains(classLoader);
  }
}
