/*
 * Unchecked exception with no message or cause constructors.
 */
package com.talnolio.javarebel;

public class RebelException2 extends RuntimeException
{

  private static final long serialVersionUID = 1L;

}
