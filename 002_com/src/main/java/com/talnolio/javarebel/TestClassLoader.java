/*
 * Exposes protected defineClass so a whole byte array defines one class.
 */
package com.talnolio.javarebel;

class TestClassLoader extends ClassLoader {

  Class<?> defineClassFromBytes(String name, byte[] code) throws ClassFormatError {
    return defineClass(name, code, 0, code.length);
  }

}
