package org.zeroturnaround.jrebel.websphere.ejb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The web container's annotation helper injects servlets, filters and listeners and runs their
 * lifecycle callbacks. Before it looks at an object, the object's class is reloaded, so the helper
 * sees the injection points and callbacks of its current version.
 */
public class WASAnnotationHelperCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod[] methods = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod m = methods[i];
      CtClass[] params = m.getParameterTypes();
      boolean handlesObject = m.getName().startsWith("inject") || m.getName().startsWith("doPostConstruct") || m.getName().startsWith("doPreDestroy");
      if (handlesObject && params.length > 0 && "java.lang.Object".equals(params[0].getName()) && !m.isEmpty()) {
        m.insertBefore("if ($1 != null) org.zeroturnaround.javarebel.ReloaderFactory.getInstance().checkAndReload($1.getClass());");
      }
    }
  }
}
