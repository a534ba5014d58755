/*
 * Unchecked exception that adds nothing beyond its serial version id.
 */
package com.talnolio.javarebel;

public class RebelRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
