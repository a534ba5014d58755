package org.zeroturnaround.javarebel.integration.objectdb;

import java.io.UnsupportedEncodingException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patches ObjectDB class loaders so that JRebel's own classes are always
 * loaded through the super class loader.
 */
public class ObjectDBDelegationCBP implements ClassBytecodeProcessor {

  private final JavassistClassBytecodeProcessor processor = new ObjectDBDelegationCBP$Processor(this);

  /*
   * (non-Javadoc)
   * 
   * @see
   * org.zeroturnaround.javarebel.ClassBytecodeProcessor#process(java.lang.ClassLoader , java.lang.String, byte[])
   */
  public byte[] process(ClassLoader loader, String className, byte[] original) {

    // className uses slash separators; only classes under com/objectdb/o/ are candidates.
    if (!className.startsWith("com/objectdb/o/")) {
      return original;
    }

    try {
      // ISO-8859-1 maps each byte to one char, so a plain indexOf finds the name in the raw bytes
      // before any parsing.
      String cls = new String(original, "ISO-8859-1");
      // don't process classes that do not mention loadClass
      if (cls.indexOf("loadClass") == -1) {
        return original;
      }
      return processor.process(loader, className, original);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }

  }
}
