/*
 * Checked exception with an optional message and no other state.
 */
package com.talnolio.javarebel;

public class RebelException4 extends Exception
{
  public RebelException4()
  {
  }

  public RebelException4(String m) {
    super(m);
  }
}
