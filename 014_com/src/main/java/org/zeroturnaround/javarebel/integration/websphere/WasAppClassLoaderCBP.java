/*
 * Rewrites a WebSphere application class loader class with Javassist so JRebel can register it,
 * look up reloadable classes first, expose its resources and run its class transformers as a
 * bytecode processor. process edits the class in place: it adds the ClassResourceSource interface
 * and resource getters, patches constructors that call super, and prefixes findClass;
 * processInstrumentation then adds the ClassBytecodeProcessor side. The URL fix, the ordered
 * resource map and the transformer guard apply only when the class declares no internalFindClass
 * and its superclass is not ContainerClassLoader. The static Class fields cache lookups made
 * through classForName.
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
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WasAppClassLoaderCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * Filled lazily by the ternary lookups below; each field holds one class resolved once through
   * classForName and then reused.
   */
  static Class resourceSourceClass;
  
  static Class hashMapClass;
  
  static Class classBytecodeProcessorClass;
  
  static Class weakUtilClass;
  
  static Class monitorUtilClass;
  
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as URL,
    // IntegrationFactory, ClassResourceSource and ResourceUtil.
    classPool.importPackage("java.util");
    classPool.importPackage("java.net");
    
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    classPool.importPackage("org.zeroturnaround.javarebel.support");
    
    ctClass.addInterface(classPool.get((resourceSourceClass == null ? (resourceSourceClass = classForName("org.zeroturnaround.javarebel.ClassResourceSource")) : resourceSourceClass).getName()));
    
    // The injected helper rewrites each "jar:file:...!/" URL in place into its inner file URL,
    // e.g. "jar:file:/a/b.jar!/" loses "jar:" and "!/" to become "file:/a/b.jar"; a null array is
    // ignored and other URLs are kept.
    ctClass.addMethod(CtNewMethod.make(
      "private static void fixURLS(URL[] urls) " +
      "{" +
      "  if (urls != null) {" +
      "    for (int i = 0; i < urls.length; i++) {" +
      "      URL u = urls[i];" +
      "      String s = u.toString();" +
      "      if (s.startsWith(\"jar:file:\") && s.endsWith(\"!/\")) {" +
      "        urls[i] = new URL(s.substring(4, s.length() - 2));" +
      "      }" +
      "    }" +
      "  }" +
      "}",
      ctClass
      ));
        
    // Stays null when the class has no internalFindClass; NotFoundException is swallowed because
    // absence is a case handled below, not an error.
    CtMethod internalFindClassMethod = null;
    try {
      internalFindClassMethod = ctClass.getDeclaredMethod("internalFindClass");
    } catch (NotFoundException e) {
    }
    
    // Together with a missing internalFindClass, a false value here selects the legacy path that
    // gets the URL fix, the LinkedHashMap swap and the transformers guard.
    boolean isOSGI = ctClass.getSuperclass().getName().equals("com.ibm.ws.classloading.internal.ContainerClassLoader");
    
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      // Constructors that delegate to this(...) are skipped, so the added code runs once per
      // instance, in the constructor that calls super.
      if (!ctConstructor.callsSuper()) continue;
      
      if (internalFindClassMethod == null && !isOSGI) {
        // Javassist places constructor insertBefore code right after the super call; the source
        // names a variable urls, so the constructor must have one in scope.
        ctConstructor.insertBefore("fixURLS(urls);");
      }
      
      // Runs after the constructor body, so the loader is registered only once built; the cast
      // relies on the interface added above.
      ctConstructor.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
    }

    if (internalFindClassMethod == null && !isOSGI) {
      CtMethod methodResources = ctClass.getDeclaredMethod("findResources");
      methodResources.instrument(new ExprEditor() {
        public void edit(NewExpr newExpr) throws CannotCompileException {
          if ((hashMapClass == null ? (hashMapClass = classForName("java.util.HashMap")) : hashMapClass).getName().equals(newExpr.getClassName())) {
            // LinkedHashMap with the same arguments keeps entries in insertion order, so resources
            // gathered by findResources are iterated in the order they were added.
            newExpr.replace("$_ = new java.util.LinkedHashMap($$);");
          }
        }
      });
    }  

    CtMethod methodFindClass = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    StringBuffer sbFindClass = new StringBuffer();
    if (internalFindClassMethod == null && !isOSGI) {
      // On the legacy path the appended block becomes the body of this if, so the prefix runs only
      // when the loader has transformers.
      sbFindClass.append("if (!this.transformers.isEmpty())");
    }
    // Under the loader's lock an already loaded class wins, then a reloadable one from JRebel;
    // when both are null the original findClass body runs.
    sbFindClass.append(
      "{" +
      "  synchronized ($0) {" +
      "    Class result = findLoadedClass($1);" +
      "    if (result != null)" +
      "      return result;" +
      "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
      "    if (result != null)" +
      "      return result;" +
      "  }" +
      "}"
    );
    methodFindClass.insertBefore(sbFindClass.toString());

    // Calls the superclass findResource directly, bypassing this class's own findResource.
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) {" +
      "  return ResourceUtil.asResource(super.findResource(name));" +
      "}"
      , ctClass
      ));

    // Maps a binary name to its resource path, e.g. "com.foo.Bar" becomes "com/foo/Bar.class".
    ctClass.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
      "  return getLocalResource(className.replace('.', '/') + \".class\");" +
      "}"
      , ctClass
      ));
 
    ctClass.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {" +
      "  return ResourceUtil.asResources(super.findResources(name));" +
      "}"
      , ctClass
      ));

    processInstrumentation(classPool, ctClass);
  }

  private void processInstrumentation(ClassPool classPool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(classPool.get((classBytecodeProcessorClass == null ? (classBytecodeProcessorClass = classForName("org.zeroturnaround.javarebel.ClassBytecodeProcessor")) : classBytecodeProcessorClass).getName()));
    
    CtConstructor[] ctConstructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      CtConstructor ctConstructor = ctConstructors[i];
      if (!ctConstructor.callsSuper()) continue;
      // Registers a weakly wrapped processor for the new loader, so the process method added below
      // is used as an integration processor.
      ctConstructor.insertAfter(
          "IntegrationFactory.getInstance().addIntegrationProcessor($0, " + (weakUtilClass == null ? (weakUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.WeakUtil")) : weakUtilClass).getName() + ".weakCBP($0), true);");
    }
    
    /* Instrument */

    CtMethod methodFindClass = ctClass.getDeclaredMethod("findClass");
    // Keys join the slash-form class name with the loader's identity hash, e.g. "com.foo.Bar" in a
    // loader hashed 42 gives "com/foo/Bar42", matching the key process builds from its classname.
    methodFindClass.insertBefore(
        "{" +
        (monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".exit($1.replace('.', '/') + System.identityHashCode($0));" +
        "}"
    );
    methodFindClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          // In the replacement $1 and $0 are the defineClass call's first argument and target, so
          // enter marks that name for that loader just before the real define proceeds.
          m.replace(
              "{" +
              (monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".enter($1.replace('.', '/') + System.identityHashCode($0));" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
    // The true flag makes this exit run as a finally block, so the key is released even when
    // findClass throws.
    methodFindClass.insertAfter(
        (monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".exit($1.replace('.', '/') + System.identityHashCode($0));",
        true);
    

    classPool.importPackage("com.ibm.ws.classloading");
    classPool.importPackage("com.ibm.wsspi.classloading");
    
    // While a key is active, meaning the class is being defined from the instrumented findClass,
    // the bytecode is returned untouched; otherwise each transformer runs in order on the dotted
    // name, each receiving the previous output.
    ctClass.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) " +
        "{" +
        "  if (" + (monitorUtilClass == null ? (monitorUtilClass = classForName("org.zeroturnaround.javarebel.integration.util.MonitorUtil")) : monitorUtilClass).getName() + ".isActive(classname + System.identityHashCode($0))) {" +
        "    return bytecode;" +
        "  }" +
        "  String dotClassName = classname.replace('/', '.');" +
        "  for (Iterator i = transformers.iterator(); i.hasNext(); ) {" +
        "    ClassTransformer transformer = (ClassTransformer) i.next();" +
        "    bytecode = transformer.transformClass(dotClassName, bytecode, null, this);" +
        "  }" +
        "  return bytecode;" +
        "}", ctClass
    ));
  }

  /**
   * Resolves through this class's own loader; a missing class surfaces as NoClassDefFoundError
   * with the original exception as cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
