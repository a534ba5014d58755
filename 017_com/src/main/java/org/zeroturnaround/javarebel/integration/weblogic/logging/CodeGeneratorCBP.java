/*
 * Patches generateCode so that each normal return writes the generated result to the agent's trace
 * log, and only when tracing is enabled.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CodeGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    CtMethod method = ctClass.getDeclaredMethod("generateCode");
    // $_ is the method's return value here. A missing generateCode is not caught, so its
    // NotFoundException leaves process.
    method.insertAfter(
          "{" +
          "  Logger log = LoggerFactory.getInstance();" +
          "  if (log.isTraceEnabled())" +
          "    log.trace(\"Weblogic: Generated code: \" + $_);" +
          "}");
  }
}
