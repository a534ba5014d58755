package com.talnolio.javarebel;

/**
 * Thrown when a message that is only built for evaluation licenses is built for another license.
 */
public class NotEvaluationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public NotEvaluationException() {
    super("Not an evaluation license");
  }
}
