/*
 * Rewrites a Jersey container class so it implements JrContainer and checks for reloads on each
 * request. Each instance gets a Jersey2Reloader that is created after construction. The reloader
 * is checked at the start of every service call and destroyed after destroy finishes. The added
 * jrReload passes the container's current configuration to its own reload method.
 * getJrConfiguration returns that same configuration cast to JrResourceConfig.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.core.jersey2.JrContainer;

/**
 * Make original container capable Jersey 2 reloading and supplied with additional methods
 * {@link #getJrConfiguration()}, {@link #getRealPath(String)} and {@link #jrReload()}
 */
public class GrizzlyHttpContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    // These imports let the Javassist source strings below use short names such as Jersey2Reloader
    // and JrResourceConfig.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.jersey2");

    ctClass.addInterface(cp.get(JrContainer.class.getName()));
    // Set only by the constructor insertion below, so service and destroy rely on every
    // construction path having assigned it.
    ctClass.addField(CtField.make("private Jersey2Reloader reloader;", ctClass));
    ctClass.addMethod(CtMethod.make("public void jrReload() {  reload(getConfiguration());}", ctClass));
    ctClass.addMethod(CtMethod.make("public String getRealPath(String path) {  return null;}", ctClass));
    ctClass.addMethod(CtMethod.make("public JrResourceConfig getJrConfiguration() {  return (JrResourceConfig) getConfiguration();}", ctClass));
    
    // The reloader receives the container itself, which it can reach through the added JrContainer
    // methods.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("reloader = new Jersey2Reloader(this);");
    
    // insertAfter runs after destroy's own body has completed, so the container is shut down
    // before its reloader is.
    ctClass.getDeclaredMethod("destroy").insertAfter("reloader.destroy();");
    // The check runs before the request body so a pending reload can happen before the request is
    // served.
    ctClass.getDeclaredMethod("service").insertBefore("reloader.beforeRequest();");
  }
  

}
