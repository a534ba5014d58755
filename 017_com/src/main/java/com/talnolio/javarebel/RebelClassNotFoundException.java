/*
 * Unchecked exception for a missing class, built with no detail, a message, or a wrapped
 * ClassNotFoundException.
 */
package com.talnolio.javarebel;

public class RebelClassNotFoundException extends RuntimeException
{

  private static final long serialVersionUID = 1L;

  public RebelClassNotFoundException()
  {
    super();
  }

  public RebelClassNotFoundException(String s)
  {
    super(s);
  }

  public RebelClassNotFoundException(ClassNotFoundException e)
  {
    super(e);
  }

}
