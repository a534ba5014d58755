/*
 * Rewrites a class loader's lookup methods through Javassist so that class and resource requests
 * first ask the IntegrationFactory instance. process imports the two packages so the inserted
 * source can use short names like IntegrationFactory and Integration. It then patches findClass,
 * findResource and findResources in that order. Each inserted block returns early only when the
 * integration supplies an answer; otherwise the loader's own body runs unchanged.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StandardClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");

    // findClass is required: getMethod throws NotFoundException out of process when it is absent,
    // while the two resource patches are skipped silently.
    patchFindClass(ctClass);
    patchFindResource(pool, ctClass);
    patchFindResources(pool, ctClass);
  }

  private void patchFindClass(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod method = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // The already-loaded check and the reloadable lookup both run while holding the loader's
    // monitor; if both yield null, control falls through to the original findClass body.
    method.insertBefore("{" +
                        " synchronized ($0) {" +
                        "   Class result = " +
                        "     findLoadedClass($1); " +
                        "   if (result != null) " +
                        "     return result; " +
                        "   result = " +
                        "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                        "   if (result != null) " +
                        "     return result;" +
                        "}" +
                        "}");
  }

  private void patchFindResource(ClassPool pool, CtClass ctClass) throws CannotCompileException {
    try {
      // Only a findResource(String) declared by this class is patched; when it is absent the
      // NotFoundException is swallowed and the class is left as is.
      CtMethod findResource = ctClass.getDeclaredMethod("findResource", pool.get(new String[] {String.class.getName()}));
      findResource.insertBefore("Integration integration = IntegrationFactory.getInstance();" +
                                "if (integration.isResourceReplaced($0, $1)) {" +
                                "    return integration.findResource($0, $1);" +
                                "}");
    } catch (NotFoundException e) {}
  }

  private void patchFindResources(ClassPool pool, CtClass ctClass) throws CannotCompileException {
    try {
      // Same guard as findResource, but the enumeration lookup is delegated to
      // integration.findResources.
      CtMethod findResources = ctClass.getDeclaredMethod("findResources", pool.get(new String[] {String.class.getName()}));
      findResources.insertBefore("Integration integration = IntegrationFactory.getInstance();" +
                                 "if (integration.isResourceReplaced($0, $1)) {" +
                                 "  return integration.findResources($0, $1);" +
                                 "}");
    } catch (NotFoundException e) {}
  }
}
