/*
 * Turns a WebSphere application class loader into a ClassResourceSource and registers each
 * instance with the integration after construction. It patches in one of two ways, depending on
 * whether the class declares internalFindClass. If it does, class lookups first ask the
 * integration for a reloadable class. If it does not, constructor URLs are normalised and
 * findResources results are wrapped. Both cases add the three resource accessors that the
 * interface requires, built on the superclass's findResource and findResources.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WasAppClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(
  ClassPool cp,
  ClassLoader cl,
  CtClass clazz)
  throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // The three resource accessors added at the end implement this interface, so the cast in the
    // constructor registration holds.
    clazz.addInterface(cp.get(ClassResourceSource.class.getName()));
    // We fixup things like jar:file:/usr/wsadmin/../myjar!/
    clazz.addMethod(CtNewMethod.make(
      "private static void fixURLS(URL[] urls) {" +
      "  if (urls != null) {" +
      "    for (int i = 0; i < urls.length; i++) {" +
      "      URL u = urls[i];" +
      "      String s = u.toString();" +
      "      if (s.startsWith(\"jar:file:\") && s.endsWith(\"!/\")) {" +
      "        urls[i] = new URL(s.substring(4, s.length() - 2));" +
      "      }" +
      "    }" +
      "  }" +
      "}"
    , clazz));

    // A null value here marks the loader variant without internalFindClass, and it selects the
    // later branches.
    CtMethod internalFindMethod = null;
    try {
      internalFindMethod = clazz.getDeclaredMethod("internalFindClass");
    } catch (NotFoundException e) {
      // It's ok - this class loader has no internalFindClass method.
    }

    CtConstructor[] ctors = clazz.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      CtConstructor ctor = ctors[i];
      // Only constructors that call a superclass constructor are patched, not those that delegate
      // to another constructor of this class.
      if (ctor.callsSuper()) {
        if (internalFindMethod == null) {
          // The injected code refers to a constructor variable named urls.
          ctor.insertBefore("fixURLS(urls);");
        }
        ctor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
    }

    if (internalFindMethod == null) {
      CtMethod method = clazz.getDeclaredMethod("findResources");
      method.instrument(new ExprEditor() {
        public void edit(MethodCall mc) throws CannotCompileException {
          if ("getResources".equals(mc.getMethodName())) {
            // Each getResources result inside findResources is wrapped in a CompositeEnumeration.
            mc.replace("$_ = new CompositeEnumeration($proceed($$));");
          }
        }
      });
    }

    if (internalFindMethod != null) {
      // If the integration returns a class for this name, it is returned and the original lookup
      // is skipped.
      internalFindMethod.insertBefore(
        "Class result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "if (result != null) {" +
        "  return result;" +
        "}"
      );
    }

    clazz.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) {" +
      "  return ResourceUtil.asResource(super.findResource(name));" +
      "}"
    , clazz));

    clazz.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      "  return getLocalResource(className.replace('.', '/') + \".class\");" +
      "}"
    , clazz));

    clazz.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {" +
      "  return ResourceUtil.asResources(super.findResources(name));" +
      "}"
    , clazz));
  }
}
