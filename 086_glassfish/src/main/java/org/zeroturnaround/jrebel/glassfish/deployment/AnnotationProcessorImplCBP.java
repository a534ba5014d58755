/*
 * Rewrites the annotation processor class in two ways. Its single-argument process method is
 * wrapped to run inside a named monitor, and its two-argument process method first asks the
 * reloader to check the Class it is given. The one-argument method is looked up with the
 * org.glassfish.apf ProcessingContext and then with the com.sun.enterprise one. If neither exists,
 * the wrap is skipped; if the two-argument form is missing, that hook is skipped too.
 */
package org.zeroturnaround.jrebel.glassfish.deployment;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AnnotationProcessorImplCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtMethod orig = null;
    try {
      orig = ctClass.getDeclaredMethod("process", cp.get(new String[] {
        "org.glassfish.apf.ProcessingContext"
      }));
    } catch (NotFoundException e) {
    }
    if (orig == null) {
      try {
        orig = ctClass.getDeclaredMethod("process", cp.get(new String[] {
        "com.sun.enterprise.deployment.annotation.ProcessingContext"
      }));
      } catch (NotFoundException e) {
      }
    }
    if (orig != null) {
      // The copy must be taken before setBody replaces orig, so __process keeps the original code
      // and the new body can delegate to it. $$ forwards every argument unchanged.
      CtMethod newMethod = CtNewMethod.copy(orig, "__process", ctClass, null);
      ctClass.addMethod(newMethod);

      orig.setBody("{" +
              "  String monitorId = \"gfejb-rescan-annotation\";" +
              "  MonitorUtil.enter(monitorId);" +
              "  try {" +
              "    return __process($$);" +
              "  }" +
              "  finally {" +
              "    MonitorUtil.exit(monitorId);" +
              "  }" +
              "}");
    }
    try {
      // Only the org.glassfish.apf signature is tried here. $2 in the inserted code is the Class
      // argument.
      CtMethod origReload = ctClass.getDeclaredMethod("process", cp.get(new String[] {
        "org.glassfish.apf.ProcessingContext",
        (javaLangClass == null ? javaLangClass = classForName("java.lang.Class") : javaLangClass).getName()
      }));
      origReload.insertBefore("ReloaderFactory.getInstance().checkAndReload($2);");
    } catch (NotFoundException e) {
    }
  }

  /**
   * Lazily filled cache of java.lang.Class, used by the signature lookup above.
   */
  static Class javaLangClass;

  /**
   * Converts a checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping the
   * original exception as its cause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

}
