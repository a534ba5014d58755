package org.zeroturnaround.jrebel.weblogic.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * A remote session bean call goes through the invoker with the generated wrapper first. The
 * wrapper's class is checked for a reload first: the bean info's reload-check listener then reloads
 * the business interface ahead of it, so a call to a method added to the interface finds it.
 */
public class SessionRemoteMethodInvokerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      if (m.getName().startsWith("invoke") && Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length > 0 && !m.getParameterTypes()[0].isPrimitive()) {
        m.insertBefore(WeblogicUtil.class.getName() + ".checkAndReloadClassOf($1);");
      }
    }
  }
}
