/*
 * Checked exception without message, raised when a class needed for transforming cannot be loaded.
 */
package com.talnolio.javarebel;

class ClassLoadFailedException extends Exception {
  private static final long serialVersionUID = 1L;
}
