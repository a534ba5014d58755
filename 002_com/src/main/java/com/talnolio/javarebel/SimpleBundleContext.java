/*
 * A context holding a plain bundle name. A null class loader is replaced by the system class
 * loader.
 */
package com.talnolio.javarebel;

class SimpleBundleContext extends BundleContext {

  private String bundleName;

  public SimpleBundleContext(ClassLoader classLoader, String bundleName) {
    super(classLoader != null ? classLoader : ClassLoader.getSystemClassLoader());
    this.bundleName = bundleName;
  }

  @Override
  public String getBundleName() {
    return toPath(bundleName);
  }
}
