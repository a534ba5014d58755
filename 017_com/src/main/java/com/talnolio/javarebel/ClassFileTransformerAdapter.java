/*
 * Adapts a java.lang.instrument ClassFileTransformer to the ClassBytecodeProcessor interface,
 * feeding it class bytes and returning either its output or the input unchanged.
 */
package com.talnolio.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class ClassFileTransformerAdapter implements ClassBytecodeProcessor {

  private ClassFileTransformer transformer;

  /**
   * Used only in trace messages to tell adapters apart; the one-argument constructor sets it to
   * "<null>".
   */
  private String adapterId;

  private static final Logger logger = LoggerFactory.getInstance();

  public ClassFileTransformerAdapter(ClassFileTransformer transformer) {
    this.transformer = transformer;
    this.adapterId = "<null>";
  }

  public ClassFileTransformerAdapter(ClassFileTransformer transformer, String id) {
    this.transformer = transformer;
    this.adapterId = id;
  }

  public byte[] process(ClassLoader loader, String className, byte classfileBuffer[]) {
    try {
      // Only classes from a non-null class loader are transformed, and only while the setting allows it.
      if (loader != null && Settings.transformEnabled) {
        // The class being redefined and the protection domain are passed as null.
        byte[] result = transformer.transform(loader, className, null, null, classfileBuffer);
        // A null result means the transformer left the class alone, so the input bytes are
        // returned.
        if (result != null) {
          classfileBuffer = result;
          if (logger.isTraceEnabled()) logger.trace("ClassBytecodeProcessorTransformerAdapter[id=" + adapterId + "] : successfully patched class " + className);
        }
      }

      return classfileBuffer;
    }
    catch (IllegalClassFormatException e) {
      // Rethrown unchecked because process declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }
  
  
  /**
   * Called by the code that AddTransformerCallEditor injects into premain.
   */
  public static ClassBytecodeProcessor make(ClassFileTransformer t, String id) {
    return new ClassFileTransformerAdapter(t, id);
  }
}
