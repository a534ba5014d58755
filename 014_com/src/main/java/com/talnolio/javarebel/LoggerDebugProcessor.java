/*
 * Debug processor that prints a marker line, adds a boolean field __init, and makes
 * getLogger(String) dump the current stack on each call.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

class LoggerDebugProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    System.out.println("processed!");
    // The field is added outside the try, so a failure here propagates out of process.
    ctClass.addField(new CtField(CtClass.booleanType, "__init", ctClass));
    try {
      CtMethod method = ctClass.getDeclaredMethod("getLogger", pool.get(
          new String[] {
            String.class.getName()
          } ));
      method.insertBefore(
          "{" +
            "  " + Thread.class.getName() + ".dumpStack();" +
            "}");
    } catch (NotFoundException e) {
      // Without getLogger(String) the class keeps only the added field; the error is printed, not
      // rethrown.
      e.printStackTrace();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
