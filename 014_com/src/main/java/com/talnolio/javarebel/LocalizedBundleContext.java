/*
 * Bundle context whose path is computed on each call from the base name and locale; e.g.
 * "a.b.Msgs" with locale fr_CA gives "a/b/Msgs_fr_CA.properties".
 */
package com.talnolio.javarebel;

import java.util.Locale;

class LocalizedBundleContext extends BundleContext {

  private String bundleName;
  private Locale locale;

  public LocalizedBundleContext(ClassLoader loader, String bundleName, Locale locale) {
    super(loader);
    this.bundleName = bundleName;
    this.locale = locale;
  }

  @Override
  public String getBundleName() {
    return toLocalizedPath(bundleName, locale);
  }

}
