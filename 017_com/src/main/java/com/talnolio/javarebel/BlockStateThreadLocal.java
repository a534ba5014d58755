/*
 * Gives each thread its own BlockState, created on first get.
 */
package com.talnolio.javarebel;

final class BlockStateThreadLocal
extends ThreadLocal {
  protected BlockState createBlockState() {
    return new BlockState();
  }
  
  protected Object initialValue() {
    return createBlockState();
  }
}
