package com.talnolio.javarebel;

import java.util.Locale;

/**
 * A thread-local context object to store information about a resource bundle being loaded:
 * the classloader used to load it and the path of the bundle.
 *
 * The hooked ResourceBundle methods set the context just before constructing a
 * {@link PropertyResourceBundle} and clear it again afterwards, also when construction fails.
 */
public abstract class BundleContext {

  /**
   * One context per thread, so bundle loads running on other threads never see each other's
   * values.
   */
  private static final ThreadLocal<BundleContext> contextHolder = new ThreadLocal<BundleContext>();

  private static final Locale emptyLocale = new Locale("");

  public static void setContext(ClassLoader loader, String baseName, Locale locale) {
    contextHolder.set(new LocalizedBundleContext(loader, baseName, locale));
  }

  public static void setContext(ClassLoader loader, String newBundleName) {
    contextHolder.set(new UnlocalizedBundleContext(loader, newBundleName));
  }

  public static void setContext(ClassLoader loader, String baseName, String newBundleName) {
    // Concatenates without a separator: "a.b" and "_de" give "a.b_de", whose path is
    // a/b_de.properties.
    setContext(loader, baseName + newBundleName);
  }

  public static BundleContext current() {
    return contextHolder.get();
  }

  public static void clearContext() {
    // Stores null, so current() returns null until the next setContext on this thread.
    contextHolder.set(null);
  }

  /** The classloader used to load the bundle that's being processed. */
  private ClassLoader classLoader;

  protected BundleContext(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  /** The path of the bundle being loaded. */
  public abstract String getBundleName();

  /** Convert bundle name and locale data to path (non-leading). */
  static String toLocalizedPath(String baseName, Locale locale) {
    return withExtension(appendLocaleSuffix(baseName, locale), "properties");
  }

  /** Helper method to convert method parameter (full class name) to path (non-leading). */
  static String toPath(String className) {
    return className.replace('.', '/') + ".properties";
  }

  private static String appendLocaleSuffix(String baseName, Locale locale) {
    // locale must not be null. The empty locale adds no suffix.
    if (emptyLocale.equals(locale)) {
      return baseName;
    }

    final String language = locale.getLanguage();
    final String country = locale.getCountry();
    final String variant = locale.getVariant();

    // Any locale with an empty language, country and variant also adds no suffix.
    if (language.equals("") && country.equals("") && variant.equals("")) {
      return baseName;
    }

    StringBuffer sb = new StringBuffer(baseName);
    sb.append('_');
    // A variant always brings the country slot: en, no country and variant WIN give base_en__WIN.
    if (!variant.equals("")) {
      sb.append(language).append('_').append(country).append('_').append(variant);
    } else if (!country.equals("")) {
      sb.append(language).append('_').append(country);
    } else {
      sb.append(language);
    }

    return sb.toString();
  }

  private static String withExtension(String className, String extension) {
    // Capacity is exact, because replacing dots keeps the length: name, one dot, extension.
    StringBuffer buffer = new StringBuffer(className.length() + 1 + extension.length());
    // Dots become slashes, so a.b with extension properties gives a/b.properties.
    buffer.append(className.replace('.', '/')).append('.').append(extension);
    return buffer.toString();
  }

}
