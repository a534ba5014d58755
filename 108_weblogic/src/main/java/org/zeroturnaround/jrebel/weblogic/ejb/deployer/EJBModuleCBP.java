package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.weblogic.WeblogicUtil;

/**
 * Makes the EJB module a JrEJBModule: reinitializing it reads the annotations of its EJB descriptor
 * again (EjbDescriptorReaderImplCBP), so beans and references added in code reach the descriptor
 * before the deployer looks for new beans. A failure is logged.
 */
public class EJBModuleCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrEJBModule.class.getName()));
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinitialize() {" +
        "  try {" +
        "    " + WeblogicUtil.class.getName() + ".rescanDescriptor($0);" +
        "  } catch (Throwable t) {" +
        "    org.zeroturnaround.javarebel.LoggerFactory.getInstance().productPrefix(\"Weblogic-EJB\").errorEcho(t);" +
        "  }" +
        "}", ctClass));
  }
}
