/*
 * An Error subclass, so it escapes checked-exception declarations; the message is optional.
 */
package com.talnolio.javarebel;

public class RebelError extends Error {

  public RebelError() {}

  public RebelError(String arg) {
    super(arg);
  }
}
