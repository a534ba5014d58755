package com.talnolio.javarebel;

public class RebelException extends Exception {

  public RebelException(String message) {
    super(message);
  }

}
