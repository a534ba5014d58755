package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrRIBean: jrCleanupFromBeanStore() destroys the bean's instance in its (active) context, so
 * that the next look-up creates it from the reloaded class.
 */
public class RIBeanCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.weld.JrRIBean"));
    ctClass.addMethod(CtNewMethod.make("public void jrCleanupFromBeanStore() {"
        + "  try {"
        + "    javax.enterprise.context.spi.Context context = this.beanManager.getContext(getScope());"
        + "    if (context instanceof javax.enterprise.context.spi.AlterableContext) {"
        + "      ((javax.enterprise.context.spi.AlterableContext) context).destroy(this);"
        + "    }"
        + "  } catch (javax.enterprise.context.ContextNotActiveException e) {"
        + "  }"
        + "}", ctClass));
  }
}
