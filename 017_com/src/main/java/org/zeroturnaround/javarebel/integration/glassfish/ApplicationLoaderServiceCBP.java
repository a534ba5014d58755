/*
 * Appends a call to ServerRunningLatch.count() to the end of postConstruct. The call runs each
 * time that method returns normally. A missing postConstruct method makes process throw
 * NotFoundException.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ApplicationLoaderServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    CtMethod m = ctClass.getDeclaredMethod("postConstruct");
    
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    // The latch class is resolved once and cached in the static field. The inserted source uses
    // its fully qualified name.
    sb.append((serverRunningLatchClass == null ? serverRunningLatchClass = lookupClass("org.zeroturnaround.javarebel.integration.glassfish.ServerRunningLatch") : serverRunningLatchClass).getName() + ".count();");
    sb.append("}");
    
    // No finally flag is given, so count() is skipped when postConstruct throws.
    m.insertAfter(sb.toString());
  }

  static Class serverRunningLatchClass;
  
  static Class lookupClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
