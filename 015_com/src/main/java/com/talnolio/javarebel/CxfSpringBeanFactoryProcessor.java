package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <p>
 * If Spring's ApplicationContextAware isn't available in the class pool, the CXF
 * SpringBeanFactory created in setScope is replaced with null.
 * If it is available, the BeanFactory isn't nulled by edit below.
 * 
 */
public class CxfSpringBeanFactoryProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    CtClass iface = classPool.getOrNull("org.springframework.context.ApplicationContextAware");
    // When ApplicationContextAware resolves in the pool, this class is left untouched.
    if (iface != null) {
      return;
    }

    CtMethod m = cc.getDeclaredMethod("setScope");

    // Only constructions inside setScope are edited. SpringBeanFactoryNewEditor decides which
    // ones.
    m.instrument(new SpringBeanFactoryNewEditor(this));
  }
}
