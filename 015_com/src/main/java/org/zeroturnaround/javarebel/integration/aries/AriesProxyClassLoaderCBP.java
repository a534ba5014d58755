/*
 * Rewrites the Aries proxy class loader so that proxies built over reloadable classes are
 * themselves defined as reloadable and are rebuilt when those classes change. Constructors
 * register the loader and disable plugins for it, and findClass first returns an already loaded or
 * reloadable class. In createProxyClass, defineClass is replaced: when the superclass or
 * interfaces form a reloadable hierarchy, the integration defines the class and a ProxyReloader is
 * kept in the added reloaders list. On a change, that reloader calls the added regenerateProxy,
 * which builds new bytes with InterfaceCombiningClassAdapter and redefines the class.
 */
package org.zeroturnaround.javarebel.integration.aries;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class AriesProxyClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.apache.aries.proxy.impl.interfaces");
    
    ctClass.addInterface(cp.get(ClassResourceSource.class.getName()));
    
    CtConstructor[] ctConsts = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConsts.length; i++) {
      CtConstructor constr = ctConsts[i];
      if (constr.callsSuper()) {
        constr.insertAfter("{" +
            "  IntegrationFactory.getInstance().registerClassLoader(this, this);" +
            "  IntegrationFactory.getInstance().disablePlugins(this);" +
            "}");
      }
    }
    
    // The injected check names the parameter className in source, so it compiles only if the class
    // file keeps local variable names. A null name skips straight to the original lookup.
    ctClass.getDeclaredMethod("findClass").insertBefore(
      "if (className != null) {" +
      "  Class result = findLoadedClass(className);" +
      "  if (result != null)" +
      "    return result;" +
      "  result = IntegrationFactory.getInstance().findReloadableClass(this, className);" +
      "  if (result != null)" +
      "    return result;" +
      "}");

    ctClass.addInterface(cp.get(JrAriesProxyClassLoader.class.getName()));
    
    ctClass.addMethod(CtNewMethod.make("" +
      "public void regenerateProxy(Class klass, Class superClass, Set interfaces) {" +
      "  InterfaceCombiningClassAdapter icca = new InterfaceCombiningClassAdapter(klass.getName(), this, superClass, interfaces);" +
      "  byte[] bytes = icca.generateBytes();" +
      "  IntegrationFactory.getInstance().redefineReloadableClass(klass, bytes);" +
      "}", ctClass));
    
    // This synchronized list holds a reference to each ProxyReloader created below, tying its
    // lifetime to the loader, because the reloader registers itself only through the wrapper from
    // WeakUtil.weakCEL.
    ctClass.addField(CtField.make("private final List reloaders = Collections.synchronizedList(new ArrayList());", ctClass));
    
    ctClass.getDeclaredMethod("createProxyClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
  
        if ("defineClass".equals(m.getMethodName())) {
          // The snippet reads createProxyClass's locals interfaces and superclass by name. For
          // example, a proxy of interface Foo with a null superclass has the dependency set {Foo}.
          // The integration is asked only if that set is reloadable, and the original defineClass
          // runs whenever result is still null.
          m.replace(
                  "Class result = null;" +
                  "Set dependencies = new HashSet(interfaces);" +
                  "if (superclass != null) " +
                    "dependencies.add(superclass);" +
                  "if (" + ReloaderUtil.class.getName() + ".existsReloadableClassHierarchy((Class[]) dependencies.toArray(new Class[0]))) {" +
                    "result = IntegrationFactory.getInstance().defineReloadableClass(this, $1, $2, $5);" +
                    "if (result != null)" +
                      "reloaders.add(new " + ProxyReloader.class.getName() + "(this, result, superclass, interfaces));" +
                  "}" +
                  "if (result == null)" +
                    "result = $proceed($$);" +
                  "$_ = result;"
            );
        }
      }
    });
    
    ctClass.addMethod(CtNewMethod.make("" +
            "public Resource getClassResource(String className) {" +
            "  return ResourceUtil.getClassResource(this, className);" +
            "}", ctClass));

    // The proxy loader exposes no local resources: both of these lookups return null, so only
    // getClassResource supplies content.
    ctClass.addMethod(CtNewMethod.make("" +
      "public Resource getLocalResource(String name) {" +
      "  return null;" +
      "}", ctClass));
    
    ctClass.addMethod(CtNewMethod.make("" +
      "public Resource[] getLocalResources(String name) {" +
      "  return null;" +
      "}", ctClass));

  }

}
