package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Tells the bean manager (JrBeanManagerImpl) each interception model it registers, so that a change of
 * interceptors finds the beans it affects.
 */
public class InterceptionModelInitializerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("put")) {
          m.replace("{ $_ = $proceed($$); " + "if (manager instanceof org.jboss.weld.bootstrap.JrBeanManagerImpl && $2 instanceof org.jboss.weld.interceptor.spi.model.InterceptionModel) {"
              + "  ((org.jboss.weld.bootstrap.JrBeanManagerImpl) manager).registerInterceptorModel($1, (org.jboss.weld.interceptor.spi.model.InterceptionModel) $2);"
              + "}" + " }");
        }
      }
    };
    CtMethod target = JavassistUtil.getDeclaredMethod(ctClass, "init");
    if (target != null) {
      target.instrument(editor);
    }
  }
}
