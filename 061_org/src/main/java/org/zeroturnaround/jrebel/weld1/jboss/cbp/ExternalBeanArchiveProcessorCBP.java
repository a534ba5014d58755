package org.zeroturnaround.jrebel.weld1.jboss.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Runs the external bean archive look-ups of deploy() inside the resource monitor.
 */
public class ExternalBeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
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
    for (String name : new String[] { "deploy" }) {
      CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, name);
      if (m != null) {
        m.instrument(editor);
      }
    }
  }
}
