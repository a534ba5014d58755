/*
 * Names a locale-specific bundle: base com.acme.Msgs with Locale("fr") gives
 * com/acme/Msgs_fr.properties. The loader is kept as given, including null.
 */
package com.talnolio.javarebel;

import java.util.Locale;

class LocalizedBundleContext extends BundleContext {

  private String name;
  private Locale locale;

  public LocalizedBundleContext(ClassLoader loader, String name, Locale l) {
    super(loader);
    this.name = name;
    this.locale = l;
  }

  public String getResourceName() {
    return getLocalizedPropertiesPath(name, locale);
  }

}
