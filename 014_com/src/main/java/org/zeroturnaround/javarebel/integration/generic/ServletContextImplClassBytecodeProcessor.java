package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;

/**
 * Patches the constructors of the ServletContext implementation so that each
 * created instance is registered with the ServletIntegrationFactory.
 */
public class ServletContextImplClassBytecodeProcessor extends BaseServletContextImplClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets the inserted source name ServletIntegrationFactory and RebelServletContext without a
    // package prefix.
    pool.importPackage("org.zeroturnaround.javarebel");
    
    // Finding constructors
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    // The code runs at the end of every constructor, so each instance is registered once it has
    // been fully built.
    for (int i = 0; i < ctConstructors.length; i++) {
      // patching constructor
      ctConstructors[i].insertAfter(
        "ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext) $0); "
      );
    }
    super.process(pool, classLoader, ctClass);
  }
}
