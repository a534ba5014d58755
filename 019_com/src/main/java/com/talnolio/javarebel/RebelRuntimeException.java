/*
 * An unchecked exception type that adds no state; it declares only a serial version id.
 */
package com.talnolio.javarebel;

public class RebelRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;
}
