package org.zeroturnaround.jrebel.wink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Patches WebSphere's stand-in application for the scanned resource classes (used where the
 * application subclasses javax.ws.rs.core.Application without listing its classes): the classes
 * it hands out are reloaded first, so a rebuilt application reads their current annotations.
 */
public class JAXRSDefaultApplicationSubclassProxyCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod getClasses = JavassistUtil.getDeclaredMethod(ctClass, "getClasses");
    // A proxy that inherits getClasses is left as it is.
    if (getClasses != null) {
      getClasses.insertAfter(
          "if ($_ != null) org.zeroturnaround.javarebel.integration.util.ReloaderUtil.checkAndReload($_);");
    }
  }
}
