/*
 * Patches a class loader class so reloadable classes can be served through it. Each instance
 * registers itself with IntegrationFactory and has plugins disabled once construction finishes.
 * findClass first returns an already loaded class, then a reloadable one, and only then runs its
 * original body. Three added methods that return null complete the ClassResourceSource interface
 * the class is made to implement.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BundleDelegatingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source name IntegrationFactory and Resource without package
    // qualifiers.
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");

    ctClass.addInterface(cp.get(classResourceSourceClass.getName()));
    CtConstructor[] cons = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cons.length; i++) {
      // Constructors that delegate with this(...) are skipped, so registration runs once per
      // object, in the constructor that calls super.
      if (!cons[i].callsSuper()) continue;
      cons[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);IntegrationFactory.getInstance().disablePlugins($0);");
    }

    CtMethod m = ctClass.getDeclaredMethod("findClass");
    m.insertBefore("Class result = findLoadedClass($1);" +
                   "if (result != null)  return result;" +
                   "result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                   "if (result != null)  return result;");

    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return null;}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return null;}", ctClass));
  }

  /**
   * Looked up by name when this class is initialized; if the class is missing, the failure
   * surfaces as NoClassDefFoundError.
   */
  private static Class classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource");

  private static Class classForName(String string) {
    try {
      return Class.forName(string);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
