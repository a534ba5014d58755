/*
 * Looks up the class's updateRetransform method and, when it exists, runs RetransformEditor over
 * it so its retransformClasses calls are bracketed.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class UpdateRetransformProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public UpdateRetransformProcessor() {
  }
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ct) throws Exception {
    CtMethod method = JavassistUtil.getDeclaredMethod(ct, "updateRetransform");
    // The name-only lookup returns null for a missing method, so processing ends quietly instead
    // of throwing.
    if(method == null)return;
    method.instrument(new RetransformEditor(this));
  }
}
