package org.zeroturnaround.javarebel;

/**
 * The agent's settings and the filters that decide which class loaders and classes it manages.
 *
 * @see ConfigurationFactory#getInstance()
 */
public interface Configuration {

  /**
   * @return the value of the setting, or null when it is not set
   */
  String getProperty(String name);

  boolean getBoolean(String name);

  /**
   * @param missingValue the value returned when the setting is not set
   */
  boolean getBoolean(String name, boolean missingValue);

  String getProductName();

  boolean isPluginEnabled(String pluginId);

  /**
   * @return the interval between checks for changed classes, in milliseconds
   */
  int getCheckInterval();

  /**
   * Excludes the class loader from class reloading.
   */
  void addExcludeFilter(ClassLoader classLoader);

  /**
   * Excludes the class loaders of the named class from class reloading.
   */
  void addExcludeFilter(String classLoaderClass);

  void addExcludeFilter(ClassLoaderFilter filter);

  boolean isClassLoaderExcluded(ClassLoader classLoader);

  void clearManagedFilters();

  void addIncludeManagedFilter(ClassLoader classLoader);

  void addExcludeManagedFilter(ClassLoader classLoader);

  void addIncludeManagedFilter(ClassIdentityFilter filter);

  void addExcludeManagedFilter(ClassIdentityFilter filter);

  void addIncludeManagedFilter(ClassFilter filter);

  void addExcludeManagedFilter(ClassFilter filter);

  boolean isManagedClass(ClassLoader classLoader, String className, Resource resource);

  boolean isManagedClassExcluded(ClassLoader classLoader, String className);

  /**
   * @return the class file resource of the class in the given class loader, or null
   */
  Resource getClassResource(ClassLoader classLoader, String className);
}
