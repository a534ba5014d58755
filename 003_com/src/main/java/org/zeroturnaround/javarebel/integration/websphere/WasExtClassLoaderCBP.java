/*
 * Makes an extension class loader visible to the integration as a ClassResourceSource. It
 * registers each instance once construction finishes and adds the three resource accessor methods
 * the interface needs.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WasExtClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.addInterface(classPool.get(ClassResourceSource.class.getName()));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // Only constructors that call super(...) register, so constructors that delegate with
      // this(...) do not register the instance twice.
      if (constructor.callsSuper()) {
        StringBuilder code = new StringBuilder();
        code.append("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource)$0);");
        constructor.insertAfter(code.toString());
      }
    }

    // super.findResource and super.findResources use the superclass lookups, and the results are
    // adapted to Resource objects by ResourceUtil; getClassResource maps "a.b.C" to "a/b/C.class".
    ctClass.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {  return ResourceUtil.asResource(super.findResource(name));}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {  return getLocalResource(className.replace('.', '/') + \".class\");}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {  return ResourceUtil.asResources(super.findResources(name));}", ctClass));
  }
}
