/*
 * Instruments the processed class's premain method with AddTransformerCallEditor, so transformers
 * it registers are also fed to the integration.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class PremainProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws Exception {
    // Needed so the injected IntegrationFactory reference compiles without a package prefix.
    pool.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = clazz.getDeclaredMethod("premain");
    method.instrument(new AddTransformerCallEditor(this));
  }

}
