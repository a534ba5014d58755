/*
 * Wraps transformClass of a persistence-unit info class so it runs with ivClassLoader as the
 * thread context class loader. The original body is kept under a "__"-prefixed copy, and the new
 * body switches loaders, calls the copy and restores the old loader. The class is left unchanged
 * when the accessor field or its pushContextClassLoaderForUnprivileged method is missing.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WlpJPAPUnitInfoCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    try {
      // Both checks must pass before editing, because the new body calls push and pop on
      // svThreadContextAccessor; a missing field or push method is logged and the class is
      // skipped.
      CtField f = ctClass.getDeclaredField("svThreadContextAccessor");
      if (!JavassistUtil.hasDeclaredMethod(f.getType(), "pushContextClassLoaderForUnprivileged")) {
        LoggerFactory.getLogger("WebSphere").info("Skip JPAPUnitInfo no {}.pushContextClassLoaderForUnprivileged", f.getType().getName());
        return;
      }
    } catch (NotFoundException e) {
      LoggerFactory.getLogger("WebSphere").info("Skip JPAPUnitInfo no this.svThreadContextAccessor");
      return;
    }

    CtMethod m = ctClass.getDeclaredMethod("transformClass");

    // The copy keeps the original logic reachable as "__transformClass" before setBody replaces
    // the original method.
    ctClass.addMethod(CtNewMethod.copy(m, "__" + m.getName(), ctClass, null));

    // $$ forwards all original arguments to the copy. The finally block pops the pushed loader
    // even when transformClass throws.
    m.setBody("" +
        "{" +
        "  Object oldClassLoader = svThreadContextAccessor.pushContextClassLoaderForUnprivileged(this.ivClassLoader);" +
        "  try {" +
        "    return __" + m.getName() + "($$);" +
        "  } finally {" +
        "    svThreadContextAccessor.popContextClassLoaderForUnprivileged(oldClassLoader);" +
        "  }" +
        "}");
  }
}
