/*
 * A NoClassDefFoundError subtype that carries only a message.
 */
package com.talnolio.javarebel;

public class ClassDefinitionError extends NoClassDefFoundError {
  private static final long serialVersionUID = 1L;

  public ClassDefinitionError(String msg) {
    super(msg);
  }
}
