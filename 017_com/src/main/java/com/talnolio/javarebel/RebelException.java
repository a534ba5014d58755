/*
 * Checked exception that wraps a cause; only subclasses or package code can create one without a
 * cause.
 */
package com.talnolio.javarebel;

/**
 * JavaRebel exception.
 */
public class RebelException extends Exception {

  private static final long serialVersionUID = 7830266012832686185L;

  protected RebelException() {
  }

  public RebelException(Throwable e) {
    super(e);
  }

}
