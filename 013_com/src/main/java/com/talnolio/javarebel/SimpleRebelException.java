package com.talnolio.javarebel;

/**
 * Message-only subclass of RebelException. Unlike RebelException8, it has no constructor that
 * takes a cause.
 */
public class SimpleRebelException extends RebelException {
  public SimpleRebelException() {}

  public SimpleRebelException(String msg) {
    super(msg);
  }
}
