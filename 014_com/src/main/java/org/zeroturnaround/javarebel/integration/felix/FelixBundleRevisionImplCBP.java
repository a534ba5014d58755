/*
 * Makes local resource lookups of a Felix bundle wiring class check the integration first. process
 * imports the packages that the injected source names, then calls processResourceFinders. That
 * method adds a placeholder getter to BundleWiringImpl and puts a guard at the start of
 * getResourceLocal and getResourcesLocal. Each guard runs only when m_wiring is non-null. It asks
 * whether the resource named by the first argument ($1) is replaced for the wiring's class loader;
 * if so it returns the integration's lookup result, otherwise the original method body runs
 * unchanged.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FelixBundleRevisionImplCBP extends JavassistClassBytecodeProcessor {

  public FelixBundleRevisionImplCBP() {}

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Imports let the injected source refer to Integration and IntegrationFactory without package
    // prefixes.
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");

    processResourceFinders(pool, ctClass);
  }

  /**
   * Adds a placeholder __getClassLoader() method to BundleWiringImpl so that the code injected
   * into the resource finders compiles.
   */
  private void addPlaceholderMethodForClassLoaderGetter(ClassPool pool) throws CannotCompileException, NotFoundException {
    CtClass ctWiringImpl = pool.get("org.apache.felix.framework.BundleWiringImpl");
    ctWiringImpl.addMethod(CtNewMethod.make("public ClassLoader __getClassLoader() {"
        + "  return null;" + "}", ctWiringImpl));
  }

  /**
   * Add interception before resource lookup in local bundle.
   */
  private void processResourceFinders(ClassPool pool, CtClass ctBundleWiringImpl) throws CannotCompileException, NotFoundException {

    // Must run before the insertBefore calls, because Javassist compiles each source string on
    // insertion and needs the __getClassLoader() call on m_wiring to resolve.
    addPlaceholderMethodForClassLoaderGetter(pool);
    // Find local resources
    ctBundleWiringImpl.getDeclaredMethod("getResourceLocal").insertBefore(
        "{"
            + "  if (m_wiring != null) {"
            + "    ClassLoader cl = m_wiring.__getClassLoader();"
            + "    Integration integration = IntegrationFactory.getInstance();"
            + "    if (integration.isResourceReplaced(cl, $1))"
            + "      return integration.findResource(cl, $1);"
            + "  }"
            + "}");

    // Find all local resources
    ctBundleWiringImpl.getDeclaredMethod("getResourcesLocal").insertBefore(
        "{"
            + "  if (m_wiring != null) {"
            +
            "    ClassLoader cl = m_wiring.__getClassLoader();"
            + "    Integration integration = IntegrationFactory.getInstance();"
            + "    if (integration.isResourceReplaced(cl, $1))"
            + "      return integration.findResources(cl, $1);" + "  }"
            + "}");
  }

}
