/*
 * Appends excludePackage calls for five package prefixes to the end of the processed class
 * loader's constructor that takes a single ClassLoader.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OverridingClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // getDeclaredConstructor throws NotFoundException when that constructor is missing, and
    // process passes it on; other constructors are left unchanged.
    CtConstructor constructor = ctClass.getDeclaredConstructor(cp.get(new String[] { ClassLoader.class.getName()}));
    constructor.insertAfter("excludePackage(\"com.talnolio.javarebel\");" +
            "excludePackage(\"org.zeroturnaround.javarebel\");" +
            "excludePackage(\"org.zeroturnaround.jrebel\");" +
            "excludePackage(\"com.talnolio.jrebelbase\");" +
            "excludePackage(\"com.talnolio.reload\");");
  }
}
