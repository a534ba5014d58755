/*
 * Makes the class it processes call ClassLoaderInitializer.init() at the start of its static
 * initializer, which makeClassInitializer creates empty when the class has none.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassInitProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  public ClassInitProcessor() {}

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtConstructor ctor = ct.makeClassInitializer();
    // insertBefore puts the call ahead of any existing static setup, so init runs before the
    // class's own static code.
    ctor.insertBefore("{ " + ClassLoaderInitializer.class.getName() + ".init(); }");
  }
}
