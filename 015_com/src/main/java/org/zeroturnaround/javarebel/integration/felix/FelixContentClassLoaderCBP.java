/*
 * Runs the generic class loader processing first, then makes getResource return the integration's
 * replacement whenever a resource is marked as replaced.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.StandardClassLoaderCBP;

/**
 * Extends {@link StandardClassLoaderCBP} with replaced-resource lookup in getResource.
 */
public class FelixContentClassLoaderCBP extends StandardClassLoaderCBP {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    super.process(classPool, classLoader, ctClass);

    classPool.importPackage("org.zeroturnaround.javarebel");

    // Resource overrides
    try {
      // $0 is the loader and $1 the resource name. When isResourceReplaced is false, the original
      // getResource body runs unchanged. A class without its own getResource is left as is.
      ctClass.getDeclaredMethod("getResource")
          .insertBefore("{"
              + "  Integration integration = IntegrationFactory.getInstance();"
              + "  if (integration.isResourceReplaced($0, $1))"
              + "    return integration.findResource($0, $1);"
              + "}");
    } catch (NotFoundException e) {
      // getResource() not declared
    }
  }

}
