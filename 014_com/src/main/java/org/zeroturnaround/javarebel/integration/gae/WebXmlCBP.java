/*
 * Replaces the body of the class's validate method with a bare return, so every call does nothing;
 * getDeclaredMethod throws when the class declares no validate method.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Disables validation of the web.xml file.
 */
public class WebXmlCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    CtMethod m = ct.getDeclaredMethod("validate");
    m.setBody("return;");
  }
}
