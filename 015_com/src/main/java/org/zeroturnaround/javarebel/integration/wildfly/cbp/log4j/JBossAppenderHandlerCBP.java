/*
 * Rewrites the processed class's doPublish so that, on WildFly only, each call locks on System.out
 * when that stream's superclass is the JBoss stdio delegating print stream, and runs unlocked
 * otherwise. The original body is kept as a copied method and the new body delegates to it.
 * getCachingPolicy runs the same WildFly check that process runs.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp.log4j;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class JBossAppenderHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool classPool, ClassLoader classLoader, final CtClass ctClass)
      throws Exception {
    // Outside WildFly the class is left unchanged.
    if (!Util.isWildFly(classPool, classLoader)) {
      return;
    }
    Util.log.debug("JBossAppenderHandlerCBP Patching 'doPublish($$)'");

    // The generated body names PrintStream without its package, so this import lets Javassist
    // resolve it.
    classPool.importPackage("java.io.PrintStream");
    CtMethod ctPublishMethod = ctClass.getDeclaredMethod("doPublish");
    // Copy the original method
    CtMethod copy = CtNewMethod.copy(ctPublishMethod, "__" + ctPublishMethod.getName(), ctClass, null);
    ctClass.addMethod(copy);
    // Replace the original method body
    ctPublishMethod.setBody(
        "{" +
        "  PrintStream out = System.out;" +
        "  if (\"org.jboss.stdio.StdioContext$DelegatingPrintStream\".equals(out.getClass().getSuperclass().getName())) {" +
        "    synchronized (out) {" +
        "      " + copy.getName() + "($1);" +
        "    }" +
        "  } else {" +
        "    " + copy.getName() + "($1);" +
        "  }" +
        "}"
    );
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
    // the patch is only applied on WildFly
    boolean shouldFire = Util.isWildFly(classPool, classLoader);
    // The cache is keyed on the same flag that decides whether process patches anything.
    return CachingPolicy.keyOnFlags(shouldFire);
  }

}
