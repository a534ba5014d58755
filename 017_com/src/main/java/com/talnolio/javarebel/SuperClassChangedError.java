/*
 * Error for a class whose superclass changed so it could not be reloaded; the message names the
 * product, the class and both superclasses.
 */
package com.talnolio.javarebel;

public class SuperClassChangedError extends Error {

  private static final long serialVersionUID = 1L;

  public SuperClassChangedError(String clazzName, String originalSuperClass, String newSuperClass) {
    super(RebelEnvironment.getProductName()+ ": Class '" + clazzName + "' superclass was changed from '" + originalSuperClass + "' to '" + newSuperClass + "' and could not be reloaded!");
  }
}
