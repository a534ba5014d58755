package com.talnolio.javarebel;

/**
 * Represents the context of a <code>java.util.PropertyResourceBundle</code>.
 */
class NamedBundleContext extends BundleContext {

  private String name;

  /**
   * Creates the context for a <code>java.util.PropertyResourceBundle</code>.
   *
   * @param loader the class loader of the bundle, or <code>null</code> for the system class loader.
   * @param name the name of the resource bundle.
   */
  public NamedBundleContext(ClassLoader loader, String name) {
    // The loader is never null for this context; null means the system class loader.
    super(loader == null ? ClassLoader.getSystemClassLoader() : loader);
    this.name = name;
  }

  public String getResourceName() {
    // Recomputed on every call from the stored name.
    return getPropertiesPath(name);
  }

}
