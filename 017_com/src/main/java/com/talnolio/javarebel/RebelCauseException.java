/*
 * Unchecked exception that wraps a cause, or carries none.
 */
package com.talnolio.javarebel;

public class RebelCauseException extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  public RebelCauseException()
  {
    super();
  }

  public RebelCauseException(Throwable cause)
  {
    super(cause);
  }

}
