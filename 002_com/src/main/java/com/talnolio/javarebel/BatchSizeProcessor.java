/*
 * Replaces the bodies of the processed class's batchSize and getNextBatchSize methods so that both
 * return StackStreamFactory.BATCH_SIZE and skip their original computation.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the batch size methods of the processed class return StackStreamFactory.BATCH_SIZE.
 */
public class BatchSizeProcessor
extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass clazz)
  throws Exception {
    String body = "{  return StackStreamFactory.BATCH_SIZE;}";
    // Both methods are looked up before any body is changed, so if either one is missing the
    // lookup throws and neither method is rewritten.
    CtMethod[] m = {clazz.getDeclaredMethod("batchSize"), clazz.getDeclaredMethod("getNextBatchSize")};
    for (CtMethod method : m) {
      method.setBody(body);
    }
  }
}
