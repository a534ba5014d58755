/*
 * Puts a guard at the start of getResourceLocal and getResourcesLocal of a Felix module class.
 * When the integration reports the resource named by the first argument as replaced for the
 * module's m_classLoader, the integration's lookup result is returned instead of the local one;
 * otherwise the original method body runs.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixModuleImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    processResourceFinders(ctClass);
  }

  /**
   * Add interception before resource lookup in local bundle.
   */
  private void processResourceFinders(CtClass ctModuleImpl) throws CannotCompileException, NotFoundException {

    // The single-resource method returns integration.findResource and the plural one below returns
    // findResources, so each keeps its own return type.
    ctModuleImpl.getDeclaredMethod("getResourceLocal").insertBefore(
        "{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced(m_classLoader, $1))"
            + "    return integration.findResource(m_classLoader, $1);" + "}");

    // Find all local resources
    ctModuleImpl.getDeclaredMethod("getResourcesLocal").insertBefore(
        "{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced(m_classLoader, $1))"
            + "    return integration.findResources(m_classLoader, $1);" + "}");
  }

}
