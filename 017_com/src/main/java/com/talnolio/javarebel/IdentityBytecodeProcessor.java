/*
 * Returns the given bytecode array unchanged, whatever the loader or class name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

final class IdentityBytecodeProcessor implements ClassBytecodeProcessor {
  public byte[] process(ClassLoader loader, String classname, byte[] bytecode) {
    return bytecode;
  }
}
