/*
 * A NoClassDefFoundError subtype that carries only a message.
 */
package com.talnolio.javarebel;

public class RebelClassNotFoundError extends NoClassDefFoundError {

  private static final long serialVersionUID = 1L;

  public RebelClassNotFoundError(String s) {
    super(s);
  }

}
