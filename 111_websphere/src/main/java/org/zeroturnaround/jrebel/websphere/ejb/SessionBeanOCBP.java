package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.websphere.WebsphereUtil;

/**
 * Makes the session bean object a JrBeanO. When the orchestrator's jrReProcessMethodMetadata has
 * given the bean metadata new injection targets (a reloaded bean class), the bean instance is
 * injected again through them, so fields added with @EJB or @Resource get their values.
 */
public class SessionBeanOCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("WebSphere-EJB");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (WebsphereUtil.hasNoEJBOrchestrator(cl)) {
      log.log("EJB orchestrator not present, looks like there is no EJB integration for this version of WAS.");
      return;
    }
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("com.ibm.wsspi.injectionengine");

    ctClass.addInterface(cp.get(JrBeanO.class.getName()));
    // The targets the instance was last injected with; the first activation only records them,
    // since the container has just injected the instance.
    ctClass.addField(CtField.make("private Object jrInjectionTargets;", ctClass));
    // A failed injection is logged and the activation goes on.
    ctClass.addMethod(CtNewMethod.make(
        "public void jrReinject() {" +
        "  InjectionTarget[] targets = home.beanMetaData.ivBeanInjectionTargets;" +
        "  if (targets == jrInjectionTargets) return;" +
        "  boolean first = jrInjectionTargets == null;" +
        "  jrInjectionTargets = targets;" +
        "  if (first || targets == null || ivEjbInstance == null) return;" +
        "  try {" +
        "    LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\").log(\"Reinjecting \" + ivEjbInstance.getClass().getName());" +
        "    for (int i = 0; i < targets.length; i++) {" +
        "      targets[i].inject(ivEjbInstance, null);" +
        "    }" +
        "  } catch (Throwable t) {" +
        "    LoggerFactory.getInstance().productPrefix(\"WebSphere-EJB\").errorEcho(t);" +
        "  }" +
        "}", ctClass));
  }
}
