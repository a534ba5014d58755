/*
 * Adds the JrResource interface to the processed class and nothing else; no methods are generated,
 * so the class must already provide whatever JrResource requires.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.spring.JrResource;

public class ResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrResource.class.getName()));
  }

}
