package com.talnolio.javarebel;

/**
 * Thrown when a class cannot be reloaded because its superclass was changed.
 */
public class SuperClassChangedError extends Error {
	
  private static final long serialVersionUID = 1L;

  public SuperClassChangedError(String klass, String ksuper, String nsuper) {
      // Any of the three names that is null appears as "null" in the message.
      super(pN.c_2() + ": Class '" + klass + "' superclass was changed from '" + ksuper + "' to '" + nsuper + "' and could not be reloaded!");
  }
  
}
