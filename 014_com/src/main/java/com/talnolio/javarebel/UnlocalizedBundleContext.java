/*
 * Bundle context for an already suffixed name that is turned into a path on request; e.g.
 * "a.b.Msgs_fr" gives "a/b/Msgs_fr.properties".
 */
package com.talnolio.javarebel;

class UnlocalizedBundleContext extends BundleContext {

  private String bundleName;

  public UnlocalizedBundleContext(ClassLoader loader, String bundleName) {
    super(loader != null ? loader : ClassLoader.getSystemClassLoader()); // null stands for the system class loader
    this.bundleName = bundleName;
  }

  @Override
  public String getBundleName() {
    return toPath(bundleName);
  }

}
