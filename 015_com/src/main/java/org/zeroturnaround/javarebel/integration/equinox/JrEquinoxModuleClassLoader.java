package org.zeroturnaround.javarebel.integration.equinox;

/**
 * We cant access equinox ModuleClassLoader from JavaRebel
 * so interface to find method with same name.
 */
public interface JrEquinoxModuleClassLoader {
  /**
   * Returns null when no reloadable class is found; the caller then falls back to the regular
   * lookup.
   */
  Class<?> findReloadableClass(String name);
}
