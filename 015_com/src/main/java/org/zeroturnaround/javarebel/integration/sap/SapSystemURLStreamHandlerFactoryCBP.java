/*
 * Replaces the body of a URL stream handler factory's loadClass so that it delegates to the first
 * still-reachable class loader held in its weakReferences collection.
 */
package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class SapSystemURLStreamHandlerFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.lang.ref");
    pool.importPackage("java.lang");
    
    // Iterating over an ArrayList copy lets cleared references be removed from weakReferences
    // without disturbing the loop. The first live loader loads the name, and null is returned when
    // none is left. For example, with a cleared reference followed by a live one, the first is
    // removed and the second loads the class.
    ctClass.getDeclaredMethod("loadClass").setBody("{List wr = new ArrayList(weakReferences); for (Iterator i = wr.iterator(); i.hasNext(); ) {" +
            "\n        WeakReference ref = (WeakReference) i.next();" +
            "\n        ClassLoader loader = (ClassLoader)ref.get();" +
            "\n        if (loader == null) {" +
            "\n          weakReferences.remove(ref);" +
            "\n        } else {" +
            "\n          return loader.loadClass($1);" +
            "\n        }" +
            "\n      }" +
            "  return null;}");
  }

}
