package org.zeroturnaround.javarebel.integration.util.codegen;

/**
 * The outcome of a method call: a value, no value (void) or an exception.
 */
public interface ReturnValue {
  boolean isException();

  boolean isVoid();

  boolean hasValue();

  Object getValue();

  Throwable getException();
}
