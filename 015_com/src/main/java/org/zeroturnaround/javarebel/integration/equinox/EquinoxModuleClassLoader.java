/*
 * Makes an Equinox module class loader implement JrEquinoxModuleClassLoader by adding
 * findReloadableClass(String), which the classpath manager patch calls from findLocalClassImpl.
 * The added method returns an already loaded class, or otherwise the Integration's reloadable
 * lookup, all inside a lock. The lock is chosen when the code is generated: getClassLoadingLock
 * when that method is declared, otherwise lockClassName and unlockClassName. Loaders not
 * registered as parallel lock on themselves instead.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class EquinoxModuleClassLoader extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    cc.addInterface(pool.get(JrEquinoxModuleClassLoader.class.getName()));

    // $0 is the loader itself, so the Integration looks up reloadable classes for this loader.
    String body = // FIXME should we handle resulting null from integration#findReloadableClass?
        "Class result = findLoadedClass($1);" +
        "if (result != null) return result;" +
        "return IntegrationFactory.getInstance().findReloadableClass($0, $1);";

    String findClassCode;
    if (JavassistUtil.hasDeclaredMethod(cc, "getClassLoadingLock")) {
      //FIXME Splitting locking and finding into two methods may be usefull. However findReloadableClass is called out of getLoadingLock so parallel CL is not registered
      findClassCode =
          "if (this.isRegisteredAsParallel()) {" +
          "  synchronized (getClassLoadingLock($1)) {" + body +
          "  }" +
          "} else {" +
          "  synchronized (this) {" + body +
          "  }" +
          "}";
    } else {
      // initialLock ensures unlockClassName runs only when this call acquired the name lock.
      findClassCode =
          "if (this.isRegisteredAsParallel()) {" +
          "  boolean initialLock = lockClassName($1);" +
          "  try {" + body +
          "  } finally {" +
          "    if (initialLock)" +
          "      unlockClassName($1);" +
          "  }" +
          "} else {" +
          "  synchronized (this) {" + body +
          "  }" +
          "}";
    }

    cc.addMethod(CtNewMethod.make(
        "public Class findReloadableClass(String name) {" +
        findClassCode +
        "}", cc));
  }
}
