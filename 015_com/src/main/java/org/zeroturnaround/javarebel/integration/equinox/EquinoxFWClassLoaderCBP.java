/*
 * Adjusts an Equinox framework class loader. It registers a configuration filter that excludes
 * classes whose names start with com.springsource. from management. Where childFirst is declared,
 * it makes that method return false for names under the two agent prefixes, so those names are not
 * loaded child-first.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class EquinoxFWClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    ConfigurationFactory.getInstance().addExcludeManagedFilter(new ClassIdentityFilter() {
      public boolean matches(ClassLoader loader, String className) {
        return className.startsWith("com.springsource.");
      }
    });

    try {
      CtMethod childFirstMethod = cc.getDeclaredMethod("childFirst");
      // $1 is the name passed to childFirst; other names reach the original check.
      childFirstMethod.insertBefore(
        "{" +
        "  if ($1.startsWith(\"com.talnolio.javarebel.\") || $1.startsWith(\"org.zeroturnaround.\")) {" +
        "    return false;" +
        "  }" +
        "}");
    } catch (NotFoundException e) {}
  }
}
