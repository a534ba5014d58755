/*
 * Instruments WebSphere's ContainerClassLoader so that resources the integration reports as
 * replaced are served first, both singly and as enumerations, and so that its class-byte lookup
 * goes through the instrumented resource search. findResource gets the replacement check before it
 * is copied to __findResource, so the copy carries the check too. The byte lookup method is
 * findClassBytes when declared and findBytes otherwise. Each findResource call inside it is then
 * redirected to that copy.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Instruments the WebSphere ContainerClassLoader so that replaced resources are found
 * and enumerated through a composite Enumeration.
 */
public class ContainerClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("com.ibm.wsspi.kernel.service.utils");

    // serving replaced resources from findResource
    CtMethod m = ctClass.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName()}));
    m.insertBefore("Integration integration = IntegrationFactory.getInstance();" +
        "if (integration.isResourceReplaced($0, $1))" +
        "  return integration.findResource($0, $1);");

    // copying the instrumented method so it can be called from the class bytes lookup
    CtMethod instrumentedMethod = CtNewMethod.copy(
        m,
        "__findResource",
        ctClass,
        null);
    ctClass.addMethod(instrumentedMethod);

    m = ctClass.getDeclaredMethod("findResources", pool.get(new String[] {String.class.getName()}));
    // For replaced names, returns the integration's enumeration wrapped in a CompositeEnumeration
    // instead of the loader's own result.
    m.insertBefore("Integration integration = IntegrationFactory.getInstance();" +
        "if (integration.isResourceReplaced($0, $1))" +
        "  return new CompositeEnumeration(integration.findResources($0, $1));");

    // routing the class bytes lookup through the copied findResource
    boolean hasFindClassBytes = JavassistUtil.hasDeclaredMethod(ctClass, "findClassBytes");

    String methodName = "findBytes";
    if (hasFindClassBytes) {
      methodName = "findClassBytes";
    }

    CtMethod m2 = ctClass.getDeclaredMethod(methodName);
    m2.instrument(new ExprEditor() {

      public void edit(MethodCall m) throws CannotCompileException {
        if ("findResource".equals(m.getMethodName())) {
          // The arguments and the result slot stay the same; only the call target changes to the
          // copy.
          m.replace("$_ = __findResource($$);");
        }
      }
    });
  }
}
