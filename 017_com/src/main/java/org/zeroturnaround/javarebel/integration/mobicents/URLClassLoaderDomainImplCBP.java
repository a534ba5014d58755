/*
 * Rewrites a class loader class at load time so the reloading integration can use it. The class is
 * made to implement ClassResourceSource, and each constructor that reaches a superclass
 * constructor registers the new instance with IntegrationFactory. Catch handlers for Throwable in
 * findClass are edited to rethrow certain exceptions, and three resource methods are added. The
 * added getLocalResource and getLocalResources wrap the class's own findResourceLocally and
 * findResourcesLocally, so the target class must declare both, or compiling the added source fails
 * and process throws.
 */
package org.zeroturnaround.javarebel.integration.mobicents;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.Handler;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class URLClassLoaderDomainImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * The imports must come before any insertAfter or CtNewMethod.make call, because the injected
   * source strings use the short names IntegrationFactory, Resource and ResourceUtil.
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The Class object is looked up once and kept in a static field; only its name is used, to
    // fetch the matching CtClass from the pool.
    ctClass.addInterface(pool.get((classResourceSourceClass == null ? (classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : classResourceSourceClass).getName()));

    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Constructors that delegate to this(...) are skipped, so an object built through a chain of
      // constructors registers once. insertAfter runs only on normal return, after the superclass
      // is initialized.
      if (ctConstructors[i].callsSuper()) {
        ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader(this, this);");
      }
    }

    // If findClass is not declared by this class, getDeclaredMethod throws NotFoundException and
    // process fails.
    ctClass.getDeclaredMethod("findClass").instrument(new ExprEditor() {
      public void edit(Handler handler)
          throws CannotCompileException {
        try {
          // A handler type that the pool cannot resolve raises NotFoundException, which is caught
          // below and leaves that handler unchanged.
          CtClass cls = handler.getType();
          // Handlers with a null type are skipped.
          if (cls != null) {
            if ((throwableClass == null ? (throwableClass = classForName("java.lang.Throwable")) : throwableClass).getName().equals(cls.getName())) {
              // A catch-all handler in findClass would swallow exceptions from the
              // com.talnolio.javarebel classes, so those are rethrown before the handler
              // body runs.
              handler.insertBefore(
                  "{" +
                      "  if ($1.getClass().getName().startsWith(\"com.talnolio.javarebel\")) " +
                      " throw $1;" +
                      "}");
            }
          }
        } catch (NotFoundException e) {
        }
      }
    });

    // getClassResource hands the lookup to ResourceUtil with this loader and the class name.
    ctClass.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
            "  return ResourceUtil.getClassResource(this, className);" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
            "  return ResourceUtil.asResource(findResourceLocally(name));" +
            "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
            "  return ResourceUtil.asResources(findResourcesLocally(name));" +
            "}",
        ctClass));
  }

  static Class classResourceSourceClass;
  static Class throwableClass;

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError with the original as cause,
   * so the cached lookups can sit inside expressions.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }  catch (ClassNotFoundException ex) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }
}
