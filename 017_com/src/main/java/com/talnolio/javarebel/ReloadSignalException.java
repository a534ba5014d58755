/*
 * Unchecked signal that a referenced class was reset, used to abort a dependency scan.
 */
package com.talnolio.javarebel;

class ReloadSignalException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  private ReloadSignalException() {}

  ReloadSignalException(DependencyVisitorFactory factory) {
    this();
  }
}
