package org.zeroturnaround.jrebel.weld2.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrWeldBeanManager on WebLogic's bean manager: injects an object WebLogic created again
 * through a fresh injection target of its (reloaded) class, and hands itself to the reloader.
 */
public class WeldBeanManagerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtField manager = null;
    for (CtField f : ctClass.getDeclaredFields()) {
      if (manager == null && !Modifier.isStatic(f.getModifiers()) && f.getType().getName().endsWith("BeanManager")) {
        manager = f;
      }
    }
    if (manager != null) {
      ctClass.addInterface(cp.get("org.zeroturnaround.jrebel.weld2.weblogic.JrWeldBeanManager"));
      String bm = "((javax.enterprise.inject.spi.BeanManager) (Object) this." + manager.getName() + ")";
      ctClass.addMethod(CtNewMethod.make("public void jrReinject(Object instance, javax.enterprise.context.spi.CreationalContext ctx) {"
          + "  javax.enterprise.inject.spi.InjectionTarget target = " + bm + ".createInjectionTarget(" + bm + ".createAnnotatedType(instance.getClass()));"
          + "  target.inject(instance, ctx);"
          + "}", ctClass));
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        c.insertAfter("{ org.zeroturnaround.jrebel.weld2.Weld2Reloader jrReloader = org.zeroturnaround.jrebel.weld2.Weld2Reloader.getInstance(this." + manager.getName() + ");"
            + "  if (jrReloader != null) jrReloader.setJrWeldBeanManager(this); }");
      }
    }
  }
}
