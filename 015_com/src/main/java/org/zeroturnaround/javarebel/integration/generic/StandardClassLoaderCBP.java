/*
 * Instruments a class loader class so that it cooperates with the reloading integration. Each
 * constructor that calls super registers the new loader with IntegrationFactory, together with a
 * FindResourceClassResourceSource over it. findClass is made to return an already loaded or
 * reloadable class before its own lookup runs. findResource and findResources return the
 * integration's results for names it reports as replaced, and each of these method patches is
 * skipped when the class does not declare that method.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class StandardClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // Both imports let the inserted source use IntegrationFactory, Integration and
    // FindResourceClassResourceSource without qualifying them.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    patchConstructors(cc);
    
    patchFindClass(pool, cc);
    
    patchFindResource(pool, cc);
    patchFindResources(pool, cc);
  }

  private void patchConstructors(CtClass cc) throws CannotCompileException {
    CtConstructor[] cs = cc.getDeclaredConstructors();
    // Only constructors that call super are patched; a constructor delegating to this(...) ends in
    // one that does, so each loader is registered once. insertAfter places the registration at the
    // end, after the loader's own initialization.
    for (int i = 0; i < cs.length; i++)
      if (cs[i].callsSuper())
        cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, new FindResourceClassResourceSource($0));");
  }

  /**
   * Protected so that a subclass processor can replace the findClass patch.
   */
  protected void patchFindClass(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      CtMethod m = cc.getDeclaredMethod("findClass", pool.get(new String[] { String.class.getName() }));

      // findLoadedClass is checked first so that a class this loader already defined is returned
      // as is. Only after that is the integration asked for a reloadable version, and a null from
      // both falls through to the original findClass body.
      m.insertBefore("{" +
          "  Class result = findLoadedClass($1);" +
          "  if (result != null)" +
          "    return result;" +

          "  result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "  if (result != null) " +
          "   return result;" +
          "}");
    } catch (NotFoundException x) {
      // class loader has no findClass(String) method
    }
  }

  private void patchFindResource(final ClassPool pool, final CtClass cc) throws CannotCompileException {
    try {
      final CtMethod m = cc.getDeclaredMethod("findResource", pool.get(new String[] { String.class.getName() }));
      // Only names the integration reports as replaced for this loader are served from it; every
      // other name reaches the loader's own findResource.
      m.insertBefore("Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "  return integration.findResource($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // class loader has no findResource(String) method
    }
  }

  private void patchFindResources(final ClassPool pool, final CtClass cc) throws CannotCompileException {
    try {
      final CtMethod m = cc.getDeclaredMethod("findResources", pool.get(new String[] { String.class.getName() }));
      // Same rule for the enumeration form: replaced names come from the integration, all others
      // from the original findResources.
      m.insertBefore("Integration integration = IntegrationFactory.getInstance();" +
          "if (integration.isResourceReplaced($0, $1)) {" +
          "  return integration.findResources($0, $1);" +
          "}");
    } catch (NotFoundException e) {
      // class loader has no findResources(String) method
    }
  }
 
  
}
