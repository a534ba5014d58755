package com.talnolio.javarebel;

/**
 * Adds no state and only passes the message and cause up to RebelException.
 */
public class RebelException8 extends RebelException {
  public RebelException8() {}

  public RebelException8(String msg) {
    super(msg);
  }
  
  public RebelException8(String msg, Throwable cause){
    super(msg, cause);
  }
}
