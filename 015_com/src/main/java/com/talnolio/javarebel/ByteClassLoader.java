/*
 * Class loader whose defineFromBytes defines a class from an entire byte array.
 */
package com.talnolio.javarebel;

class ByteClassLoader extends ClassLoader {

  Class<?> defineFromBytes(String name, byte[] bytes) throws ClassFormatError {
    return defineClass(name, bytes, 0, bytes.length);
  }

}
