/*
 * Unchecked exception type that adds nothing but its serial version id.
 */
package com.talnolio.javarebel;

public class TransformException extends RuntimeException {

  private static final long serialVersionUID = 1L;

}
