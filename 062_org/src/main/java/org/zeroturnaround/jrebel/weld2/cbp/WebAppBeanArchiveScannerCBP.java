package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Runs the web application bean archive scanner's resource look-ups inside the resource monitor.
 */
public class WebAppBeanArchiveScannerCBP extends JavassistClassBytecodeProcessor {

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
    ctClass.instrument(editor);
  }
}
