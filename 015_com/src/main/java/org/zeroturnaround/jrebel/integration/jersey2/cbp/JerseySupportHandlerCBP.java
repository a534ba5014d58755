/*
 * Makes Helidon's Jersey request handler call jrBeforeRequest on its enclosing container before
 * handling each request. This happens when the container carries the JrJerseyReloadCallback
 * interface and Jersey2Reloader is available.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JerseySupportHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    if (cp.getOrNull("org.glassfish.jersey.server.Jersey2Reloader") == null) {
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.integration.jersey2");
    cp.importPackage("io.helidon.webserver.jersey");

    // this$0 is the compiler-made reference to the enclosing instance. The instanceof check skips
    // the call when the outer class was not given the interface.
    ctClass.getDeclaredMethod("doAccept").insertBefore("if ( this$0 instanceof JrJerseyReloadCallback) {" +
          " ((JrJerseyReloadCallback)this$0).jrBeforeRequest();" +
        "}");

  }
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classloader) {
    return CachingPolicy.keyOnClasses(classPool, "org.glassfish.jersey.server.Jersey2Reloader");
  }
}
