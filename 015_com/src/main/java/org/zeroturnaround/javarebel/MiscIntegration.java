package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.PropertyResourceBundle;

/**
 * Miscellaneous methods.
 */
public interface MiscIntegration {

  /**
   * Starts resource monitoring on the current thread.
   */
  void enterResourceMonitor();

  /**
   * Ends resource monitoring started with {@link #enterResourceMonitor()}.
   */
  void exitResourceMonitor();

  /**
   * Starts servlet-context resource monitoring.
   */
  @SuppressWarnings("UnusedDeclaration")
  void enterServletContextResourceMonitor();

  /**
   * Ends servlet-context resource monitoring started with {@link #enterServletContextResourceMonitor()}.
   */
  @SuppressWarnings("UnusedDeclaration")
  void exitServletContextResourceMonitor();

  /**
   * Attaches URL to the ResourceBundle -object.
   *
   * @see #enterResourceMonitor()
   */
  void attachUrl(PropertyResourceBundle bundle, URL url, ResourceBundleContentProvider callback);

  /**
   * Has no default, so every implementation must supply it despite the unused-warning suppression.
   */
  @SuppressWarnings("UnusedDeclaration")
  String getBootstrapJarPath();

  /**
   * Disables waiting for plugin initialization for the given class loader.
   */
  void disableWaitForPluginInit(ClassLoader classLoader);

  /**
   * Recomputes frames of the class, if needed.
   *
   * @param classLoader     used.
   * @param classfileBuffer current version of class.
   * @return re-computed frames of given class or given array, if no changes were done.
   */
  byte[] recomputeFrames(ClassLoader classLoader, byte[] classfileBuffer);

  /**
   * Determines whether a given exception is internal to JRebel.
   */
  boolean isInternalException(Throwable e);

  /**
   * Finds the jar file that contains the given <code>clazz</code>.
   *
   * @return null if no jar is found.
   */
  File getJarFileForClass(Class<?> clazz);

  /**
   * Returns true if given package is part of plugin.
   */
  boolean isPluginPackage(String pkg);

  /**
   * Returns true if the given class is a JRebel system class.
   */
  boolean isRebelSystemClass(String slashClassName);

  /**
   * Returns true if the given resource is a JRebel system resource.
   *
   * @see MiscIntegration#isRebelSystemClass(String)
   */
  boolean isRebelSystemResource(String path);

  /**
   * Abstract, unlike addIntoLocalPackages and beforeReload below, so every implementation must
   * provide it.
   */
  void linkInstance(Object reloadableInstance, Object parentInstance);

  StackTraceElement[] getCurrentStackTrace(int offset);

  /**
   * Returns true if the agent runs in its legacy mode.
   */
  boolean isLegacyAgent();

  /**
   * Opens the package of the given class to the module of the caller class, so that its members can be
   * made accessible by reflection.
   */
  void makeClassAccessible(Class<?> clazz, Class<?> caller);

  /**
   * Registers packages to be resolved locally by the given class loader.
   *
   * @param classLoader the classloader
   * @param strings     packages that will be registered for this classloader.
   * @return <code>false</code> by default.
   * @see MiscIntegration#isRebelSystemClass(String)
   */
  default boolean addIntoLocalPackages(ClassLoader classLoader, String[] strings) {
    // The default ignores both arguments, so nothing is registered unless an implementation
    // overrides this method.
    return false;
  }

  /**
   * Called before a reload is performed.
   *
   * @return <code>true</code> by default.
   * @see Reloader#addBeforeReloadCheck(Runnable)
   */
  default boolean beforeReload() {
    // The default does no work before returning true.
    return true;
  }

}
