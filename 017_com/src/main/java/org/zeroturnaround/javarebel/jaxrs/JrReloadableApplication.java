package org.zeroturnaround.javarebel.jaxrs;

/**
 * Interface that is implemented on Application class to be reloaded.
 *
 */
public interface JrReloadableApplication {
  
  /**
   * checkAndReload
    * @return true if reload happened
    */
  public boolean jrCheckAndReload();
  
}
