package com.talnolio.javarebel;

/**
 * Thrown when a class's supertypes prevent it from being redefined.
 */
class NonRedefinableException extends Exception {

  /** Generated serial version number */
  private static final long serialVersionUID = 1L;

}
