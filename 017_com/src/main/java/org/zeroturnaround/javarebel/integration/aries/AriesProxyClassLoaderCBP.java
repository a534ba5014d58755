/*
 * Instruments the Aries proxy class loader so that the proxies it generates can be reloaded.
 * Constructors register the loader with IntegrationFactory, and findClass consults already loaded
 * and reloadable classes first. In createProxyClass, defineClass defines a reloadable class
 * whenever the superclass or an interface is in a reloadable hierarchy. Each such class gets a
 * ProxyReloader, which calls the added regenerateProxy when a dependency changes.
 */
package org.zeroturnaround.javarebel.integration.aries;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class AriesProxyClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // These imports let the injected source strings use short names such as List,
    // IntegrationFactory, ResourceUtil and InterfaceCombiningClassAdapter.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.apache.aries.proxy.impl.interfaces");

    cc.addInterface(cp.get(ClassResourceSource.class.getName()));
        
    CtConstructor[] cons = cc.getDeclaredConstructors();
    for (int i = 0; i < cons.length; i++) {
      CtConstructor con = cons[i];
      // Only constructors that call super, not ones delegating through this(...), get the
      // registration, so it runs once per instance after construction.
      if (con.callsSuper()) {
        con.insertAfter(
          "{" +
          "  IntegrationFactory.getInstance().registerClassLoader(this, this);" +
          "  IntegrationFactory.getInstance().disablePlugins(this);" +
          "}"
        );
      }
    }

    // A class already loaded by this loader is returned first, then one from the reloadable
    // lookup, before the original body runs; a null className skips both checks.
    cc.getDeclaredMethod("findClass").insertBefore(
      "if (className != null) {" +
      "  Class result = findLoadedClass(className);" +
      "  if (result != null)" +
      "    return result;" +
      "  result = IntegrationFactory.getInstance().findReloadableClass(this, className);" +
      "  if (result != null)" +
      "    return result;" +
      "}"
    );
        
    cc.addInterface(cp.get(JrAriesProxyClassLoader.class.getName()));

    // Implements JrAriesProxyClassLoader: it regenerates proxy bytes under the same class name and
    // redefines the existing class in place.
    cc.addMethod(
      CtNewMethod.make(
        "public void regenerateProxy(Class klass, Class superClass, Set interfaces) {" +
        "  InterfaceCombiningClassAdapter icca = new InterfaceCombiningClassAdapter(klass.getName(), this, superClass, interfaces);" +
        "  byte[] bytes = icca.generateBytes();" +
        "  IntegrationFactory.getInstance().redefineReloadableClass(klass, bytes);" +
        "}",
        cc
      )
    );

    // Holds a strong reference to each ProxyReloader created by this loader, in a synchronized
    // list.
    cc.addField(
      CtField.make(
        "private final List reloaders = Collections.synchronizedList(new ArrayList());", cc
      )
    );
        
    // Proxies over reloadable types are defined as reloadable and regenerated when their dependencies change
    CtMethod createProxyClass = cc.getDeclaredMethod("createProxyClass");
    createProxyClass.instrument(
      new ExprEditor() {
        @Override
        public void edit(MethodCall mc) throws CannotCompileException {
          if ("defineClass".equals(mc.getMethodName())) {
            // The code reads createProxyClass's locals interfaces and superclass, and $1, $2 and
            // $5 are defineClass's name, bytes and fifth argument. If no dependency is reloadable,
            // or the reloadable define returns null, the original defineClass runs via $proceed.
            mc.replace(
              "Class result = null;" + 
              "Set dependencies = new HashSet(interfaces);" + 
              "if (superclass != null)" +
              "  dependencies.add(superclass);" + 
              "if ("+ ReloaderUtil.class.getName() +".existsReloadableClassHierarchy((Class[]) dependencies.toArray(new Class[0]))) {" +
              "  result = IntegrationFactory.getInstance().defineReloadableClass(this, $1, $2, $5);" +
              "  if (result != null)" +
              "    reloaders.add(new " + ProxyReloader.class.getName() + "(this, result, superclass, interfaces));" +
              "}" +
              "if (result == null)" +
              "  result = $proceed($$);" +
              "$_ = result;"
            );
          }
        }
      }
    );


    // Added for ClassResourceSource: class resources come from ResourceUtil, while both local
    // resource lookups return null.
    cc.addMethod(
      CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "  return ResourceUtil.getClassResource(this, className);" +
        "}",
        cc
      )
    );

    cc.addMethod(
      CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  return null;" + 
        "}",
        cc
      )
    );

    cc.addMethod(
      CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  return null;" + 
        "}",
        cc
      )
    );
  }
}
