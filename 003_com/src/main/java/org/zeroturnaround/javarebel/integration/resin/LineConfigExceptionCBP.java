/*
 * Rewrites each declared constructor of the processed exception class so that, once the
 * constructor finishes, the new exception is reported through the JavaRebel logger, along with its
 * cause when one is set.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Logs each constructed exception together with its cause.
 */
public class LineConfigExceptionCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    CtConstructor[] constructors = clazz.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // insertAfter runs the block at each constructor's normal exit, so getCause() sees any cause
      // the constructor stored. A null cause is skipped, so only the exception itself is logged.
      constructors[i].insertAfter(
           "{" +
           "  Logger log = LoggerFactory.getInstance();" +
           "  log.log(\"LineConfigException\");" +
           "  log.error(this);" +
           "  Throwable t = getCause();" +
           "  if (t != null)" +
           "    log.error(t);" +
           "}"
      );
    }
  }

}
