/*
 * Scans makeCachingClassCopierFactory for object creations whose class name starts with the
 * processed class's name. For each match, it registers a ClearCacheCBP processor under that class
 * name. That processor then patches the created class's constructors so that they hand their cache
 * map to GlassfishCorbaUtil. The edit method replaces nothing, so the scanned method's bytecode
 * keeps its behaviour.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DefaultClassCopierFactoriesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, final CtClass cc) throws Exception {
        CtMethod m = cc.getDeclaredMethod("makeCachingClassCopierFactory");
    m.instrument(new ExprEditor() {
          public void edit(NewExpr e) throws CannotCompileException {
                String className = e.getClassName();
                // Prefix matching picks up nested classes: for a processed class named
                // a.Factories, a new a.Factories$1 matches, while a.Other does not.
                if (className.startsWith(cc.getName())) {
                    IntegrationFactory.getInstance().addIntegrationProcessor(e.getClassName(), new ClearCacheCBP());
                  }
              }
          });
    }

    /**
     * NEVER is returned so this processor's result is not cached, since its useful work is the
     * registration done while process runs.
     */
    @Override
    protected CachingPolicy getCachingPolicy(ClassPool arg0, ClassLoader arg1) {
        return CachingPolicy.NEVER;
    }

    static class ClearCacheCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
            // Only constructors that call super are patched, so a constructor that delegates
            // through this(...) does not register the same cache a second time.
            for (CtConstructor constr : cc.getDeclaredConstructors())
                if (constr.callsSuper()) {
                    constr.insertAfter(GlassfishCorbaUtil.class.getName() + ".clearCopierFactory(cache);");
                }
        }
    }
}
