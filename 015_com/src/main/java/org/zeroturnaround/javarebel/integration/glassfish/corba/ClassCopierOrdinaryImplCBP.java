/*
 * Appends to the target class's static initializer a call to GlassfishCorbaUtil.clearCopier. The
 * call passes the class literal and the classToClassFieldCopier map, so that the map is tied to
 * reload cleanup.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ClassCopierOrdinaryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
        CtClass clyn = cc;
        CtBehavior ini = clyn.getClassInitializer();
        // insertAfter runs after the initializer body, so classToClassFieldCopier is already
        // assigned when it is passed.
        ini.insertAfter(GlassfishCorbaUtil.class.getName() + ".clearCopier(" + clyn.getName() + ".class, classToClassFieldCopier);");
    }
}
