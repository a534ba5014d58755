package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Intercepts findClass() and getResource() of a Felix content class loader so that reloadable
 * classes and replaced resources are looked up first.
 */
public class FelixContentClassLoaderCBP extends FindClassClassBytecodeProcessor {

  /* (non-Javadoc)
   * 
   * @see
   * org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org
   * .zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader,
   * org.zeroturnaround.bundled.javassist.CtClass) */
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The superclass processing runs first; the getResource hook is added on top of it.
    super.process(pool, classLoader, ctClass);
    // Needed so the injected source can name Integration and IntegrationFactory without their
    // package.
    pool.importPackage("org.zeroturnaround.javarebel");

    // serve replaced resources from the getResource() method
    try {
      // getDeclaredMethod sees only methods declared in this class, not inherited ones. A missing
      // getResource throws NotFoundException, which is ignored. $0 is the loader itself and $1 the
      // resource name.
      ctClass.getDeclaredMethod(
        "getResource").insertBefore(
        "{"
            + "  Integration integration = IntegrationFactory.getInstance();"
            + "  if (integration.isResourceReplaced($0, $1))"
            + "    return integration.findResource($0, $1);"
            + "}");
    }
    catch (NotFoundException exc) {
      // No getResource() declared, nothing to do then.
    }

  }
}
