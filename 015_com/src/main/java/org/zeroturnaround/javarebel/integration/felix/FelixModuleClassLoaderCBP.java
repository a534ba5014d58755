/*
 * Registers every instance of the Felix module class loader with the integration. It also makes
 * findClass(String) check already-loaded and reloadable classes before Felix's own lookup.
 */
package org.zeroturnaround.javarebel.integration.felix;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FelixModuleClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    // Register classloader 
    CtConstructor[] constructors = ctClass.getConstructors();
    // Every constructor is hooked, so no creation path skips registration. The call runs after the
    // constructor body and passes the enclosing instance this$0 cast to ClassResourceSource.
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) this$0);");
    }

    // Reloadable class loading
    ctClass.getDeclaredMethod("findClass", classPool.get(new String[]{String.class.getName()}))
        .insertBefore("{"
            + "  synchronized($0) {"
            + "    Class result = "
            + "      findLoadedClass($1);"
            + "    if (result != null)"
            + "      return result;"
            + "    result = "
            + "       IntegrationFactory.getInstance().findReloadableClass($0, $1);"
            + "    if (result != null)"
            + "      return result;"
            + "  }"
            + "}");
  }

}
