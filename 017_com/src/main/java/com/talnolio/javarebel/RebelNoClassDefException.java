/*
 * Unchecked exception wrapping a NoClassDefFoundError as its cause.
 */
package com.talnolio.javarebel;

public class RebelNoClassDefException extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  public RebelNoClassDefException(NoClassDefFoundError error)
  {
    super(error);
  }

}
