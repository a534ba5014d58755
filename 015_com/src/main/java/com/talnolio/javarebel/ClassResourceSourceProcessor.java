/*
 * Uses Javassist to make the given class loader class implement ClassResourceSource. A
 * registration call is appended to the end of each constructor that calls super, a findClass
 * override is added, and three resource lookup methods are added. The added findClass first
 * returns a class this loader has already loaded, then asks the integration for a reloadable
 * version, and only then falls back to the superclass.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <p>
 *  Makes the class loader a {@link ClassResourceSource}: its super-calling constructors
 *  register it, <code>findClass</code> looks up reloadable classes before the
 *  parent implementation, and the resource lookups return null.
 * </p>
 * 
 *
 */
public class ClassResourceSourceProcessor extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass cc) throws Exception {
    // Lets the injected source strings name IntegrationFactory and Resource without package
    // prefixes.
    classPool.importPackage("org.zeroturnaround.javarebel");

    CtClass i = classPool.get(ClassResourceSource.class.getName());
    cc.addInterface(i);

    CtConstructor[] cons = cc.getDeclaredConstructors();
    for (int j = 0; j < cons.length; j++) {
      // Constructors that delegate with this(...) are skipped, so registration runs once per
      // instance, in the constructor that calls super. $0 is the new loader, passed as both
      // arguments.
      if (cons[j].callsSuper()) {
        cons[j].insertAfter(
            "IntegrationFactory.getInstance().registerClassLoader($0, $0);"
        );
      }
    }

    CtMethod m = CtNewMethod.make(
            "public Class findClass(String name) {"
            + "  Class result = findLoadedClass(name);"
            + "  if (result != null)"
            + "    return result;"
            + "  result = IntegrationFactory.getInstance().findReloadableClass(this, name);"
            + "  if (result != null)"
            + "    return result;"
            + "  return super.findClass(name);"
            + "}",
            cc);
    cc.addMethod(m);

    // Each of these lookups returns null for any name.
    m = CtNewMethod.make(
            "public Resource getClassResource(String className) {"
            + "  return null;"
            + "}",
            cc);
    cc.addMethod(m);

    m = CtNewMethod.make(
            "public Resource getLocalResource(String name) {"
            + "  return null;"
            + "}",
            cc);
    cc.addMethod(m);

    m = CtNewMethod.make(
            "public Resource[] getLocalResources(String name) {"
            + "  return null;"
            + "}",
            cc);
    cc.addMethod(m);
  }
}
