package org.zeroturnaround.javarebel;

/**
 * Class reloading API.
 */
public interface Reloader {

  /**
   * Returns true, if class reloading is enabled.
   */
  public boolean isReloadEnabled();


  /**
   * Checks if the class is reloadable.
   *
   * @return true if class is reloadable, false otherwise
   */
  public boolean isReloadableClass(Class clazz);


  /**
   * Checks whether the class has changed and reloads it if needed.
   * 
   * @return <code>true</code> if change was made, <code>false</code> if not
   */
  public boolean checkAndReload(Class clazz);


  /**
   * Forces a check for changes.
   */
  public void forceCheck();


  /**
   * Adds a new class load listener for notifications.
   */
  public void addClassLoadListener(ClassEventListener event);


  /**
   * Removes the previously registered class load listener for notifications.
   */
  public void removeClassLoadListener(ClassEventListener classEventListener);


  /**
   * Adds a new class reload listener for notifications.
   */
  public void addClassReloadListener(ClassEventListener event);


  /**
   * Removes the previously registered class reload listener for notifications.
   */
  public void removeClassReloadListener(ClassEventListener event);


  /**
   * Reinitializes the given class.
   */
  public void reinitClass(final Class clazz);


  /**
   * Marks the matching classes to be reinitialized when they are reloaded.
   */
  public void reinitOnReload(String classegex);

}
