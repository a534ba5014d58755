package org.zeroturnaround.javarebel.util;

/**
 * Interface for jrebel to retrieve the {@code ServletContext} from SpringBoot's {@code WrapperServletContext}
 */
public interface JrWrapperServletContext {
  /**
   * Returns the wrapped ServletContext as Object, leaving the servlet API type to callers.
   */
  Object jrGetServletContext();
}
