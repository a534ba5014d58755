/*
 * Class loader that exposes defineClass, so callers can define classes from raw bytes.
 */
package com.talnolio.javarebel;

class TempClassLoader extends ClassLoader {
    Class<?> defineTempClass(String name, byte[] data) throws ClassFormatError {
        return defineClass(name, data, 0, data.length);
    }
}
