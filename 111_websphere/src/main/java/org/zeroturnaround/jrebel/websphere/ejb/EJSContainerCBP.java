/*
 * Appends a step to the EJB container's preInvokeActivate, and skips it when the orchestrator
 * probe fails. After the method returns normally, the BeanO is taken from its third argument, and
 * jrReinject is called only when that BeanO implements JrBeanO. Other beans are left alone.
 */
package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

public class EJSContainerCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\");", ctClass));

    CtMethod preInvoke = ctClass.getDeclaredMethod("preInvokeActivate");
    // $3 is the third parameter of preInvokeActivate. The code is added with insertAfter, so it
    // does not run when the method throws.
    preInvoke.insertAfter(
      "com.ibm.ejs.container.BeanO beanO = $3.getBeanO();" +
      "if (beanO instanceof org.zeroturnaround.jrebel.websphere.ejb.JrBeanO) {" +
      "  ((org.zeroturnaround.jrebel.websphere.ejb.JrBeanO) beanO).jrReinject();" +
      "}"
    );
  }

}
