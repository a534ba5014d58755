/*
 * Instruments a class's static initializer so that, once it finishes, a reload listener is
 * registered that drops each reloaded class from the class's classToClassFieldCopier map.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassCopierOrdinaryImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtConstructor cc = ctClass.getClassInitializer();
    // The injected source passes the instrumented class's own literal, so the listener locks that
    // Class object while removing entries.
    cc.insertAfter(GlassfishCorbaUtil.class.getName() + ".clearCopier(" +
                   ctClass.getName() + ".class, classToClassFieldCopier);");
  }

}
