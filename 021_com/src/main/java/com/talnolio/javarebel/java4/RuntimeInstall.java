package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.HandlerRegistry;
import com.talnolio.javarebel.RebelUtils;
import com.talnolio.javarebel.RuntimeFactory;

/**
 * Instruments class loader classes at runtime.
 */
public class RuntimeInstall {

  /**
   * Transforms the bytecode of classes registered in the class loader handler registry;
   * other classes are returned as an unchanged copy.
   */
  public static byte[] transform(String className, byte[] bytecode, int off, int len) {
    try {
      String classname = className.replace('.', '/');

      // Only the requested slice is copied, so the caller's array is never changed. With off=10
      // and len=100 the output holds bytecode[10..109].
      byte[] output = new byte[len];
      System.arraycopy(bytecode, off, output, 0, len);

      // Handlers are keyed by internal name, e.g. "java/lang/ClassLoader".
      if (HandlerRegistry.classLoaderHandlers.containsKey(classname)) {
        ClassReader classReader = new ClassReader(output);
        ClassSource classSource = new ClassSource(1);

        RuntimeFactory factory = (RuntimeFactory) HandlerRegistry.classLoaderHandlers.get(classname);
        classReader.accept(factory.create(classSource), 8);
        output = classSource.toByteArray();
      }
      return output;
    } catch (Throwable t) {
      throw RebelUtils.echoAndWrap(t);
    }
  }
}
