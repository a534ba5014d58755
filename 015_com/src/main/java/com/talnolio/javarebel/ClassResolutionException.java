package com.talnolio.javarebel;

/**
 * Thrown when a supertype class cannot be found or linked.
 */
class ClassResolutionException extends Exception {

  /** Generated serial version number */
  private static final long serialVersionUID = 1L;

}
