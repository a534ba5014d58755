/*
 * Instruments the Tomcat web application class loader so that the integration follows its
 * lifecycle. process treats findLoadedResource as a marker: if it is absent, the class is logged
 * and left unchanged. Otherwise start registers the loader after it returns, and stop unregisters
 * it before its body runs. The repository and jar addition methods also ask the integration to
 * reinitialize the loader. start is required, while stop and the addition methods are each
 * instrumented only if present.
 */
package org.zeroturnaround.javarebel.integration.base.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Adds our callbacks to the WebappClassLoader.
 */
public class WebappClassLoaderBaseCBP extends FindClassClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets Integration and IntegrationFactory resolve by simple name in every snippet below.
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      // Presence check only, and the result is discarded. NotFoundException is the signal to skip
      // the class.
      ctClass.getDeclaredMethod("findLoadedResource");
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().info("{} skipped by {}", ctClass.getName(), getClass());
      return;
    }
    processStart(cp, ctClass);
    processStop(ctClass);
    processReinit(cp, ctClass);
  }

  private void processStart(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // FindResourceClassResourceSource is used by simple name in the start snippet, so this import
    // must come before insertAfter compiles it.
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    // insertAfter code runs when start returns normally. $0 is the loader instance itself. If
    // start is missing, NotFoundException propagates out of process.
    ctClass.getDeclaredMethod("start").insertAfter("{" +
        "   Integration integration = IntegrationFactory.getInstance();" +
        "  integration.registerClassLoader($0, new FindResourceClassResourceSource($0));" +
        "}");
  }

  private void processStop(CtClass ctClass) throws CannotCompileException {
    try {
      ctClass.getDeclaredMethod("stop").insertBefore("{" +
          "  IntegrationFactory.getInstance().unregisterClassLoader($0);}");
    } catch (NotFoundException e) {
      // no stop method, nothing to instrument
    }
  }

  /**
   * Catches the "ClassLoaders reinitialization"
   */
  private void processReinit(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    try {
      // cp.get on the type names gives the parameter types, so only the addRepository(URL)
      // overload is selected.
      ctClass.getDeclaredMethod("addRepository", 
          cp.get(new String[] { "java.net.URL" })).insertBefore("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
      // no such method, nothing to instrument
    }
    try {
      // Selects the two-argument addRepository(String, File) overload independently. Either
      // overload, both or neither may exist.
      ctClass.getDeclaredMethod("addRepository", 
          cp.get(new String[] { "java.lang.String", "java.io.File" })).insertBefore("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
      // no such method, nothing to instrument
    }
    try {
      // Looked up by name alone, so if several addJar overloads exist only the one Javassist
      // returns gets the hook.
      ctClass.getDeclaredMethod("addJar").insertBefore("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);}");
    } catch (NotFoundException e) {
      // no such method, nothing to instrument
    }
  }
}
