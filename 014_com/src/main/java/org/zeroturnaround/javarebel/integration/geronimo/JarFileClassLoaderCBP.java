/*
 * Turns a jar-based class loader into a ClassResourceSource and ties its life cycle to the
 * IntegrationFactory. process adds the interface and makes each constructor register the new
 * loader. It then patches class and resource lookup, adds the three interface methods, and makes
 * addURL/addURLs reinitialize and destroy unregister the loader. findClass is also scanned: each
 * class it instantiates whose name starts with the loader's name gets a FindClassCBP registered,
 * which later records where classes were found. classForName is also used by
 * XbeanEquinoxBundleClassLoaderCBP.
 */
package org.zeroturnaround.javarebel.integration.geronimo;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JarFileClassLoaderCBP extends JavassistClassBytecodeProcessor {
  /**
   * Lazily filled cache of the ClassResourceSource class; with no synchronization, concurrent
   * first calls may each do the lookup, getting the same class.
   */
  static Class classResourceSourceClass;
  static Class stringClass;
  
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // The interface is resolved with Class.forName and then fetched from the pool by name, so
    // pool.get fails if the pool cannot find it.
    ctClass.addInterface(pool.get((classResourceSourceClass == null ? classResourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource") : classResourceSourceClass).getName()));
    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // Both arguments are the new loader instance; insertAfter puts the call at the end of every
      // constructor, after its body has built the object.
      ctConstructors[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
    }

    processFinding(pool, ctClass);
    processUpdating(ctClass);
    processDestroy(ctClass);
  }
  
  private void processFinding(ClassPool pool, final CtClass cc) throws CannotCompileException, NotFoundException {
    // Unlike the resource methods, findClass may be inherited, since getMethod also searches
    // superclasses; a missing findClass fails the whole process.
    CtMethod findClass = cc.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    findClass.insertBefore(
        "{" +
            "  Class result = " +
            "    findLoadedClass($1);" +
            "  if (result != null)" +
            "    return result;" +
            "  result = " +
            "     IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  if (result != null)" +
            "    return result;" +
        "}");
        
    // This editor only inspects new-expressions and leaves the code unchanged; for a loader Foo, a
    // new Foo$1(...) inside findClass registers FindClassCBP for Foo$1.
    findClass.instrument(new ExprEditor() {
      public void edit(NewExpr expr) throws CannotCompileException {
        if (expr.getClassName().startsWith(cc.getName())) {
          IntegrationFactory.getInstance().addIntegrationProcessor(expr.getClassName(), new FindClassCBP());
        }
      }
    });
    
    try {
      // stringClass resolves to java.lang.String, so this looks up findResource(String); classes
      // not declaring it are left unpatched.
      CtMethod findResource = cc.getDeclaredMethod("findResource", pool.get(new String[] {(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass).getName()}));
      findResource.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResource($0, $1);" +
      "}");
    } catch (NotFoundException e) {}
    
    try {
      // The enumeration hook targets internalfindResources, not findResources; if it is not
      // declared, no enumeration hook is added.
      CtMethod findResources = cc.getDeclaredMethod("internalfindResources", pool.get(new String[] {(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass).getName()}));
      findResources.insertBefore("{" +
          "  Integration integration = IntegrationFactory.getInstance();" +
          "  if (integration.isResourceReplaced($0, $1))" +
          "    return integration.findResources($0, $1);" +
      "}");
    } catch (NotFoundException e) {}

    // getClassResource and getLocalResource implement ClassResourceSource by converting results
    // through ResourceUtil; getLocalResource calls findResource, which carries the hook above when
    // declared here.
    cc.addMethod(CtNewMethod.make(
        "public Resource getClassResource(String className) {" +
        "  return ResourceUtil.getClassResource(this, className);" +
        "}",
        cc
    ));
    cc.addMethod(CtNewMethod.make(
        "public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(findResource(name));" +
        "}",
        cc
    ));
    // getLocalResources must call whichever enumeration method exists: internalfindResources when
    // declared here, otherwise findResources.
    String findResourcesMethodName = "findResources";
    try {
      cc.getDeclaredMethod("internalfindResources", pool.get(new String[] {(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass).getName()}));
      findResourcesMethodName = "internalfindResources";
    } catch (NotFoundException e) {}
      
    cc.addMethod(CtNewMethod.make(
        "public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(" + findResourcesMethodName + "(name));" +
        "}",
        cc
    ));
  }
  
  /**
   * addURL and addURLs, when declared, each ask the factory to reinitialize this loader before
   * their own body runs; separate lookups mean one missing method does not skip the other.
   */
  private void processUpdating(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod addURL = ctClass.getDeclaredMethod("addURL");
      addURL.insertBefore(
          "{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
    }
    try {
      CtMethod addURL = ctClass.getDeclaredMethod("addURLs");
      addURL.insertBefore(
          "{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
    }
  }
  
  /**
   * destroy, when declared, unregisters the loader before its own cleanup runs, undoing the
   * constructor registration.
   */
  private void processDestroy(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod destroy = ctClass.getDeclaredMethod("destroy");
      destroy.insertBefore(
          "{" +
          "  IntegrationFactory.getInstance().unregisterClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {
    }
  }
  
  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError with the original as cause, so callers
   * need not declare a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }
  
  /**
   * Processor for the class created inside findClass; getResource calls in its run method are
   * wrapped so each resource found is recorded against the loader and class name. The private
   * constructor leaves creation to the enclosing class.
   */
  static class FindClassCBP extends JavassistClassBytecodeProcessor {
    
    private FindClassCBP() {
    }
    
    public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
      pool.importPackage("org.zeroturnaround.javarebel");
      pool.importPackage("org.zeroturnaround.javarebel.integration.util");
      
      CtMethod run = ctClass.getDeclaredMethod("run");
      run.instrument(new ExprEditor() {
        public void edit(MethodCall call) throws CannotCompileException {
          // The original call still runs through $proceed and its result is returned unchanged;
          // recording happens only for a non-null result, using its getUrl().
          if ("getResource".equals(call.getMethodName())) {
            // this$0 and val$className are the fields of the patched inner class
            call.replace(
                "{" +
                "  $_ = $proceed($$);" +
                "  if ($_ != null) {" +
                "    IntegrationFactory.getInstance().recordClassResource(this.this$0, this.val$className, $_.getUrl());" +
                "  }" +
            "}");
          }
        }
      });
    }
    
  }
  
}
