package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Runs AspectJ's load-time weaving transformer as a class bytecode processor.
 */
public class AspectJWeaverProcessor implements ClassBytecodeProcessor {

  private ClassFileTransformer transformer;

  /**
   * Synchronized so concurrent first calls create a single transformer. The class is loaded
   * through the system class loader, and any failure is rethrown as RuntimeException.
   */
  private synchronized void ensureTransformer() {
    if (transformer != null) return;

    try {
      transformer = (ClassFileTransformer)Class.forName("org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter", false, ClassLoader.getSystemClassLoader()).newInstance();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public byte[] process(ClassLoader loader, String className, byte classfileBuffer[]) {
    try {
      // Excluding AspectJ's own classes and classes loaded by a null classloader.
      //
      // As the AspectJ weaving agent sees both initial versions and reloaded versions of the same class,
      // already woven classes may be woven again; this is not guarded against.
      if (loader != null && !className.startsWith("org.aspectj") && !className.startsWith("org/aspectj")) {
        ensureTransformer();

        // classBeingRedefined and protectionDomain are always passed as null. A null result means
        // unchanged, so the input bytes are returned.
        byte[] result = transformer.transform(loader, className, null, null, classfileBuffer);
        if (result != null) classfileBuffer = result;
      }

      return classfileBuffer;
    }
    catch (IllegalClassFormatException e) {
      throw new RuntimeException(e);
    }
  }

}
