/*
 * Rewrites an agent bootstrap class so its static s_transformer field and all accesses to it
 * disappear. Its premain then only stores the Instrumentation once and registers an
 * AspectjBytecodeProcessor with JRebel.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AgentBootstrapProcessor2 extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtConstructor cinit = ctClass.getClassInitializer();
    // Accesses in the static initializer are erased before the field is removed, so no remaining
    // code refers to the deleted field.
    cinit.instrument(new FieldAccessRemover(this));

    ctClass.removeField(ctClass.getDeclaredField("s_transformer"));
    CtMethod premain = ctClass.getDeclaredMethod("premain");
    // The null check makes repeat premain calls return without registering a second processor; $2
    // is premain's second parameter.
    premain.setBody("{" +
                    "  if (s_instrumentation != null) return;" +
                    "  s_instrumentation = $2;" +
                    "  IntegrationFactory.getInstance().addIntegrationProcessor(new " +
                    AspectjBytecodeProcessor.class.getName() + "()" +
                    ", false);" +
                    "}");
  }
}
