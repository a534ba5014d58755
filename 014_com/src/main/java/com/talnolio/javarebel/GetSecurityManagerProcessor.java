package com.talnolio.javarebel;

import com.talnolio.javarebel.internalsdk.InternalFactory;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes getSecurityManager return null once startup is done and
 * while NestingGuard is active.
 */
public class GetSecurityManagerProcessor extends JavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    CtMethod method = ctClass.getDeclaredMethod("getSecurityManager");
    // startupDoneCheck() yields a source expression that is spliced in as is. null is returned
    // only when both it and NestingGuard hold.
    method.insertBefore(
      "if (" + InternalFactory.getInstance().getPluginIntegration().startupDoneCheck() + " && " + NestingGuard.class.getName() + "#isActive()) {" +
      "  return null;" +
      "}");
  }
  
}
