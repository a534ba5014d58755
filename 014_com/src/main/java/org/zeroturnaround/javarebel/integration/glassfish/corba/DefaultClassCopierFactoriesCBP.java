/*
 * Scans makeCachingClassCopierFactory for object creations of classes nested under the processed
 * class and registers a second processor for each one. That processor later patches their
 * constructors, so every new factory object registers a listener that clears its cache map on
 * reload.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DefaultClassCopierFactoriesCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("makeCachingClassCopierFactory").instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        // The name-prefix match lets nested and anonymous classes such as Outer$1 qualify, and the
        // creation expression itself is left unchanged.
        if (newExpr.getClassName().startsWith(ctClass.getName())) {
          IntegrationFactory.getInstance().addIntegrationProcessor(newExpr.getClassName(), new ClearCacheCBP());
        }
      }
    });
  }

  private static class ClearCacheCBP extends JavassistClassBytecodeProcessor {

    private ClearCacheCBP() {
    }

    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
        CtConstructor constructor = constructors[i];
        // Constructors that delegate to this(...) are skipped, so each object registers one
        // listener, through the constructor that invokes super.
        if (constructor.callsSuper()) {
          constructor.insertAfter(GlassfishCorbaUtil.class.getName() + ".clearCopierFactory(cache);");
        }
      }
    }

  }

}
