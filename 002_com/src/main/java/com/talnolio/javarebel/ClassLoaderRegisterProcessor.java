/*
 * Inserts a call at the start of loadClass that registers the loader and its searchPolicy field
 * with ClassResourceRegistry before any lookup.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassLoaderRegisterProcessor extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The call runs on every loadClass, and the registry reuses the resource source stored for the
    // loader.
    CBPs.process(cp, ctClass)
        .insertBefore("loadClass", ClassResourceRegistry.class.getName() + "#register($0, searchPolicy);");
  }
}
