/*
 * A BundleContext whose bundle name is the stored name passed through the inherited toPath.
 */
package com.talnolio.javarebel;

class PathBundleContext extends BundleContext {
  private String bundleName;

  public PathBundleContext(ClassLoader cl, String bundleName) {
    // A null loader is replaced by the system class loader.
    super(cl != null ? cl : ClassLoader.getSystemClassLoader());
    this.bundleName = bundleName;
  }

  public String getBundleName() {
    return toPath(bundleName);
  }

}
