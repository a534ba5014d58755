/*
 * Adds logging after every constructor of a Resin exception class. Each one logs a marker line
 * through a "Resin" logger, then the exception and, if present, its cause.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class LineConfigExceptionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // insertAfter code runs only when the constructor returns normally, so any cause given to
      // the constructor is already set when getCause is read.
      ctConstructors[i].insertAfter(
              "{" +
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
