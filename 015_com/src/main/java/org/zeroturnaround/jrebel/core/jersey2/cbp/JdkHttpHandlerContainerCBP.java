/*
 * Rewrites a JDK HTTP server Jersey container so it implements JrContainer and owns a
 * Jersey2Reloader created after construction. The reloader is checked at the start of each handle
 * call. jrReload passes the container's current configuration into its own reload method, and
 * getJrConfiguration returns that configuration cast to JrResourceConfig.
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
public class JdkHttpHandlerContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.jersey2");

    ctClass.addInterface(cp.get(JrContainer.class.getName()));
    // Assigned only by the constructor insertion below; handle dereferences it without a null
    // check.
    ctClass.addField(CtField.make("private Jersey2Reloader reloader;", ctClass));
    ctClass.addMethod(CtMethod.make("public void jrReload() {  reload(getConfiguration());}", ctClass));
    ctClass.addMethod(CtMethod.make("public String getRealPath(String path) {  return null;}", ctClass));
    ctClass.addMethod(CtMethod.make("public JrResourceConfig getJrConfiguration() {  return (JrResourceConfig) getConfiguration();}", ctClass));
    
    // The reloader is given the container, through which it can call jrReload and
    // getJrConfiguration.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("reloader = new Jersey2Reloader(this);");
    
    // Placing the check before the handler body lets a reload finish before the exchange is
    // processed.
    ctClass.getDeclaredMethod("handle").insertBefore("reloader.beforeRequest();");
  }
  

}
