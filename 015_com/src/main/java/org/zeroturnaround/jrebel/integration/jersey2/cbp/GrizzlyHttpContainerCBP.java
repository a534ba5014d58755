/*
 * Makes the Grizzly Jersey container reloadable, but only when the class pool can see
 * Jersey2Reloader; otherwise the class is left unchanged. The rewrite adds the JrContainer
 * interface, a reloader field, a jrReload method that reloads with the current configuration, and
 * a getRealPath that returns null. The reloader is created after construction, called before each
 * service call, and destroyed after destroy runs.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class GrizzlyHttpContainerCBP  extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // Checking first keeps the injected code from referring to a class that cannot be resolved.
    if (pool.getOrNull("org.glassfish.jersey.server.Jersey2Reloader") == null) {
      // Jersey2Reloader isn't available
      return;
    }

    pool.importPackage("java.util");
    pool.importPackage("org.glassfish.jersey.server");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.jrebel.integration.jersey2");
    
    ctClass.addInterface(pool.get("org.glassfish.jersey.server.JrContainer"));
    ctClass.addField(CtField.make("private Jersey2Reloader reloader;", ctClass));
    String code = "public void jrReload() {" + 
                  "  reload(getConfiguration());" + 
                  "}";
    ctClass.addMethod(CtMethod.make(code, ctClass));
    
    code = "public String getRealPath(String path) {" + 
           "  return null;" + 
           "}";
    ctClass.addMethod(CtMethod.make(code, ctClass));
    
    // The field must be set during construction, because the code injected into service and
    // destroy dereferences it without a null check.
    CBPs.process(pool, ctClass).insertAfterLeafCtors("reloader = new Jersey2Reloader(this);");
    ctClass.getDeclaredMethod("destroy").insertAfter("reloader.destroy();");
    ctClass.getDeclaredMethod("service").insertBefore("reloader.beforeRequest();");
  }

  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool pool, ClassLoader loader) {
    // The cache key includes Jersey2Reloader because the rewritten output depends on whether that
    // class exists.
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnClasses(pool, "org.glassfish.jersey.server.Jersey2Reloader");
  }
}
