/*
 * Error for a class that cannot be reloaded because its superclass changed; the message names the
 * class and both superclasses.
 */
package com.talnolio.javarebel;

public class SuperClassChangedError extends Error {

  private static final long serialVersionUID = 1L;

  public SuperClassChangedError(String className, String oldName, String newName) {
    super(PluginConfig.getProductName() + ": Class '" + className + "' superclass was changed from '" + oldName + "' to '" + newName + "' and could not be reloaded!");
  }

}
