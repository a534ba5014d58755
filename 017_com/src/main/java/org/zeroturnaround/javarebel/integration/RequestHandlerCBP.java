/*
 * Instruments a class as it is loaded so that each named method, if the class declares it, fires
 * the before-request event before running its own body; the constructors only fill the name array,
 * and process walks that array once per class.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor used by request integrations: fires a before-request
 * event at the start of each of the given methods.
 *
 */
public class RequestHandlerCBP extends JavassistClassBytecodeProcessor {
  private final String[] methodNames;

  public RequestHandlerCBP(String[] methodNames) {
    this.methodNames = methodNames;
  }

  public RequestHandlerCBP(String methodName) {
    this(new String[] { methodName });
  }

  public RequestHandlerCBP(String methodName, String methodName2) {
    this(new String[] { methodName, methodName2 });
  }

  /**
   * {@inheritDoc}
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // The import lets the inserted source name RequestIntegrationFactory without its package, so
    // the snippet compiles.
    pool.importPackage("org.zeroturnaround.javarebel");
    for(int i=0; i<methodNames.length; i++)
    try {
      // A missing name throws NotFoundException, which is caught per name so the remaining names
      // are still instrumented.
      CtMethod m = cc.getDeclaredMethod(methodNames[i]);
      m.insertBefore("RequestIntegrationFactory.getInstance().fireBeforeRequestEvent();");
    } catch(NotFoundException nfe) { /** skip missing methods */ }
  }

}
