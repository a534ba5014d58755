package org.zeroturnaround.jrebel.websphere.ejb;

import java.io.InputStream;

/**
 * Contract for adding an EJB to a running container from jar bytes.
 */
public interface JrEjbRuntime {

  /**
   * Adds an EJB to the EJB container.
   * 
   * @param is - input stream of jar file bytes
   * @param classloaderId - the classloader to be used to associate the EJB with
   * @param uniqueName - the unique name of the EJB
   */
  public boolean jrAddEJB(InputStream is, Object classloaderId, Object uniqueName);

}
