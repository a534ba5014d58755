/*
 * Lets a ClassFileTransformer taken from an agent's addTransformer call run as a JRebel
 * ClassBytecodeProcessor. The id only labels trace log lines.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * This class makes ClassFileTransformers compatible with ClassBytecodeProcessor interface.
 */

public class ClassFileTransformerAdapter implements ClassBytecodeProcessor {
  private ClassFileTransformer transformer;
  /**
   * Stays "<null>" when the one-argument constructor is used.
   */
  private String id;

  private static final Logger log = LoggerFactory.getInstance();

  public ClassFileTransformerAdapter(ClassFileTransformer cft) {
    transformer = cft;
    id = "<null>";
  }

  public ClassFileTransformerAdapter(ClassFileTransformer cft, String id) {
    transformer = cft;
    this.id = id;
  }

  @Override
  public byte[] process(Object originalClassBytes, ClassLoader loader, String className, byte[] classfileBuffer) {
    // Classes from the bootstrap loader, and any class processed before
    // JavaRebelBootstrap.initialized is set, are returned untouched.
    if (loader != null && JavaRebelBootstrap.initialized) {
      try {
        // Class being redefined and protection domain are passed as null, so the wrapped
        // transformer treats each call as a first load.
        byte[] bytes = transformer.transform(loader, className, null, null, classfileBuffer);
        // A null return means no change, and the incoming buffer is kept.
        if (bytes != null) {
          classfileBuffer = bytes;
          if (log.isTraceEnabled()) {
            log.trace("ClassBytecodeProcessorTransformerAdapter[id=" + id + "] : successfully patched class " + className);
          }
        }
      } catch (IllegalClassFormatException e) {
        throw new RuntimeException(e);
      }
    }
    return classfileBuffer;
  }

  @Override
  public int priority() {
    return -1;
  }

  /**
   * Factory called by name from the source injected by the addTransformer call editors.
   */
  public static ClassBytecodeProcessor make(ClassFileTransformer cft, String id) {
    return new ClassFileTransformerAdapter(cft, id);
  }
}
