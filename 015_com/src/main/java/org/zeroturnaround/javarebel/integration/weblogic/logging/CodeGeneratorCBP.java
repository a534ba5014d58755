/*
 * Appends trace logging to generateCode so that its return value is written to the WebLogic
 * logger.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CodeGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = cc.getDeclaredMethod("generateCode");
    // In insertAfter, $_ is the method's result. The isTraceEnabled check skips building the
    // string when tracing is off. The code runs only on normal return, not when generateCode
    // throws.
    method.insertAfter("{" +
        "  Logger log = LoggerFactory.getLogger(\"WebLogic\");" +
        "  if (log.isTraceEnabled())" +
        "    log.trace(\"Generated code: \" + $_);" +
        "}");
  }
}
