package org.zeroturnaround.jrebel.weld2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Implements JrBeanArchiveBuilder: the builder remembers the directories it scanned, so that the archive
 * built from it can rescan them.
 */
public class BeanArchiveBuilderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get("org.jboss.weld.environment.deployment.JrBeanArchiveBuilder"));
    ctClass.addField(CtField.make("private final java.util.Set _jrScanned = new java.util.LinkedHashSet();", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrAddScanned(java.io.File directory) { _jrScanned.add(directory); }", ctClass));
    ctClass.addMethod(CtNewMethod.make("public java.util.Collection jrGetScanned() { return _jrScanned; }", ctClass));
  }
}
