/*
 * When Spring's ApplicationContextAware is absent from the class pool, edits setScope so that any
 * construction of CXF's SpringBeanFactory yields null instead of an instance.
 */
package org.zeroturnaround.javarebel.cxf;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class AnnotationsFactoryBeanListenerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, final ClassLoader loader, CtClass ct) throws Exception {
    // skip when Spring is on the classpath
    if (cp.getOrNull("org.springframework.context.ApplicationContextAware") != null) {
      return;
    }

    ct.getDeclaredMethod("setScope").instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr nw) throws CannotCompileException {
        if ("org.apache.cxf.service.invoker.SpringBeanFactory".equals(nw.getClassName())) {
          // $_ is the result of the new expression, so the constructor is never called here and
          // the code in setScope sees null.
          nw.replace("$_ = null;");
        }
      }

    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader loader) {
    // The cached output is keyed on whether that Spring class is present, matching the check in
    // process.
    return CachingPolicy.keyOnClasses(cp, "org.springframework.context.ApplicationContextAware");
  }
}
