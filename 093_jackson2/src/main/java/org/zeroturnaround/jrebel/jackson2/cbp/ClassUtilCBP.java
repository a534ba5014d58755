package org.zeroturnaround.jrebel.jackson2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Bytecode processor that stops _getMetadata from storing its results through putIfAbsent.
 */
public class ClassUtilCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Classes without an sCached field pass through unchanged, so the edit applies only where that
    // field exists.
    CBPs.process(pool, ctClass)
        .skipIfNoField("sCached")

        // Replace the putIfAbsent call with a null result so metadata is never stored in the cache
        .instrument("_getMetadata",
            new JavassistUtil.MethodCallReplaceEditor("putIfAbsent",
                "$_ = null;"));
  }
}
