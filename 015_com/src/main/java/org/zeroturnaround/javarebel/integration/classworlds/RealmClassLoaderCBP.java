/*
 * Gives another classworlds loader the same ClassResourceSource methods and constructor
 * self-registration. process imports short package names and calls implementClassResourceSource to
 * add the interface and compile three lookup methods, then appends the registration call to every
 * constructor. The text of the local resources lookup is picked per class: findResources checks
 * the class being rewritten and emits a call to findResourcesDirect when that class declares one.
 */
package org.zeroturnaround.javarebel.integration.classworlds;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RealmClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.support");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The interface is added here, before the constructor edits, so the class already declares the
    // type that the registration cast names.
    implementClassResourceSource(pool, cc);
    
    CtConstructor[] css = cc.getConstructors();
    for (int i = 0; i < css.length; i++) {
      // Instead of overriding one constructor, we override all to make sure that class is registered.
      css[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }
  }

  private void implementClassResourceSource(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
    // implement ClassResoureSource
    cc.addInterface(pool.get(ClassResourceSource.class.getName()));
    cc.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) { " +
      "  return ResourceUtil.getClassResource(this, className);" +
      "}", cc));
    // This calls findResource without super, so an override of findResource in the rewritten class
    // is used; if it finds no URL the result is null.
    cc.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String resourcePath) { " +
      "  URL url = findResource(resourcePath); " +
      "  if (url == null) { " +
      "    return null;" +
      "  }" +
      "  return ResourceUtil.asResource(url);" +
      "}", cc));
    // The enumeration source is spliced in as text. A null or empty enumeration gives null;
    // otherwise ResourceUtil.asResources converts all of it.
    cc.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String resourcePath) { " +
      "  Enumeration en = " + findResources(cc) + "; " +
      "  if (en == null || !en.hasMoreElements()) { " +
      "    return null;" +
      "  }" +
      "  return ResourceUtil.asResources(en);" +
      "}", cc));
  }

  /**
   * This returns source text, not a result. getDeclaredMethod throws NotFoundException unless cc
   * itself declares a method of that name, whatever its signature, so an inherited
   * findResourcesDirect does not count and super.findResources is used instead.
   */
  private String findResources(CtClass cc) {
    try {
      cc.getDeclaredMethod("findResourcesDirect");
      return "findResourcesDirect(resourcePath)";
    } catch (NotFoundException e) {
      return "super.findResources(resourcePath)";
    }
  }
}
