/*
 * Class loader that defines a class from a complete byte array.
 */
package com.talnolio.javarebel;

class TempClassLoader extends ClassLoader {

  Class<?> defineFromBytes(String name, byte[] bytes) throws ClassFormatError {
    return defineClass(name, bytes, 0, bytes.length);
  }

}
