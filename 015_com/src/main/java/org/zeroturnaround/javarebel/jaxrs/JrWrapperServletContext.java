package org.zeroturnaround.javarebel.jaxrs;

/**
 * Implemented by servlet context wrappers to expose the wrapped servlet context.
 */
public interface JrWrapperServletContext {

  /**
   * Typed as Object, so callers must cast to the servlet context type they expect.
   */
  public Object jrGetServletContext();

}
