/*
 * Holds a per-thread record of the class loader and bundle currently being built. The rewritten
 * bytecode sets and clears it around bundle construction, and current() reads it. Static helpers
 * turn bundle names into slash-separated resource paths ending in .properties.
 */
package com.talnolio.javarebel;

import java.util.Locale;

public abstract class BundleContext {
  private static final ThreadLocal<BundleContext> context = new ThreadLocal<BundleContext>();

  private ClassLoader classLoader;

  public static void setContext(ClassLoader classLoader, String baseName, Locale locale) {
    context.set(new LocalizedBundleContext(classLoader, baseName, locale));
  }

  public static void setContext(ClassLoader classLoader, String bundleName) {
    context.set(new SimpleBundleContext(classLoader, bundleName));
  }

  /**
   * The language string is appended to baseName with no separator, so "msgs" with "_fr" gives
   * "msgs_fr" while "fr" would give "msgsfr".
   */
  public static void setContext(ClassLoader classLoader, String baseName, String language) {
    setContext(classLoader, baseName + language);
  }

  /**
   * Returns null on a thread where no context has been set, or after clearContext.
   */
  public static BundleContext current() {
    return context.get();
  }

  public static void clearContext() {
    context.set(null);
  }

  protected BundleContext(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public abstract String getBundleName();

  private static final Locale rootLocale = new Locale("");

  /**
   * Example: "com.acme.Msgs" with Locale("de", "AT") gives "com/acme/Msgs_de_AT.properties".
   */
  static String bundleResourceName(String baseName, Locale locale) {
    return withExtension(localizeBaseName(baseName, locale), "properties");
  }

  private static String replaceDots(String baseName) {
    return baseName.replace('.', '/') + ".properties";
  }

  /**
   * The locale must not be null. The root locale or an all-empty locale leaves the name unchanged.
   * Otherwise the most specific part present picks the suffix, so a locale with only a variant
   * gives "Msgs___v" and one with only a country gives "Msgs__US".
   */
  private static String localizeBaseName(final String baseName, final Locale locale) {
    if (rootLocale.equals(locale)) {
      return baseName;
    }
    final String language = locale.getLanguage();
    final String country = locale.getCountry();
    final String variant = locale.getVariant();
    if (language.equals("") && country.equals("") && variant.equals("")) {
      return baseName;
    }
    final StringBuilder temp = new StringBuilder(baseName);
    temp.append('_');
    if (!variant.equals("")) {
      temp.append(language).append('_').append(country).append('_').append(variant);
    } else if (!country.equals("")) {
      temp.append(language).append('_').append(country);
    } else {
      temp.append(language);
    }
    return temp.toString();
  }

  private static String withExtension(final String baseName, final String extension) {
    final StringBuilder temp = new StringBuilder(baseName.length() + 1 + extension.length());
    temp.append(baseName.replace('.', '/')).append('.').append(extension);
    return temp.toString();
  }

  /**
   * "com.acme.Msgs" becomes "com/acme/Msgs.properties", because replaceDots also appends the
   * extension.
   */
  static String toPropertiesPath(String bundleName) {
    return replaceDots(bundleName);
  }
}
