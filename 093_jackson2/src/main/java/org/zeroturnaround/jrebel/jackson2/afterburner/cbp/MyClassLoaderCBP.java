package org.zeroturnaround.jrebel.jackson2.afterburner.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jackson2.Jackson2VersionUtil;
import org.zeroturnaround.jrebel.jackson2.afterburner.JrMyClassLoader;

/**
 * This CBP is responsible of implementation of class {@code MyClassLoader}.
 * 
 * Rules of implementation are shared for Jackson 2.5 and Jackson 2.6.
 * The only difference between the two is 
 * method signature of {@code loadAndResolve}.
 * 
 */
public class MyClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader cl, final CtClass ctClass) throws Exception {
    // add import packages to ClassPool
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("java.security");
    cp.importPackage("java.util");

    // The interface must be in place before the constructor code is compiled, because
    // registerClassLoader(this, this) passes the loader as its own ClassResourceSource.
    implementClassResourceSource(cp, ctClass);

    // insert code to the implementation's constructor(s) to register the class loader
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Only constructors that call super register the loader, so a constructor delegating through
      // this(...) does not register it twice.
      if (constructor.callsSuper()) {
        constructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    implementJrMyClassLoader(cp, ctClass);
  }

  /**
   * Implement interface {@link ClassResourceSource}
   * defining methods of {@code getLocalResource}, {@code getLocalResources} and {@code getClassResource},
   * whose concrete implementation is empty.
   */
  private void implementClassResourceSource(final ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));

    // The stubs expose no resources: null for single lookups and an empty array for
    // getLocalResources.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
            "  return null;" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil#asResources(Collections.enumeration(Collections.emptyList()));" +
            "}", ctClass));
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
            "  return null;" +
            "}", ctClass));
  }

  /**
   * Add methods and interface to {@code MyClassLoader} so that it behaves like a reloadable class loader.
   * 
   * @see #implementDefineByStringName(ClassPool, CtClass)
   * @see #implementDefineByObject(ClassPool, CtClass)
   * @see #implementDefineByObjectStub(CtClass)
   * 
   */
  private void implementJrMyClassLoader(final ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrMyClassLoader.class.getName()));
    implementDefineByStringName(cp, ctClass);

    // Both branches add defineRelodableClass so every JrMyClassLoader method exists. On 2.5 it
    // returns null; the 2.5 path calls defineReloadableClass instead.
    if (Jackson2VersionUtil.isJackson26OrNewer(cp)) {
      implementDefineByObject(cp, ctClass);
    }
    else {
      implementDefineByObjectStub(ctClass);
    }

  }

  /**
   * With _cfgUseParentLoader set, the parent is tried first. An exception or a null result falls
   * through to defining the class in this loader. resolveClass runs only on a non-null class, and
   * null can still be returned.
   */
  private void implementDefineByStringName(final ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(
        "public Class defineReloadableClass(String className, byte[] bytecode) {" +
            "  Integration integration = IntegrationFactory.getInstance();" +
            "  if (_cfgUseParentLoader) {" +
            "    try {" +
            "      Class clazz = integration.defineReloadableClass(getParent(), className, bytecode, null);" +
            "      if (clazz != null) {" +
            "        return clazz;" +
            "      }" +
            "    }" +
            "    catch (Exception e) { }" +
            "  }" +
            "  Class clazz = integration.defineReloadableClass(this, className, bytecode, null);" +
            "  if (clazz != null) {" +
            "    resolveClass(clazz);" +
            "  }" +
            "  return clazz;" +
            "}", ctClass));
  }

  /**
   * Implementation of method {@code defineRelodableClass} for Jackson 2.6+.
   * Information of target class name, which is passed as {@code String className} before 2.6,
   * is now encapsulated in input parameter {@code ClassName name}.
   * 
   * The signature change happens in Jackson 2.6:
   * from {@code loadAndResolve(String, byte[])} to
   * {@code loadAndResolve(ClassName, byte[])}.
   */
  private void implementDefineByObject(final ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    // This import is added only on 2.6+, where ClassName exists; on older versions the injected
    // source would fail to compile.
    cp.importPackage("com.fasterxml.jackson.module.afterburner.util");

    // A class already loaded under the dotted name is returned as is, which keeps repeated calls
    // from defining it twice. Otherwise the template name in the bytecode is replaced with the
    // real name before definition.
    ctClass.addMethod(CtNewMethod.make(
        "public Class defineRelodableClass(Object name, byte[] bytecode){" +
            "  ClassName className = (ClassName) name;" +
            "  String dottedName = className.getDottedName();" +
            // Check if target class is already loaded
            "  Class old = this.findLoadedClass(dottedName);" +
            "  if (old != null) {" +
            "    return old;" +
            "  }" +
            // Modify bytecode
            "  replaceName(bytecode, className.getSlashedTemplate(), className.getSlashedName());" +
            "  return defineReloadableClass(dottedName, bytecode);" +
            "}"
        , ctClass));
  }

  /**
   * Implementation of this method is a stub just for compatibility with jackson 2.5
   */
  private void implementDefineByObjectStub(final CtClass ctClass) throws CannotCompileException {
    // implementation of defineRelodableClass, which is empty
    // this method is introduced just for compatibility with jackson 2.5
    ctClass.addMethod(CtNewMethod.make(
        "public Class defineRelodableClass(Object o, byte[] bytecode){" +
            "  return null;" +
            "}"
        , ctClass));
  }
}
