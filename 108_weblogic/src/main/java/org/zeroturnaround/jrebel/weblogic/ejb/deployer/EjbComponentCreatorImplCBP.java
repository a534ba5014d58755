package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Makes the EJB component creator a JrEjbComponentCreator: a reloaded class loses the injection
 * metadata that the creator and its broker cached for it, so the next bean instance is injected
 * after its current annotations.
 */
public class EjbComponentCreatorImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrEjbComponentCreator.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize(Class klass) {" +
        "  " + WeblogicUtil.class.getName() + ".evictFromMaps($0, klass);" +
        "}", ctClass));
  }
}
