/*
 * IOException subtype with an optional message, so existing IOException handlers also catch it.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public class RebelIOException extends IOException {

  public RebelIOException() {}

  public RebelIOException(String msg) {
    super(msg);
  }

}
