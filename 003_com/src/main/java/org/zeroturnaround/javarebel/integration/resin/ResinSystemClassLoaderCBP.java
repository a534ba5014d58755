/*
 * Patches Resin's system class loader so that initializing the class marks the patch as enabled.
 * When loadClassImpl is present, it first returns an already loaded class or a reloadable one from
 * the integration before running its original lookup.
 */
package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Marks the Resin patch as enabled when the system class loader is initialized
 * and lets it look up reloadable classes.
 */
public class ResinSystemClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.resin");
    // makeClassInitializer yields the static initializer, creating it if needed. Appending
    // setEnabled there makes ResinPatchHelper.checkEnabled stay silent once this patched class is
    // initialized.
    CtConstructor init = clazz.makeClassInitializer();
    init.insertAfter("ResinPatchHelper.setEnabled();");
    try {
      CtMethod findClass = clazz.getDeclaredMethod("loadClassImpl");
      // This is the same guard as in the dynamic class loader patch, run under the loader's lock
      // with $1 as the name. A missing loadClassImpl is skipped.
      findClass.insertBefore(
          "{ synchronized ($0) {" +
          "    Class result =" +
          "      findLoadedClass($1);" +
          "    if (result != null)" +
          "      return result;" +
          "    result = " +
          "      IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null)" +
          "      return result;" +
          "}}");
    } catch (NotFoundException e) {
      // method not exist, ignore
    }
  }

}
