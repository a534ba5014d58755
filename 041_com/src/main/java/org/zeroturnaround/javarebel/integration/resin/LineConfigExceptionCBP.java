/*
 * Appends logging to every declared constructor of an exception class, so that each time one is
 * built, the instance and its cause, if there is one, go to the server's log.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class LineConfigExceptionCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    for (CtConstructor c : cc.getDeclaredConstructors()) {
      // insertAfter runs once the constructor body has finished, so the message and cause are set
      // by the time this is logged.
      c.insertAfter("{" +
          "  Logger log = LoggerFactory.getLogger(\"Resin\");" +
          "  log.log(\"LineConfigException\");" +
          "  log.error(this);" +
          "  Throwable t = getCause();" +
          "  if (t != null)" +
          "    log.error(t);" +
          "}");
    }
  }
}
