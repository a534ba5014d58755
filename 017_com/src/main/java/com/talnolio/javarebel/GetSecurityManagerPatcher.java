/*
 * Prepends a check to the class's getSecurityManager method so that it returns null while the
 * reentry latch is active after startup.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Patcher for the getSecurityManager method.
 */
public class GetSecurityManagerPatcher extends JavassistClassBytecodeProcessor {

  public GetSecurityManagerPatcher() {}

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    CtMethod method = cc.getDeclaredMethod("getSecurityManager");

    // The startup check arrives from the plugin integration as a source expression and is spliced
    // in ahead of the latch test. If the condition is false, the original body runs.
    method.insertBefore("if (" + InternalFactory.getInstance().getPluginIntegration().startupDoneCheck() + " && " + ReentryLatch.class.getName() + "#isActive()) {" +
                        "  return null;" +
                        "}");
  }
}
