/*
 * Rewrites setScope so that it no longer constructs SpringBeanFactory, but only when
 * ApplicationContextAware cannot be found in the class pool.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SpringBeanScopeProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // leave the class untouched when Spring's ApplicationContextAware is available
    CtClass applicationContextAware = cp.getOrNull("org.springframework.context.ApplicationContextAware");

    // getOrNull gives null rather than throwing when the class is absent, and only that case
    // reaches the rewrite.
    if (applicationContextAware != null) {
      return;
    }

    // Every new expression in setScope is handed to SpringBeanFactoryExprEditor.
    CtMethod ctSetScope = ctClass.getDeclaredMethod("setScope");
    ctSetScope.instrument(new SpringBeanFactoryExprEditor(this));
  }
}
