/*
 * Appends to the static initializer a call that registers a reload listener, which removes each
 * reloaded class from the class's classData map under that map's lock.
 */
package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ClassInfoCacheCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtConstructor cc = ctClass.getClassInitializer();
    cc.insertAfter(GlassfishCorbaUtil.class.getName() + ".clearClassInfoCache(classData);");
  }

}
