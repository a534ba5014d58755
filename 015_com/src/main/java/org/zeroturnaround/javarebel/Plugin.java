package org.zeroturnaround.javarebel;

/**
 * A plugin of the agent. Plugins are found through their jar manifests and started with {@link #preinit()} when
 * {@link #checkDependencies(ClassLoader, ClassResourceSource)} accepts them.
 */
public interface Plugin {

  /**
   * Called when the plugin is started: registers its bytecode processors and listeners.
   */
  void preinit();

  /**
   * @param cl  the class loader of the application.
   * @param crs finds the classes of the application.
   * @return <code>true</code> if the libraries that the plugin supports are present.
   */
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  /**
   * @return the unique id of the plugin, used in its configuration property.
   */
  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

  /**
   * @return the versions of the library that the plugin supports, <code>null</code> by default.
   */
  default String getSupportedVersions() {
    return null;
  }

  /**
   * @return the versions of the library that the plugin was tested with, <code>null</code> by default.
   */
  default String getTestedVersions() {
    return null;
  }

}
