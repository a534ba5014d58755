package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * WAS 8.5 reads the bean class's bytecode (ByteCodeMetaData) when the orchestrator processes the
 * method metadata, also from jrReProcessMethodMetadata after a reload. The bean class is reloaded
 * first, so the bytecode read and the methods handed in belong to the same version.
 */
public class ByteCodeMetaDataCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtClass[] params = constructors[i].getParameterTypes();
      if (params.length > 0 && "java.lang.Class".equals(params[0].getName())) {
        constructors[i].insertBefore(
            "if ($1 != null) org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload($1);");
      }
    }
  }
}
