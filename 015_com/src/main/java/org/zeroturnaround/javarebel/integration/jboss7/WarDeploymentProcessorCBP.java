/*
 * Rewrites a WAR deployment processor so that names read from DeploymentUnit.getName inside one
 * method are prefixed with the parent unit's name. process picks the method to edit:
 * pathNameOfDeployment when the class declares it, processDeployment otherwise. The editor then
 * replaces each matching call in that method.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WarDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String OLD_METHOD = "processDeployment";
  private static final String NEW_METHOD = "pathNameOfDeployment";

  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws Exception {
    String methodName = OLD_METHOD;
    try {
      clazz.getDeclaredMethod(NEW_METHOD);
      methodName = NEW_METHOD;
    } catch (NotFoundException e) {}
    process(clazz, methodName);
  }

  private void process(CtClass clazz, String methodName) throws NotFoundException, CannotCompileException {
    CtMethod method = clazz.getDeclaredMethod(methodName);
    method.instrument(new ExprEditor() {
      public void edit(MethodCall call) throws CannotCompileException {
        try {
          if ("getName".equals(call.getMethodName()) && "org.jboss.as.server.deployment.DeploymentUnit".equals(call.getMethod().getDeclaringClass().getName())) {
            // For a unit "web.war" whose parent is "app.ear" the call yields "app.ear.web.war"; a
            // unit without a parent keeps its own name.
            call.replace(
                "{" +
                "  String s = $proceed($$);" +
                "  if ($0.getParent() != null)" +
                "    s = $0.getParent().getName() + \".\" + s; " +
                "  $_ = s;" +
                "}");
          }
        } catch (NotFoundException e) {}
      }
    });
  }
}
