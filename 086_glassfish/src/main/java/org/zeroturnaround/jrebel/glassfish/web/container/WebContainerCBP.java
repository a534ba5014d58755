/*
 * Adds a static logger and a public jrReinject(WebModule, Object) method to the container class
 * through Javassist; the method reruns resource injection on an object that already exists. The
 * body that gets compiled depends on the target class. If the class declares an invocationMgr
 * field, injection runs inside a WebComponentInvocation that this manager pushes and pops.
 * Otherwise the method looks up the module's JndiNameEnvironment through Switch and injects with
 * it. The run method that WebModuleCBP adds calls jrReinject for each instance it has marked as
 * reloaded.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebContainerCBP extends JavassistClassBytecodeProcessor {

  /**
   * The package imports must be registered on the pool before the source strings below are
   * compiled, because those strings use short names such as Logger, WebModule,
   * WebComponentInvocation and Switch.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("com.sun.enterprise.web");
    cp.importPackage("org.zeroturnaround.javarebel");

    // Add logger field
    CtField loggerField = CtField
        .make(
            "private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebContainer\");",
            ctClass);

    ctClass.addField(loggerField);

    // getDeclaredField serves only as a probe here: its NotFoundException selects the Switch-based
    // body. postInvoke sits in finally so the invocation is popped even when injectInstance
    // throws.
    try {
      // Container has its own invocation manager
      ctClass.getDeclaredField("invocationMgr");
      CtMethod jrReinject = CtNewMethod
          .make(
              "public void jrReinject(WebModule module, Object obj) {"
                  + "jrLogger.info(\"Reinjecting: {}\", obj.getClass().getName());"
                  + "WebComponentInvocation inv = new WebComponentInvocation(module);"

                  + "try {" + "invocationMgr.preInvoke(inv);" + "injectionMgr.injectInstance(obj);"
                  + "} finally {" + "invocationMgr.postInvoke(inv);" + "}"
                  + "}", ctClass);
      ctClass.addMethod(jrReinject);
    } catch (NotFoundException e) {
      // Fall back to the Switch based managers
      cp.importPackage("com.sun.enterprise");
      cp.importPackage("com.sun.enterprise.deployment");
      // When Switch has no descriptor for the module, the method only logs and returns without
      // injecting anything.
      CtMethod jrReinject = CtNewMethod
          .make(
              "public void jrReinject(WebModule module, Object obj) {"
                  + "jrLogger.info(\"Reinjecting: {}\", obj.getClass().getName());"
                  + "JndiNameEnvironment desc = (JndiNameEnvironment)Switch.getSwitch().getDescriptorFor(module);"
                  + "if (desc != null) {"
                  + "ComponentInvocation inv = new ComponentInvocation(obj, module);"
                  + "try {"
                  + "Switch.getSwitch().getInvocationManager().preInvoke(inv);"
                  + "Switch.getSwitch().getInjectionManager().injectInstance(obj, desc);"
                  + "} finally {"
                  + "Switch.getSwitch().getInvocationManager().postInvoke(inv);"
                  + "}}}", ctClass);
      ctClass.addMethod(jrReinject);
    }
  }

}
