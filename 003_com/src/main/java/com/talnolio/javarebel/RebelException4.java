/*
 * Offers only a no-argument and a message constructor, both passing straight to Exception.
 */
package com.talnolio.javarebel;

/**
 * Checked exception
 */
public class RebelException4 extends Exception {

  public RebelException4() {
    super();
  }

  public RebelException4(String s) {
    super(s);
  }
  
}
