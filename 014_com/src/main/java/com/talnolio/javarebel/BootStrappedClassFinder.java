package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Helps to load bootstrapped class bodies for the extension class loader.
 */
public class BootStrappedClassFinder {

  /**
   * Finds the class properly.
   *
   * For the extension class loader, replaces class body with fixed
   * one if such is available.
   *
   * @param cl class loader
   * @param name class name
   * @param bytes original bytes
   * @return fixed bytes or original ones.
   */
  public static byte[] findBootStrappedClass(ClassLoader cl, String name, byte[] bytes) {
    // We're interested only of ExtensionClassLoader !
    if (
            cl.getClass().getName().equals("sun.misc.Launcher$ExtClassLoader")
    ) {
      // fixed is always the incoming array, so every failure path returns the original bytes.
      byte[] fixed = bytes;

      // The leading slash makes the path absolute, e.g. 'a.b.C' becomes '/ExtLoader@a/b/C.class'.
      InputStream stream =
        Thread.class.getResourceAsStream("/ExtLoader@" + name.replace('.', '/') + ".class");
      if (stream != null) {
        try {
          // A null read or an IOException falls back to the original bytes.
          byte[] b = RebelFileUtil.readBytes(stream);
          if (b != null) {
            // Successfully read file body.
            return b;
          }
          else {
            return fixed;
          }
        }
        catch (IOException e) {
          return fixed;
        }
      }
      else {
        return fixed;
      }
    }
    return bytes;
  }

  /**
   * Finds the class properly.
   *
   * For the extension class loader, replaces class body with fixed
   * one if such is available.
   *
   * @param cl class loader
   * @param name class name
   * @param bb original bytes in bytebuffer
   * @return fixed bytes in bytebuffer or original one
   */
  public static ByteBuffer findBootStrappedClass(ClassLoader cl, String name, ByteBuffer bb) {
    if (
            cl.getClass().getName().equals("sun.misc.Launcher$ExtClassLoader")
    ) {
      // Passes the buffer's backing array, so the buffer must be array-backed.
      byte[] fixed = findBootStrappedClass(cl, name, bb.array());
      // A new buffer is returned whenever the byte[] form yields non-null, even if it returned the
      // same array.
      if (fixed != null) {
        return ByteBuffer.wrap(fixed);
      } else {
        return bb;
      }
    }
    return bb;
  }
}
