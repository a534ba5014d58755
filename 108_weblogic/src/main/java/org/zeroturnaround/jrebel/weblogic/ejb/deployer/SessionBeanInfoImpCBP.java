package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The session bean info looks up methods of the bean class (create, lifecycle and timeout
 * methods). Before such a lookup the bean class is reloaded, so methods added to it are found.
 */
public class SessionBeanInfoImpCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      String type = m.getReturnType().getName();
      if (!Modifier.isStatic(m.getModifiers()) && !m.isEmpty()
          && ("java.lang.reflect.Method".equals(type) || "java.lang.reflect.Method[]".equals(type))) {
        m.insertBefore("if (getBeanClass() != null) org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload(getBeanClass());");
      }
    }
  }
}
