/*
 * Wraps compileMaybeExit so that the compiler's errors are logged whenever it fails with an
 * IOException.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CompilerInvokerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = cc.getDeclaredMethod("compileMaybeExit");
    // The original body must be copied to __compileMaybeExit before setBody runs. setBody replaces
    // compileMaybeExit with a wrapper that delegates to this copy, and without the copy the
    // original code would be lost.
    cc.addMethod(CtNewMethod.copy(method, "__compileMaybeExit", cc, null));

    // On IOException, getCompilerErrors is logged at info. Any failure while doing that is logged
    // as an error and swallowed, so the original IOException is always rethrown.
    method.setBody(
        "{" +
        "  Logger log = LoggerFactory.getLogger(\"WebLogic\");" +
        "  try {" +
        "    __compileMaybeExit($$);" +
        "  }" +
        "  catch (java.io.IOException e) {" +
        "    try {" +
        "      String errors = getCompilerErrors();" +
        "      log.info(\"CompilerInvoker: \" + errors);" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.error(t);" +
        "    }" +
        "    throw e;" +
        "  }" +
        "}");
  }
}
