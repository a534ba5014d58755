/*
 * A NoClassDefFoundError subtype that carries only a message.
 */
package com.talnolio.javarebel;

public class MissingClassError extends NoClassDefFoundError {

  private static final long serialVersionUID = 1L;

  public MissingClassError(String s) {
    super(s);
  }
}
