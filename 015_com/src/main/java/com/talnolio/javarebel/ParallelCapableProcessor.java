/*
 * Appends a step to the static initializer that registers the class as a parallel-capable loader.
 * This happens only when its direct superclass declares a PARALLEL_CAPABLE field.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ParallelCapableProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    if (!JavassistUtil.hasDeclaredField(cc.getSuperclass(), "PARALLEL_CAPABLE")) {
      return;
    }

    cp.importPackage("java.lang.reflect");
    // registerAsParallelCapable is a protected static ClassLoader method, reached by reflection
    // with setAccessible. Any Throwable, such as on a runtime without that method, is ignored.
    String src = "try {" + "   Method parallelCapableMethod = ClassLoader.class.getDeclaredMethod(\"registerAsParallelCapable\", null);"
        + "   parallelCapableMethod.setAccessible(true);" + "   parallelCapableMethod.invoke(null, new Object[0]);"
        + "}catch (Throwable t) {}";
    cc.makeClassInitializer().insertAfter(src);
  }

}
