package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Tells the bean manager (JrBeanManagerImpl) which decorators each bean got, so that a beans.xml change
 * of decorators finds the beans it affects.
 */
public class BeanInjectionTargetCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("resolveDecorators")) {
          m.replace("{ $_ = $proceed($$); " + "if (beanManager instanceof org.jboss.weld.bootstrap.JrBeanManagerImpl && getBean() != null) {"
              + "  ((org.jboss.weld.bootstrap.JrBeanManagerImpl) beanManager).registerDecorators(getBean(), $_);"
              + "}" + " }");
        }
      }
    };
    ctClass.instrument(editor);
  }
}
