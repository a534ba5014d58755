/*
 * Exception type extending `ChainedIOException`, whose two constructors simply delegate to it.
 */
package com.talnolio.javarebel;

public final class RebelException3 extends ChainedIOException {
  public RebelException3() {
    super();
  }

  public RebelException3(final String message) {
    super(message);
  }
}
