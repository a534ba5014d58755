/*
 * Uses Javassist to instrument a web application class loader class. After start, the loader
 * registers itself with the integration; before stop, it unregisters; and before a repository or
 * jar is added, it is reinitialized. process first checks for a declared findLoadedResource method
 * and logs and returns without changes when it is absent; otherwise it runs the start, stop and
 * reinit steps in that order. The start hook is required: without a declared start method,
 * NotFoundException leaves process and the later steps do not run. The stop, addRepository and
 * addJar hooks are each skipped when their method is missing.
 */
package org.zeroturnaround.javarebel.integration.base.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class WebappClassLoaderBaseCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // The import lets the injected source name Integration and IntegrationFactory without package
    // prefixes.
    pool.importPackage("org.zeroturnaround.javarebel");

    try {
      // only class loaders declaring findLoadedResource are processed
      cc.getDeclaredMethod("findLoadedResource");
    } catch (NotFoundException e) {
      LoggerFactory.getInstance().info("{} skipped by {}", cc.getName(), this.getClass());
      return;
    }

    processStart(pool, cc);
    processStop(cc);
    processReinit(pool, cc);
  }

  @SuppressWarnings("boxing")
  private void processStart(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {

    // This import resolves FindResourceClassResourceSource in the injected code. $0 is the loader
    // instance, which is registered both as a web application loader and with a resource source
    // built on itself.
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cc.getDeclaredMethod("start").insertAfter("{ " +
      " Integration integration = IntegrationFactory.getInstance();" +
      " integration.registerWebappClassLoader($0);" +
      " integration.registerClassLoader($0, new FindResourceClassResourceSource($0));" +
      "}");
  }

  private void processStop(CtClass cc) throws CannotCompileException {
    try {
      // insertBefore puts the unregister call ahead of the original stop body.
      cc.getDeclaredMethod("stop").insertBefore("{\n" +
        " IntegrationFactory.getInstance().unregisterClassLoader($0);\n" +
        "}");
    } catch (NotFoundException e) {
      // no stop method to instrument
    }
  }

  private void processReinit(ClassPool pool, CtClass cc) throws CannotCompileException {
    try {
      // The parameter list is matched exactly, so each addRepository overload is instrumented on
      // its own and a loader declaring both gets both hooks.
      cc.getDeclaredMethod("addRepository", pool.get(new String[]{"java.net.URL"})).insertBefore(
        "{\n" +
          " IntegrationFactory.getInstance().reinitializeClassLoader($0);\n" +
          "}");
    } catch (NotFoundException e) {
      // no addRepository(URL) method to instrument
    }

    try {
      cc.getDeclaredMethod("addRepository", pool.get(new String[]{"java.lang.String", "java.io.File"})).insertBefore(
        "{\n" +
          " IntegrationFactory.getInstance().reinitializeClassLoader($0);\n" +
          "}");
    } catch (NotFoundException e) {
      // no addRepository(String, File) method to instrument
    }

    try {
      // Lookup by name alone means that if addJar is overloaded, Javassist instruments only one of
      // the overloads.
      cc.getDeclaredMethod("addJar").insertBefore(
        "{\n" +
          " IntegrationFactory.getInstance().reinitializeClassLoader($0);\n" +
          "}");
    } catch (NotFoundException e) {
      // no addJar method to instrument
    }
  }
}
