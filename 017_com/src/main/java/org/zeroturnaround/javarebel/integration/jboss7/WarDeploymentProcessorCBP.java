/*
 * Picks pathNameOfDeployment when the class declares it, else processDeployment, and rewrites
 * every getName call on DeploymentUnit in that method. A unit with a parent then reports
 * "parent.child", e.g. parent "app.ear" and child "web.war" give "app.ear.web.war". Units without
 * a parent keep their own name.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WarDeploymentProcessorCBP extends JavassistClassBytecodeProcessor {

  private static final String OLD_METHOD  = "processDeployment";
  private static final String NEW_METHOD  = "pathNameOfDeployment";

  // prefer the newer method when the class declares it
  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    String methodName = OLD_METHOD;
    try {
      // Only the presence of a method with this name is checked; a NotFoundException leaves the
      // older name in place.
      cc.getDeclaredMethod(NEW_METHOD);
      methodName = NEW_METHOD;
    } catch (NotFoundException e) {
    }
    
    process(cc, methodName);
  }

  private void process(CtClass cc, String methodName) throws NotFoundException, CannotCompileException {
    cc.getDeclaredMethod(methodName).instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        try {
          // The declaring class is compared as well, so getName calls on other types stay
          // unchanged; a NotFoundException while resolving the called method is ignored and leaves
          // that call unchanged.
          if ("getName".equals(m.getMethodName()) && "org.jboss.as.server.deployment.DeploymentUnit".equals(m.getMethod().getDeclaringClass().getName())) {
            m.replace(
                "{" +
                "  String s = $proceed($$);" +
                "  if ($0.getParent() != null)" +
                "    s = $0.getParent().getName() + \".\" + s;" +
                "   $_ = s;" +
                "}");
          }
        } catch (NotFoundException e) {
        }
      }
    });
  }
}
