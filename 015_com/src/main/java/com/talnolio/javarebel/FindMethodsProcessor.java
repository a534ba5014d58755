/*
 * Inserts checks at the start of findClass(String), findResource(String) and
 * findResources(String), for each one the class declares. Once VmBooted.booted is true, each hook
 * registers the loader with ResourceLocator and asks the integration first. findClass returns a
 * reloadable class when one is found, and the resource methods return the integration's answer
 * when the resource is replaced. Otherwise the original body runs.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmBooted;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class FindMethodsProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    hookFindClass(cp, ctClass);
    hookFindMethod(cp, ctClass, "findResource");
    hookFindMethod(cp, ctClass, "findResources");
  }

  private void hookFindClass(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Skip class loaders that don't declare findClass(String).
    if (!JavassistUtil.hasDeclaredMethod(cp, ctClass, "findClass", new String[] { String.class.getName() })) {
      return;
    }
    
    CtClass strclass = cp.get(String.class.getName());
    CtMethod findClass = ctClass.getDeclaredMethod("findClass", new CtClass[] { strclass });
    // Until VmBooted.booted is true the hook does nothing. A null result falls through to the
    // loader's own lookup.
    findClass.insertBefore("if (" + VmBooted.class.getName() + ".booted) {" +
        "  " + ResourceLocator.class.getName() + ".registerURLClassLoader($0);" +
        "  Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "  if (result != null)" +
        "    return result;" +
        "}");
  }

  private void hookFindMethod(ClassPool cp, CtClass ctClass, String methodName) throws CannotCompileException, NotFoundException {
    if (!JavassistUtil.hasDeclaredMethod(cp, ctClass, methodName, new String[] { String.class.getName() })) {
      return;
    }
    
    CtClass strclass = cp.get(String.class.getName());
    CtMethod findResource = ctClass.getDeclaredMethod(methodName, new CtClass[] { strclass });
    // The integration method called has the same name as the hooked method, so findResource
    // delegates to integration.findResource and findResources to integration.findResources. Their
    // return types must match for the inserted source to compile.
    findResource.insertBefore("if (" + VmBooted.class.getName() + ".booted) {" +
        "  " + ResourceLocator.class.getName() + ".registerURLClassLoader($0);" +
        "  Integration integration = IntegrationFactory.getInstance();" +
        "  if (integration.isResourceReplaced($0, $1)) {" +
        "    return integration." + methodName + "($0, $1);" +
        "  }" +
        "}");
  }

}
