/*
 * Unchecked exception for class loading failures. Two constructors carry a ClassNotFoundException
 * as the cause, so callers need not declare it.
 */
package com.talnolio.javarebel;

public class ClassLoadingException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public ClassLoadingException() {
    super();
  }

  public ClassLoadingException(String msg) {
    super(msg);
  }

  public ClassLoadingException(ClassNotFoundException cnfe) {
    super(cnfe);
  }

  public ClassLoadingException(String msg, ClassNotFoundException cnfe) {
    super(msg, cnfe);
  }
}
