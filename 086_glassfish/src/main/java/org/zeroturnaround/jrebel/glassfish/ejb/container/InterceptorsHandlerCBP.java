/*
 * Instruments processAnnotation so that each prependInterceptorBinding call is preceded by a sweep
 * over the target's current bindings. The sweep runs on every call, so processing an equal binding
 * again replaces the earlier one instead of stacking it.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * GlassFish fix for EJB interceptor annotations: removes matching old interceptor
 * bindings before a new one is prepended.
 */
public class InterceptorsHandlerCBP extends JavassistClassBytecodeProcessor {

  private static final String JR_LOG =
    "LoggerFactory.getLogger(\"Glassfish\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected snippet name List, Iterator, Logger and
    // InterceptorBindingDescriptor without package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment.InterceptorBindingDescriptor");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = ctClass.getDeclaredMethod("processAnnotation");
    m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("prependInterceptorBinding")) {
            // $0 is the object prependInterceptorBinding is called on and $1 is the new binding.
            // An old binding is removed only when its business method and EJB name both equal the
            // new binding's, with null matching only null. Example: a new binding with EJB name A
            // and no method removes an old one with A and no method, but keeps one with A and
            // method m, or one with EJB name B. The list is written back with
            // setInterceptorBindings before the original call proceeds.
            m.replace(
                "Logger jrLog = LoggerFactory.getLogger(\"GlassFish\");" +
                "List bindings = $0.getInterceptorBindings();" +
                "for (Iterator iter = bindings.iterator(); iter.hasNext();) {" +
                "  com.sun.enterprise.deployment.InterceptorBindingDescriptor bindingDescriptor =" +
                "       (InterceptorBindingDescriptor) iter.next();" +
                "  if (bindingDescriptor.getBusinessMethod() != null) {" +
                "    if (!bindingDescriptor.getBusinessMethod().equals($1.getBusinessMethod())) {" +
                "    continue;" +
                "    }" +
                "  } else if ($1.getBusinessMethod() != null) {" +
                "    continue;" +
                "  }" +
                "" +
                "  if (bindingDescriptor.getEjbName()!= null) {" +
                "    if (!bindingDescriptor.getEjbName().equals($1.getEjbName())) {" +
                "      continue;" +
                "    }" +
                "  } else if ($1.getEjbName() != null) {" +
                "    continue;" +
                "  }" +
                "" +
                "  jrLog.trace(" +
                    "\"Removing old interceptor binding because it will be substituted by a new one\");" +
                "  iter.remove();" +
                "}" +
                "$0.setInterceptorBindings(bindings);" +
                "$_ = $proceed($$);");
          }
      }
    });

  }
}
