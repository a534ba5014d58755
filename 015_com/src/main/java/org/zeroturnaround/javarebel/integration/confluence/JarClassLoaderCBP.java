/*
 * Rewrites a class loader's bytecode with Javassist in two ways. Each constructed instance
 * registers itself with the integration, using a ConfluenceClassResourceSource over the same
 * loader. Calls to findClass(String) first return an already loaded class, then a reloadable one,
 * and only then run the loader's own lookup.
 */
package org.zeroturnaround.javarebel.integration.confluence;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class JarClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    CtConstructor[] constructors = cc.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // insertAfter places the call at the end of each constructor body, so $0 is the fully built
      // loader when it is registered.
      constructors[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
              "  .registerClassLoader($0," +
              "     new org.zeroturnaround.javarebel.integration.confluence.ConfluenceClassResourceSource($0));");
    }
    // Both checks run inside one block synchronized on the loader; when both return null, the
    // original findClass body continues.
    cc.getDeclaredMethod("findClass", pool.get(new String[] {String.class.getName()})).insertBefore(
        "{" +
            "   synchronized ($0) {" +
            "      Class result = " +
            "        findLoadedClass($1);" +
            "      if (result != null)" +
            "        return result;" +
            "      result = " +
            "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
            "          .findReloadableClass($0, $1);" +
            "      if (result != null)" +
            "        return result;" +
            "    }" +
        "}"
    );
  }

}
