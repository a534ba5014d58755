/*
 * Wraps compileMaybeExit so that an IOException from compilation first has the compiler's error
 * text echoed to the agent's log and is then rethrown unchanged. The original body survives as a
 * renamed copy, which the new body calls with the same arguments.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerInvokerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    CtMethod method = ctClass.getDeclaredMethod("compileMaybeExit");
    // The copy must be taken before setBody replaces the body; otherwise __compileMaybeExit would
    // hold the wrapper and call itself.
    ctClass.addMethod(CtNewMethod.copy(method, "__compileMaybeExit", ctClass, null));
    // A failure while reading the compiler errors is only logged, so callers still receive the
    // original IOException.
    method.setBody(
           "{" +
           "  Logger log = LoggerFactory.getInstance();" +
           "  try {" +
           "    __compileMaybeExit($$);" +
           "  }" +
           "  catch (java.io.IOException e) {" +
           "    try {" +
           "      String errors = getCompilerErrors();" +
           "      log.echo(\"<Weblogic-CompilerInvoker>: \" + errors);" +
           "    }" +
           "    catch (Throwable t) {" +
           "      log.error(t);" +
           "    }" +
           "    throw e;" +
           "  }" +
           "}");
  }

}
