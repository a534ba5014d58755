/*
 * Adds a per-class-loader cache of loaded JavaClass objects to the repository class by
 * instrumenting loadJavaClass. A static map, keyed by the class loader that loaderRef returns,
 * holds one SoftHashMap per loader. Code inserted before the method returns a cached entry, and
 * code inserted after stores each result under the requested name. Both sides lock the shared map.
 */
package org.zeroturnaround.javarebel.integration.aspectj;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * <code>org.aspectj.apache.bcel.util.NonCachingClassLoaderRepository</code> transformer
 * that caches loaded classes per class loader.
 */
public class NonCachingClassLoaderRepositoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // These imports let the inserted source name Map, JavaClass and the nested SoftHashMap without
    // package prefixes.
    cp.importPackage("java.util");
    cp.importPackage("org.aspectj.apache.bcel.classfile");
    cp.importPackage("org.aspectj.apache.bcel.util");

    // Static, so all repository instances that report the same loader share one cache.
    CtField mapField = CtField.make("private static final Map __map = new " + WeakIdentityHashMap.class.getName() + "();", ct);
    ct.addField(mapField);


    CtMethod cm = ct.getDeclaredMethod("loadJavaClass");
    // Runs when the original body returns normally. It creates the loader's cache on first use,
    // then stores $_, the loaded class, under $1, the requested name. A repeated name overwrites
    // the earlier entry.
    cm.insertAfter("synchronized (__map) {" +
        "Map cache = (Map) __map.get(this.loaderRef.getClassLoader());" +
        "if (cache == null) {" +
          "cache = new NonCachingClassLoaderRepository$SoftHashMap();" +
          "__map.put(this.loaderRef.getClassLoader(), cache);" +
        "}" +
        "cache.put($1, $_);" +
      "}");

    // On a hit the method returns before the original body runs, so the load is skipped. A miss,
    // or a loader with no cache yet, falls through to the normal load.
    cm.insertBefore("synchronized (__map) {" +
        "Map cache = (Map) __map.get(this.loaderRef.getClassLoader());" +
        "if (cache != null) {" +
          "JavaClass jc = (JavaClass) cache.get($1);" +
          "if (jc != null)" +
            "return jc;" +
        "}" +
      "}");
  }
}
