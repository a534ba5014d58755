/*
 * Appends excludePackage calls for four package names, the JRebel packages among them, to the
 * class's constructor that takes a single ClassLoader. No other constructor is changed. If the
 * class has no such constructor, getDeclaredConstructor throws NotFoundException out of process.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the processed class loader exclude the JRebel packages.
 */
public class OverridingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  static Class classLoaderClass;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {    
    // The parameter type is looked up in the pool by the name of java.lang.ClassLoader, taken from
    // a lazily cached Class.
    CtConstructor constructor = ctClass.getDeclaredConstructor(cp.get(new String[]{(classLoaderClass == null ? (classLoaderClass = classForName("java.lang.ClassLoader")) : classLoaderClass).getName()}));
    // insertAfter runs these calls after the constructor body, so the exclusions are added to
    // whatever the body already set up.
    constructor.insertAfter(
                       "excludePackage(\"" + ("com.talnolio.javarebel") + "\");"
                       + "excludePackage(\"" + ("org.zeroturnaround.javarebel") + "\");"
                       + "excludePackage(\"" + ("org.zeroturnaround.jrebel") + "\");"
                       + "excludePackage(\"" + ("com.talnolio.reload") + "\");"
                       );    
  }
  
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException toReport) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(toReport);
    }
  }
}
