/*
 * Patches a class loader class so that its constructor taking a single ClassLoader ends by calling
 * the class's own excludePackage for five fixed package names.
 */
package org.zeroturnaround.javarebel.integration.spring;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class OverridingClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Only the constructor whose sole parameter is ClassLoader is changed. If the class has no
    // such constructor, NotFoundException propagates out of process.
    CtConstructor con = ctClass.getDeclaredConstructor(new CtClass[] {cp.get(classLoaderClass.getName())});
    // Inserted after the constructor body, so these calls add to whatever the body already set up.
    con.insertAfter("excludePackage(\"com.talnolio.javarebel\");" +
                    "excludePackage(\"org.zeroturnaround.javarebel\");" +
                    "excludePackage(\"org.zeroturnaround.jrebel\");" +
                    "excludePackage(\"com.talnolio.jrebelbase\");" +
                    "excludePackage(\"com.talnolio.reload\");");
  }
  
  /**
   * Resolved when this class is initialized; if the lookup fails, the failure surfaces as
   * NoClassDefFoundError.
   */
  private static Class classLoaderClass = classForName("java.lang.ClassLoader");

  private static Class classForName(String string) {
    try {
      return Class.forName(string);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
