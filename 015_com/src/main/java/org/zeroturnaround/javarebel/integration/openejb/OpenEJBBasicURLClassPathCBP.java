/*
 * Patches a class-path helper so that, after it adds a URL or the jars from a File to a
 * URLClassLoader, IntegrationFactory reinitializes that loader. Each method is matched by its
 * exact parameter types. A method that is not found is skipped without error.
 */
package org.zeroturnaround.javarebel.integration.openejb;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class OpenEJBBasicURLClassPathCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    try {
      // $2 is the URLClassLoader argument. insertAfter adds the call only on normal return, so a
      // failed add does not trigger reinitialization.
      CtMethod method = cc.getDeclaredMethod("addJarToPath", pool.get(new String[]{URL.class.getName(), URLClassLoader.class.getName()}));
      method.insertAfter("{"
          + "  IntegrationFactory.getInstance().reinitializeClassLoader($2);"
          + "}");
    } catch (NotFoundException e) {
    }
    // The second lookup has its own try block, so a missing addJarToPath does not stop this method
    // from being patched.
    try {
      CtMethod method = cc.getDeclaredMethod("addJarsToPath", pool.get(new String[]{File.class.getName(), URLClassLoader.class.getName()}));
      method.insertAfter("{"
          + "  IntegrationFactory.getInstance().reinitializeClassLoader($2);"
          + "}");
    } catch (NotFoundException e) {
    }
  }
}
