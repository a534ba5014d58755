/*
 * Runs class bytes through an AspectJ load-time weaving transformer, created lazily from the
 * system class loader on first use. Classes with no loader, or whose name starts with org.aspectj
 * in dotted or slashed form, pass through untouched. A null result from the transformer keeps the
 * input bytes.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class AspectJClassProcessor extends Object implements ClassBytecodeProcessor {

  private ClassFileTransformer transformer;
  
  /**
   * Synchronized so concurrent first calls create only one transformer. Failing to find or
   * instantiate the adapter class becomes a RuntimeException.
   */
  private synchronized void ensureTransformer() {
    if (transformer != null)
      return;
    
    try {
      ClassLoader systemCl = ClassLoader.getSystemClassLoader();
      Class<?> clazz = Class.forName("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter", false, systemCl);
      transformer = (ClassFileTransformer) clazz.newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    
  }

  @Override
  public byte[] process(ClassLoader original, String className, byte[] classBytes) {
    try {
      if (original != null && !(className.startsWith("org.aspectj") || className.startsWith("org/aspectj"))) {
        ensureTransformer();
        byte[] retval = transformer.transform(original, className, null, null, classBytes);
        if (retval != null) {
          classBytes = retval;
        }
      }
      return classBytes;
    } catch (IllegalClassFormatException e) {
      throw new RuntimeException(e);
    }
  }

}
