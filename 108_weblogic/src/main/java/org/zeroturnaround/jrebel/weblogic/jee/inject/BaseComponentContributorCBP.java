package org.zeroturnaround.jrebel.weblogic.jee.inject;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Gives the component contributors the jrReinitialize(Class) that the patched web application
 * context calls for each changed class: the injection metadata that the contributor and its
 * broker cached for the class is dropped, so it is built again from the class's current
 * annotations.
 */
public class BaseComponentContributorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize(Class klass) {" +
        "  " + WeblogicUtil.class.getName() + ".evictFromMaps($0, klass);" +
        "}", ctClass));
  }
}
