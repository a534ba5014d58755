/*
 * NoClassDefFoundError subtype carrying only a message.
 */
package com.talnolio.javarebel;

public class RebelClassDefNotFoundError extends NoClassDefFoundError
{

  private static final long serialVersionUID = 1L;

  public RebelClassDefNotFoundError(String s)
  {
    super(s);
  }

}
