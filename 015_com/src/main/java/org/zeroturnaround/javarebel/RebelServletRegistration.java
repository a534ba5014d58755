package org.zeroturnaround.javarebel;

/**
 * Added to the servlet registrations of a container, so that servlet mappings can be changed at runtime.
 */
public interface RebelServletRegistration {

  /**
   * @return <code>true</code> if {@link #removeMapping(String)} is supported.
   */
  boolean isRemoveSupported();

  void removeMapping(String mapping);

  void jrAddMapping(String[] mappings);

}
