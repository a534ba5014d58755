/*
 * Holds, for each thread, the bundle currently being loaded, so that code reached during a
 * PropertyResourceBundle construction can learn the class loader and the resource path. The
 * instrumented methods call a setContext overload just before the constructor and clearContext
 * after it, and getCurrent returns null outside that window. Subclasses build the resource name
 * with the static path helpers.
 */
package com.talnolio.javarebel;

import java.util.Locale;

/**
 * Used to communicate the current bundle being loaded
 * when <code>java.util.ResourceBundle</code> and <code>java.util.PropertyResourceBundle</code>
 * are intercepted.
 */
public abstract class BundleContext {

  private final static ThreadLocal current = new ThreadLocal();
  private static final Locale rootLocale = new Locale("");

	public static void setContext(ClassLoader loader, String base, Locale l){
		current.set(new LocalizedBundleContext(loader, base, l));
	}

	public static void setContext(ClassLoader loader, String name){
	  current.set(new NamedBundleContext(loader, name));
	}

	/**
	 * Joins base and suffix, then treats the result as a bundle name, so "com.acme.Msgs" and "_de"
	 * resolve to com/acme/Msgs_de.properties.
	 */
	public static void setContext(ClassLoader loader, String base, String suffix) {
	  setContext(loader, base + suffix);
	}

  public static BundleContext getCurrent() {
    return (BundleContext) current.get();
  }

	public static void clearContext(){
	  current.set(null);
	}

  private ClassLoader loader;

  protected BundleContext(ClassLoader loader) {
    this.loader = loader;
  }

	public ClassLoader getLoader(){
		return loader;
	}

	public abstract String getResourceName();

  private static String toLocalizedPropertiesPath(String base, Locale l) {
    return appendExtension(appendLocaleSuffix(base, l), "properties");
  }

  private static String toPropertiesPath(String name) {
    StringBuffer sb = new StringBuffer();
    sb.append(name.replace('.', '/')).append(".properties");
    return sb.toString();
  }

  /**
   * The root locale, or a locale with every part empty, leaves base unchanged. Otherwise the
   * deepest non-empty part decides the form: Locale("de","CH") gives base_de_CH. A variant keeps
   * both separators even when the country is empty, as in base_en__V.
   */
  private static String appendLocaleSuffix(String base, Locale l) {
    if(rootLocale.equals(l)){
      return base;
    }
    String language= l.getLanguage();
    String country = l.getCountry();
    String variant = l.getVariant();
    if (language.equals("") && country.equals("") && variant.equals("")){
      return base;
    }

    StringBuffer suffix = new StringBuffer(base);
    suffix.append('_');

    if (!variant.equals("")) {
      suffix.append(language).append('_').append(country).append('_').append(variant);
    } else if (!country.equals("")) {
      suffix.append(language).append('_').append(country);
    } else{
      suffix.append(language);
    }

    return suffix.toString();
  }

  private static String appendExtension(String base, String extension) {
    StringBuffer b = new StringBuffer(base.length() + 1 + extension.length());
    // Every dot in base, including any in the locale suffix, becomes a slash before the extension
    // is appended.
    b.append(base.replace('.', '/'));
    b.append('.');
    b.append(extension);
    return b.toString();
  }

  static String getPropertiesPath(String name) {
    return toPropertiesPath(name);
  }

  static String getLocalizedPropertiesPath(String base, Locale l) {
    return toLocalizedPropertiesPath(base, l);
  }
     
}
