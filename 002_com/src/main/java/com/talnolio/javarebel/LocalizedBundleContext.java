/*
 * A context that keeps a locale beside the bundle name and passes both to toLocalizedPath. The
 * class loader is stored unchanged, so null stays null.
 */
package com.talnolio.javarebel;

import java.util.Locale;

class LocalizedBundleContext extends BundleContext {

  private String bundleName;
  private Locale locale;

  public LocalizedBundleContext(ClassLoader classLoader, String bundleName, Locale locale) {
    super(classLoader);
    this.bundleName = bundleName;
    this.locale = locale;
  }

  @Override
  public String getBundleName() {
    return toLocalizedPath(bundleName, locale);
  }

}
