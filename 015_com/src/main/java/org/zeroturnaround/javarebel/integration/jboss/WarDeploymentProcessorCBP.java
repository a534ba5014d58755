/*
 * Patches the JBoss WAR deployment processor so that every DeploymentUnit.getName() call inside
 * one chosen method prefixes the parent's name and a dot whenever the unit has a parent. process
 * picks pathNameOfDeployment when the class declares it, otherwise processDeployment, and edits
 * only that method.
 */
package org.zeroturnaround.javarebel.integration.jboss;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WarDeploymentProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  private static final String OLD_METHOD = "processDeployment";
  private static final String NEW_METHOD = "pathNameOfDeployment";

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    String targetMethod = OLD_METHOD;
    try {
      // This call is only a probe; NotFoundException keeps the older method name.
      ctClass.getDeclaredMethod(NEW_METHOD);
      targetMethod = NEW_METHOD;
    } catch (NotFoundException e) { }
    process(ctClass, targetMethod);
  }

  private void process(final CtClass ctClass, String targetMethod) throws NotFoundException, CannotCompileException {
    ctClass.getDeclaredMethod(targetMethod).instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Example: a unit named web.war under a parent named app.ear reads as app.ear.web.war, and
        // a unit without a parent keeps its own name. A NotFoundException while resolving the
        // callee leaves that call unchanged.
        try {
          if ("getName".equals(m.getMethodName()) && "org.jboss.as.server.deployment.DeploymentUnit".equals(m.getMethod().getDeclaringClass().getName()))
            m.replace("{" +
                "  String s = $proceed($$);" +
                "  if ($0.getParent() != null)" +
                "    s = $0.getParent().getName() + \".\" + s; " +
                "  $_ = s;" +
                "}"
            );
        } catch (NotFoundException e) {
        }
      }
    });
  }
}
