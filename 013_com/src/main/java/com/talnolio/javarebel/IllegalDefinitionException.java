/*
 * A RebelException4 subtype, built with or without a message.
 */
package com.talnolio.javarebel;

public class IllegalDefinitionException extends RebelException4 {

  public IllegalDefinitionException() {
  }

  public IllegalDefinitionException(String message) {
    super(message);
  }

}
