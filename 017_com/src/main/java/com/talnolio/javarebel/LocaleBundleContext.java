/*
 * A BundleContext whose bundle name is recomputed on each call by passing the stored base name and
 * locale to the inherited toLocalizedPath.
 */
package com.talnolio.javarebel;

import java.util.Locale;

class LocaleBundleContext extends BundleContext {
  private String bundleName;
  private Locale locale;
  
  public LocaleBundleContext(ClassLoader cl, String bundleName, Locale locale) {
    super(cl);
    this.bundleName = bundleName;
    this.locale = locale;
  }
  
  @Override
  public String getBundleName() {
    return toLocalizedPath(bundleName, locale);
  }

}
