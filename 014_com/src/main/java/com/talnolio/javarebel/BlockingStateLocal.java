/*
 * Gives each thread its own BlockingState, created on first get.
 */
package com.talnolio.javarebel;

final class BlockingStateLocal extends ThreadLocal {

  protected BlockingState createBlockingState() {
    return new BlockingState();
  }

  @Override
  protected Object initialValue() {
    return createBlockingState();
  }

}
