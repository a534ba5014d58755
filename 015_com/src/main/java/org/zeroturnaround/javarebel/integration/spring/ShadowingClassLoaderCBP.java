/*
 * Appends two excludePackage calls to each constructor returned by getConstructors, but only for
 * classes that offer excludePackage(String).
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes every constructed shadowing class loader exclude the com.talnolio
 * and org.zeroturnaround packages.
 */
public class ShadowingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // getMethod also finds an inherited excludePackage, so subclasses that only inherit it still
    // qualify; the descriptor requires a single String parameter and a void return.
    try {
      // only class loaders that offer excludePackage(String)
      ctClass.getMethod("excludePackage", "(Ljava/lang/String;)V");
    } catch (NotFoundException e) {
      return;
    }

    CtConstructor[] ctors = ctClass.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor ctor = ctors[i];

      // The calls run after the constructor body, on normal return.
      ctor.insertAfter("{"
          + "  excludePackage(\"com.talnolio.\");"
          + "  excludePackage(\"org.zeroturnaround.\");"
          + "}");
    }
  }
}
