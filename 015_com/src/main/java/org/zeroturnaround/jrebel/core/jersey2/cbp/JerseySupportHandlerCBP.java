/*
 * Inserts a check at the start of doAccept. When the enclosing instance this$0 implements
 * JrJerseyReloadCallback, the check calls its jrBeforeRequest. Otherwise the instanceof test skips
 * the call.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.jersey2.JrJerseyReloadCallback;

/**
 * Lets the enclosing instance check for reloads before a request is accepted.
 */
public class JerseySupportHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    cp.importPackage(JrJerseyReloadCallback.class.getName());
    ctClass.getDeclaredMethod("doAccept").insertBefore("if ( this$0 instanceof JrJerseyReloadCallback) { ((JrJerseyReloadCallback)this$0).jrBeforeRequest();}");
  }
}
