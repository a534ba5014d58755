package org.zeroturnaround.javarebel;

/**
 * Is called before a class is checked for changes.
 */
public interface ReloadCheckListener {

  /**
   * @param loader    the class loader of the class.
   * @param className the name of the class.
   */
  void beforeCheck(ClassLoader loader, String className);

}
