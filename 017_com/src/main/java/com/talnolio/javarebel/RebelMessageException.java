/*
 * Unchecked exception that always carries both a message and a cause.
 */
package com.talnolio.javarebel;

public class RebelMessageException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public RebelMessageException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
