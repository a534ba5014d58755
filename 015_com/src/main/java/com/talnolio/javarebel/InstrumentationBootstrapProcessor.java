/*
 * Rewrites a class with Javassist. The static initializer is instrumented with
 * TransformerFieldAccessEditor and the s_transformer field is removed. premain is then replaced by
 * a body that stores its second argument in s_instrumentation on the first call, returns early on
 * later calls, and registers an AspectJClassProcessor.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class InstrumentationBootstrapProcessor extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    // This lets the inserted premain source name IntegrationFactory without its package.
    pool.importPackage("org.zeroturnaround.javarebel");

    // Remove the writing of the s_transformer field
    ctClass.getClassInitializer().instrument(new TransformerFieldAccessEditor(this));
    ctClass.removeField(ctClass.getDeclaredField("s_transformer"));

    // Replace premain with a simple hook
    ctClass.getDeclaredMethod("premain").
        setBody("{  if (s_instrumentation != null) return;" +
            "  s_instrumentation = $2;" +
            "  IntegrationFactory.getInstance().addIntegrationProcessor(new " + AspectJClassProcessor.class.getName() + "(), false);" +
            "}");
  }
}
