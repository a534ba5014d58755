/*
 * Runs AspectJ load-time weaving as a JRebel bytecode processor. The AspectJ agent adapter is
 * loaded reflectively from the system class loader on first use, and each eligible class's bytes
 * go through it.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class AspectjBytecodeProcessor implements ClassBytecodeProcessor {
  private ClassFileTransformer aspectjTransformer;

  /**
   * Synchronized so that concurrent first calls create only one adapter; once it is set, the null
   * check returns at once.
   */
  private synchronized void loadAspectjTransformer() {
    if (aspectjTransformer != null) return;
    try {
      Class<?> trClass = Class.forName("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter", false, ClassLoader.getSystemClassLoader());
      aspectjTransformer = (ClassFileTransformer) trClass.getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public byte[] process(Object originalClassBytes, ClassLoader loader, String className, byte[] classfileBuffer) {
    try {
      // Bootstrap classes (null loader) and AspectJ's own classes, in slash or dot form, pass
      // through unchanged.
      if (loader != null &&
        !(className.startsWith("org.aspectj") || className.startsWith("org/aspectj"))) {

        loadAspectjTransformer();
        byte[] bytes = aspectjTransformer.transform(loader, className, null, null, classfileBuffer);
        // A null result means the weaver made no change, so the input buffer is returned as is.
        if (bytes != null) {
          classfileBuffer = bytes;
        }
     }
    } catch (IllegalClassFormatException e) {
      throw new RuntimeException(e);
    }
    return classfileBuffer;    
  }

  @Override
  public int priority() {
    return -1;
  }
}
