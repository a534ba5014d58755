/*
 * Immutable record of how an intercepted method call ended: a returned value, a void return or a
 * thrown exception, read by the exit log handler.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

class DefaultReturnValue implements ReturnValue {
  private final Object value;
  private final boolean isVoid;
  private final Throwable exception;

  public DefaultReturnValue(Object value, boolean isVoid, Throwable exception) {
    super();
    this.value = value;
    this.isVoid = isVoid;
    this.exception = exception;
  }

  public boolean isException() {
    return exception != null;
  }

  public boolean isVoid() {
    return isVoid;
  }

  /**
   * An exception or the void flag rules out a value, so callers check this before reading
   * getValue().
   */
  public boolean hasValue() {
    return !isVoid && !isException();
  }

  public Object getValue() {
    return value;
  }

  public Throwable getException() {
    return exception;
  }
}
