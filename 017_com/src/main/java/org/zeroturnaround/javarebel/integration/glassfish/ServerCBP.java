/*
 * Rewrites the server class so that its run(boolean) method counts down ServerRunningLatch once
 * per instance after it returns normally.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ServerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // The flag starts false on each instance, so repeated run calls on one object count the latch
    // only once.
    ctClass.addField(new CtField(CtClass.booleanType, "lrTouched", ctClass), "false");
    CtMethod m = ctClass.getMethod("run", "(Z)V");
    m.insertAfter(
        "{" +
        "if (!lrTouched) {" +
        ServerRunningLatch.class.getName() + ".count();" + 
        "  lrTouched = true;" +
        "}" +
        "}");
  }

}
