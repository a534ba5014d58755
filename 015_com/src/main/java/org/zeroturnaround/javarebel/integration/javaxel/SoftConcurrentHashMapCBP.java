/*
 * Makes BeanELResolver$SoftConcurrentHashMap a CacheCleaner. Each instance registers itself with
 * the integration when constructed, and its jrClearCache empties the map held in its map field.
 */
package org.zeroturnaround.javarebel.integration.javaxel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Customizes BeanELResolver$SoftConcurrentHashMap so its contents can be flushed.
 */
public class SoftConcurrentHashMapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    // adds an interface
    cc.addInterface(cp.get(CacheCleaner.class.getName()));

    // Only constructors calling super are patched, so an object built through this(...) chaining
    // registers once. The interface is added before this code compiles, so $0 already has the
    // CacheCleaner type.
    for (CtConstructor constructor: cc.getDeclaredConstructors()) {
      if (!constructor.callsSuper()) continue;
      
      constructor.insertAfter("IntegrationFactory.getInstance().addCacheCleaner($0);");
    }
    // add an implemented method
    cc.addMethod(CtNewMethod.make(
        "public void jrClearCache() {" +
        "  map.clear();" +
        "}", cc));
  }
}
