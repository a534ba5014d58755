package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Implements JrDiscoveryStrategy: the archives that discovery finds get the strategy, so that each can
 * repeat the discovery to rescan itself. Resource look-ups run inside the resource monitor.
 */
public class AbstractDiscoveryStrategyCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.environment.deployment.JrDiscoveryStrategy"));
    ctClass.addMethod(CtNewMethod.make("public java.util.Set jrPerformDiscovery() { return performDiscovery(); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public org.jboss.weld.resources.spi.ResourceLoader jrGetResourceLoader() { return this.resourceLoader; }", ctClass));
    CtMethod performDiscoveryMethod = JavassistUtil.getFirstExistingMethod(ctClass, "performDiscovery");
    if (performDiscoveryMethod != null) {
      performDiscoveryMethod.insertAfter("if (!org.jboss.weld.WeldBeanDeploymentArchiveUtil.isRescanActive()) {"
          + "  for (java.util.Iterator i = $_.iterator(); i.hasNext(); ) {"
          + "    Object archive = i.next();"
          + "    if (archive instanceof org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive) {"
          + "      ((org.jboss.weld.environment.deployment.JrWeldBeanDeploymentArchive) archive).setDiscoveryStrategy(this, null);"
          + "    }"
          + "  }"
          + "}");
    }
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getResource") || m.getMethodName().equals("getResources")) {
          m.replace("{"
              + "  org.zeroturnaround.javarebel.MiscIntegrationFactory.getInstance().enterResourceMonitor();"
              + "  try {"
              + "    $_ = $proceed($$);"
              + "  } finally {"
              + "    org.zeroturnaround.javarebel.MiscIntegrationFactory.getInstance().exitResourceMonitor();"
              + "  }"
              + "}");
        }
      }
    };
    ctClass.instrument(editor);
  }
}
