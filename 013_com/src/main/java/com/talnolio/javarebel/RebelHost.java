/*
 * Members that both loader visitors generate into the loaders they rewrite.
 */
package com.talnolio.javarebel;

public interface RebelHost {
  RebelRuntime getRebelRuntime();
  Class defineRebelClass(String name, byte[] cl);
}
