/*
 * Patches prepare so that each call named prepare inside it copies the origin of its first
 * argument onto its result, provided both implement JrType. Other calls run unchanged, and a
 * non-JrType argument or result is passed through as it is.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MethodRegistryDefaultCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {

    CBPs.process(cp, ctClass)
        .importClass(JrType.class)
        .instrument("prepare", CBPs.replaceMethodCall("prepare",
            "{" +
                "  $_ = $proceed($$);" +
                "  if ($_ instanceof JrType && $1 instanceof JrType) {" +
                "    ((JrType)$_).jrSetOrigin(((JrType)$1).jrGetOrigin());" +
                "  }" +
                "}"));

  }

}
