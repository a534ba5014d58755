/*
 * Rewrites a Guice constructor-binding class at load time so its binding can be rebuilt after the
 * bound class changes. The process method adds a field that remembers the injector, a jrRefresh
 * method that refreshes the constructor injection point and then re-runs initialize with that
 * injector, and a jrReCreate method that always returns true. It also prepends code to initialize
 * that fills the field.
 */
package com.talnolio.javarebel.guice.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConstructorBindingImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // packages used to resolve names in the injected source
    classPool.importPackage("com.google.inject");
    classPool.importPackage("com.google.inject.internal");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Filled by the code prepended to initialize, which stores that method's first argument only
    // while the field is still null, so the first injector seen is kept. jrRefresh depends on
    // initialize having run once before it.
    ctClass.addField(CtField.make("private volatile InjectorImpl __jrInjector = null;", ctClass));
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Guice\");", ctClass));

    // Returns whatever the injection point's refresh returned. An ErrorsException from
    // re-initializing is logged with its message list, when one exists, and then rethrown.
    ctClass.addMethod(CtMethod.make("public boolean jrRefresh() {" +
        "  boolean flushOld = ((JrInjectionPoint)getConstructor()).jrRefresh();" +
        "  " +
        "  try {" +
        "      initialize(__jrInjector, new Errors());" +
        "    } catch (com.google.inject.internal.ErrorsException ex) {" +
        "      Errors errors = ex.getErrors();" +
        "      if (errors != null) {" +
        "        jrLogger.error(\"Error caught in classEvent:\", new Exception(String.valueOf(errors.getMessages()), ex));" +
        "      }" +
        "      throw ex;" +
        "    }" +
        "  return flushOld;" +
        "}", ctClass));

    ctClass.addMethod(CtMethod.make("public boolean jrReCreate() {"
        + "  return true;"
        + "}", ctClass));
    // INFO we need the injector here!
    ctClass.getDeclaredMethod("initialize").insertBefore("{" +
        "  if (__jrInjector == null) {" +
        "    __jrInjector = $1;" +
        "  }" +
        "}");

  }
}
