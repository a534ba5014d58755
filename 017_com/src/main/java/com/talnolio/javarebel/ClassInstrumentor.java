/*
 * Rewrites a loaded class so its logger lookups yield null and its fine, warning and info calls go
 * to LoggerFactory's logger instead. It also arranges the same rewrite for nested classes that the
 * class creates. process runs one shared LoggerCallEditor over every declared constructor and
 * method. It runs a NewExpressionEditor over each method, and that editor registers a fresh
 * ClassInstrumentor for each nested class it finds being created.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patcher that adds instructions to logger-declaring methods/constructor so that instead of real Java Logger, JRebel logging should be used.
 */
public class ClassInstrumentor extends JavassistClassBytecodeProcessor {

  public ClassInstrumentor() {}

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    LoggerCallEditor loggerCallEditor = new LoggerCallEditor(this);
    CtConstructor[] constructors = cc.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].instrument(loggerCallEditor);
    }

    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      methods[i].instrument(loggerCallEditor);
      methods[i].instrument(new NewExpressionEditor(this, cc));
    }
  }

}
