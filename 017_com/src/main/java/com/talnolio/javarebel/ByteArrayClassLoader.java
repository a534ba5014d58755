/*
 * Defines classes directly from in-memory bytecode by exposing ClassLoader.defineClass through one
 * helper.
 */
package com.talnolio.javarebel;

class  ByteArrayClassLoader extends ClassLoader {

    Class<?> defineFromBytes(String className, byte[] bytecode) throws ClassFormatError {
        return defineClass(className, bytecode, 0, bytecode.length);
    }
}
