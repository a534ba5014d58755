/*
 * Unchecked exception with only the implicit no-argument constructor, so it carries no message.
 */
package com.talnolio.javarebel;

public class JRebelException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
