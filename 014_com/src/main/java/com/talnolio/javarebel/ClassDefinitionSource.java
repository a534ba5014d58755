package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Resource;

/**
 * Common interface of class definition sources.
 */
public interface ClassDefinitionSource
{

  /**
   * {@link Resource} associated.
   *
   * @return {@link Resource} instance or <b>null</b>
   */
  public Resource getResource();

  /**
   * Name of class associated.
   *
   * @return Class name.
   */
  public String getName();

  /**
   * Loads the class in the given runtime.
   *
   * @return {@link Class} instance
   */
  public Class<?> loadClass( ResourceRuntime runtime ) throws ClassNotFoundException;
}
