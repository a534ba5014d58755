package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.AfterBurnerCEL;
import org.zeroturnaround.jrebel.jackson2.afterburner.JrAfterBurnerGenerator;

/**
 * This CBP adds the following:
 *   
 * <pre>
 * 1. field {@code tracker of type AfterBurnerCEL }
 * 2. insert {@code tracker } to {@code ReloaderFactory.getInstance()}
 * 3. insert statement evaluating if re-create is needed.
 *
 * In class {@code DeserializerModifier}
 * <ul>
 * <li>Inject code to the implementation's constructor(s) to add new {@code tracker} instance to {@code ReloaderFactory}.</li>
 * <li>Passes the re-create flag to the {@link JrAfterBurnerGenerator} instances of {@code PropertyMutatorCollector} and {@code CreatorOptimizer} created in {@code updateBuilder()}</li>
 * </ul>
 * 
 * </pre>
 * 
 * This is needed for Jackson 2.5 or lower.
 */
public class DeserializerModifierCBP extends JavassistClassBytecodeProcessor {

  /**
   * On 2.6+ the generators do not get JrAfterBurnerGenerator from CreatorOptimizerCBP, so the cast
   * injected below must not be added.
   */
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      return;
    }

    // add import packages to ClassPool
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.jackson2.afterburner");

    // Each DeserializerModifier instance has its own tracker, and each constructor registers it.
    // Reload events therefore reach every modifier.
    ctClass.addField(CtField.make("private final " + AfterBurnerCEL.class.getName() + " tracker = new " + AfterBurnerCEL.class.getName() + "();", ctClass));

    // insert code to the implementation's constructor(s)
    CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(tracker);");

    CtMethod m = ctClass.getDeclaredMethod("updateBuilder");
    m.addLocalVariable("shouldRecreate", cp.get(boolean.class.getName()));
    // The flag is read once at method entry. shouldRecreateGeneratedClass removes the class, so
    // both generators created in this call must share this local rather than query again.
    m.insertBefore("shouldRecreate = tracker.shouldRecreateGeneratedClass($2.getBeanClass());");

    // pass the re-create flag to the created generators
    m.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("com.fasterxml.jackson.module.afterburner.deser.PropertyMutatorCollector".equals(e.getClassName()) ||
            "com.fasterxml.jackson.module.afterburner.deser.CreatorOptimizer".equals(e.getClassName())) {

          // The cast requires both generator classes to have been given JrAfterBurnerGenerator by
          // their own processors.
          e.replace("{"
              + "  $_ = $proceed($$);"
              + "  ((" + JrAfterBurnerGenerator.class.getName() + ") $_).setBaseClassChanged(shouldRecreate);"
              + "  " + "}");
        }
      }
    });
  }

}
