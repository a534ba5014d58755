package org.zeroturnaround.jrebel.hk2.cbp;

import org.jvnet.hk2.internal.JrSystemDescriptor;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Lets ServiceLocatorImpl.rerife clear the reified flag of a {@code SystemDescriptor}, so that
 * the descriptor is reified again from the reloaded class.
 */
public class SystemDescriptorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CBPs.process(cp, ctClass)
        .skipIfNoField("reified")
        .addInterface(JrSystemDescriptor.class)
        .addMethod("public void setReified(boolean reified) {"
            + "  this.reified = reified;"
            + "}");
  }
}
