/*
 * Checked exception raised when a needed class cannot be loaded or defined.
 */
package com.talnolio.javarebel;

public class ClassResolutionException extends Exception {
  private static final long serialVersionUID = 1L;

}
