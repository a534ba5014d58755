/*
 * Makes two changes to the target class with Javassist. First, each call to
 * DeployedObject.getContextRoot inside its declared methods consults
 * ApplicationMgrIntegration.contextRootsForDirs before the real call. Second,
 * start(DeployedObjectEvent) runs while holding the lock on deployedObjectHandlers, delegating to
 * a renamed copy of its original body.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationMgrImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      methods[i].instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if (!m.getMethodName().equals("getContextRoot")
              || !m.getClassName().equals("com.ibm.ws.runtime.deploy.DeployedObject")) return;
            // The map key is the deployed object's toString(). A hit yields the mapped string
            // without calling getContextRoot, while a miss proceeds with the original call and
            // arguments.
            m.replace("{" +
              "  if (ApplicationMgrIntegration.contextRootsForDirs.containsKey($0.toString()))" +
              "    $_ = (String)ApplicationMgrIntegration.contextRootsForDirs.get($0.toString());" +
              "  else" +
              "    $_ = $proceed($$);" +
              "}");
          }
        });
    }

    CtMethod startMethod = ctClass.getDeclaredMethod("start",
      new CtClass[] {
        pool.get("com.ibm.ws.runtime.deploy.DeployedObjectEvent")
      });
    // Copying after the instrumentation loop means __start already contains the rewritten
    // getContextRoot calls. Because it is added afterwards, it is not instrumented twice.
    CtMethod h = CtNewMethod.copy(startMethod, "__" + startMethod.getName(), ctClass, null);
    ctClass.addMethod(h);
    startMethod.setBody(
      "{" +
      "  synchronized (deployedObjectHandlers) {" +
      "    return " + h.getName() + "($$);" +
      "  }" +
      "}");
  }
}
