/*
 * Extends the standard classloader patch. After the parent processing, each constructor that calls
 * a superclass constructor gets code appended. That code registers the newly built loader instance
 * ($0) with the integration factory, backed by a resource source built on that same loader.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;

/**
 * Registers the patched classloader with a resource source once it has been constructed.
 */
public class FindClassClassBytecodeProcessor extends StandardClassLoaderCBP {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    super.process(cp, loader, ctClass);

    // we need quite a few different imports for the Javassist
    cp.importPackage("org.zeroturnaround.javarebel");
    // These imports let the inserted source text use the short names IntegrationFactory and
    // FindResourceClassResourceSource.
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    patchConstructors(ctClass);
  }

  private void patchConstructors(CtClass ctClass) throws CannotCompileException {
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Constructors that delegate to this(...) are skipped, so the registration code is appended
      // only to the constructor that calls super.
      if (ctConstructors[i].callsSuper()) {
        ctConstructors[i].insertAfter(
          "IntegrationFactory.getInstance().registerClassLoader($0, " +
            "new FindResourceClassResourceSource($0));");
      }
    }
  }
}
