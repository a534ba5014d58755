package org.zeroturnaround.jrebel.weld1.weblogic.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Gives each web module injection archive the companion of the archive being built (see
 * CDIModuleExtensionCBP), reachable through jrGetCompanion().
 */
public class WebModuleInjectionArchiveCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    String companion = "org.zeroturnaround.jrebel.weld1.weblogic.JrInjectionArchiveCompanion";
    ctClass.addField(CtField.make("private " + companion + " _jrCompanion;", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      c.insertAfter("_jrCompanion = " + companion + ".current();");
    }
    ctClass.addMethod(CtNewMethod.make("public " + companion + " jrGetCompanion() { return _jrCompanion; }", ctClass));
  }
}
