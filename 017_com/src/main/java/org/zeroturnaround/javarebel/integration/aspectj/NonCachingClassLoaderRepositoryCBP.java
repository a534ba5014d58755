/*
 * Wraps loadJavaClass in a shared cache. A static map keyed by class loader holds, per loader, a
 * SoftHashMap from the method's first argument to the JavaClass it returned. The before hook
 * returns a cached result without running the method, and the after hook stores each new result.
 */
package org.zeroturnaround.javarebel.integration.aspectj;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

public class NonCachingClassLoaderRepositoryCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.aspectj.apache.bcel.classfile");
    cp.importPackage("org.aspectj.apache.bcel.util");

    // Because the map is static, the cache outlives each repository instance and is shared by all
    // repositories that use the same class loader.
    cc.addField(
      CtField.make(
        "private static final Map __map = new " + WeakIdentityHashMap.class.getName() + "();",
        cc
      )
    );

    CtMethod loadJavaClass = cc.getDeclaredMethod("loadJavaClass");
    // The lookup locks the shared map, so it is serialized with the store in the after hook.
    loadJavaClass.insertBefore(
      "synchronized (__map) {" +
      "  Map cache = (Map) __map.get(this.loaderRef.getClassLoader());" +
      "  if (cache != null) {" +
      "    JavaClass jc = (JavaClass) cache.get($1);" +
      "    if (jc != null)" + 
      "      return jc;" +
      "  }" +
      "}"
    );
    // This runs only when loadJavaClass returns normally. $_ is its result, and the per-loader
    // cache is created lazily on the first store.
    loadJavaClass.insertAfter(
      "synchronized (__map) {" +
      "  Map cache = (Map) __map.get(this.loaderRef.getClassLoader());" +
      "  if (cache == null) {" +
      "    cache = new NonCachingClassLoaderRepository$SoftHashMap();" +
      "    __map.put(this.loaderRef.getClassLoader(), cache);" +
      "  }" +
      "  cache.put($1, $_);" +
      "}"
    );
  }
}
