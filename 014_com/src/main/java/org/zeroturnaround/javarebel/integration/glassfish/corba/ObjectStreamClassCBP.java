package org.zeroturnaround.javarebel.integration.glassfish.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the static initializer register a listener that clears the descriptorFor cache on class reload.
 */
public class ObjectStreamClassCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtConstructor cc = ctClass.getClassInitializer();
    // Runs at the end of the static initializer, after descriptorFor is assigned.
    cc.insertAfter(GlassfishCorbaUtil.class.getName() + ".clearObjectStreamClass(descriptorFor);");
  }

}
