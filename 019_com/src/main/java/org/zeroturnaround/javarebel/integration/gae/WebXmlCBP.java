/*
 * Rewrites the processed class so its declared validate method returns at once, discarding its
 * original body; Javassist's getDeclaredMethod throws if the class declares no such method.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebXmlCBP  extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("validate");
    m.setBody("return;");
  }
}
