/*
 * Makes the application class loader serve reloadable classes and expose its resources. process
 * adds ClassResourceSource, registers each instance with IntegrationFactory after construction,
 * and injects findReloadableClass lookups into findClass. Which edits apply depends on the
 * loader's shape: whether internalFindClass exists, whether the superclass is
 * ContainerClassLoader, and whether findClass takes a DelegatePolicy. processInstrumentation then
 * adds ClassBytecodeProcessor, which feeds bytecode through the loader's transformers unless a
 * monitor marks the class as being defined.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import java.util.HashMap;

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
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class WasAppClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    ct.addInterface(cp.get(ClassResourceSource.class.getName()));

    // fixURLS turns a jar URL naming a whole archive into the archive URL: jar:file:/x.jar!/
    // becomes file:/x.jar, because substring(4, length-2) drops "jar:" and the trailing "!/". Null
    // arrays and other URLs are left alone, and the array is changed in place.
    ct.addMethod(CtNewMethod.make(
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
  			"}", ct));

    // A missing internalFindClass, together with a superclass other than the container loader,
    // selects the variant that gets fixURLS, the LinkedHashMap swap and the transformers guard.
    CtMethod internalFindClassMethod = null;
    try {
      internalFindClassMethod = ct.getDeclaredMethod("internalFindClass");
    } catch (NotFoundException ignored) {}

    boolean superIsContainer = ct.getClassFile().getSuperclass().equals("com.ibm.ws.classloading.internal.ContainerClassLoader");
    
    CtConstructor[] constructors = ct.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      // Only constructors that call super are patched; one that delegates with this(...) ends in
      // one that does, so each instance is registered once.
      if(c.callsSuper()) {
        // The injected source names the constructor parameter urls, and Javassist places
        // insertBefore code ahead of the super call, so the array is fixed before the superclass
        // constructor runs.
        if (internalFindClassMethod == null && !superIsContainer) c.insertBefore("fixURLS(urls);");
        // The cast holds because addInterface above made the class a ClassResourceSource, and the
        // methods added below implement it.
        c.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
    }

    if (internalFindClassMethod == null && !superIsContainer) {
      // Use LinkedHashMap instead of HashMap in findResources
      ct.getDeclaredMethod("findResources").instrument(new ExprEditor() {
        public void edit(final NewExpr newExpr) throws CannotCompileException {
          // LinkedHashMap keeps insertion order, so results come back in the order found rather
          // than in hash order; $$ passes on any constructor arguments.
          if (HashMap.class.getName().equals(newExpr.getClassName())) {
            newExpr.replace("$_ = new java.util.LinkedHashMap($$);");
          }
        }
      });
    }

    // Lookup of the findClass(String, DelegatePolicy, boolean) overload; a null result sends
    // control to the simpler findClass patch in the else branch.
    CtMethod m = JavassistUtil.getDeclaredMethod(ct, "findClass", String.class.getName(), "com.ibm.ws.classloading.internal.LibertyLoader$DelegatePolicy", boolean.class.getName());
    if (m != null) {
      cp.importPackage("com.ibm.ws.classloading.internal");
      try {
        // Reloadable classes are checked first unless the loader is parent-first, the parent has
        // not been searched yet and a parent exists. The lookup runs holding the loader's monitor;
        // a found class returns early, otherwise the original body runs.
        m.insertBefore("if (!isParentFirst() || $2 == LibertyLoader.DelegatePolicy.searchedParent || parent == null) {" +
            "  Class result = null;" +
            "  synchronized ($0) {" +
            "    result = findLoadedClass($1);" +
            "    if (result == null)" +
            "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  }" +
            "  if (result != null)" +
            "    return result;" +
            "}");
      } catch (CannotCompileException e) {
        // If the first guard does not compile against this class, this simpler one checks
        // reloadable classes whenever the policy is anything but checkParent.
        m.insertBefore("if ($2 != LibertyLoader.DelegatePolicy.checkParent) {" +
            "  Class result = null;" +
            "  synchronized ($0) {" +
            "    result = findLoadedClass($1);" +
            "    if (result == null)" +
            "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  }" +
            "  if (result != null)" +
            "    return result;" +
            "}");
      }
      // Calls that findClass makes to other lookups get a reloadable-class fallback, so a class
      // they cannot find can still come from this loader.
      m.instrument(new ExprEditor() {
        public void edit(MethodCall mc) throws CannotCompileException {
          if ("findClassCommonLibraryClassLoaders".equals(mc.getMethodName())) {
            // A ClassNotFoundException from the common-library lookup is caught; a reloadable
            // class found instead is returned from findClass, otherwise the exception is rethrown.
            // A null result gets the same fallback but stays in findClass.
            mc.replace("try {" +
                "  $_ = $proceed($$);" +
                "} catch (ClassNotFoundException e) {" +
                "  Class result = null;" +
                "  synchronized ($0) {" +
                "    result = findLoadedClass($1);" +
                "    if (result == null)" +
                "      result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                "  }" +
                "  if (result != null)" +
                "    return result;" +
                "  throw e;" +
                "}" +
                "if ($_ == null) {" +
                "  synchronized ($0) {" +
                "    $_ = findLoadedClass($1);" +
                "    if ($_ == null)" +
                "      $_ = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                "  }" +
                "}");
          } else if ("loadClass".equals(mc.getMethodName())) {
              // A ClassNotFoundException here is discarded and the null-result fallback decides.
              // Unlike the branch above, the lock and lookup use this, the loader being patched,
              // not $0, the call's receiver.
              mc.replace("try {" +
                      "  $_ = $proceed($$);" +
                      "} catch (ClassNotFoundException e) {}" +
                      "if ($_ == null) {" +
                      "  synchronized (this) {" +
                      "    $_ = this.findLoadedClass($1);" +
                      "    if ($_ == null)" +
                      "      $_ = IntegrationFactory.getInstance().findReloadableClass(this, $1);" +
                      "  }" +
                      "}");
          } else if ("loadClassNoException".equals(mc.getMethodName())) {
              // No try block is added here; only a null result triggers the fallback.
              mc.replace("$_ = $proceed($$);" +
                      "if ($_ == null) {" +
                      "  synchronized (this) {" +
                      "    $_ = this.findLoadedClass($1);" +
                      "    if ($_ == null)" +
                      "      $_ = IntegrationFactory.getInstance().findReloadableClass(this, $1);" +
                      "  }" +
                      "}");
          }
        }
      });
    } else {
      CtMethod findClassMethod = JavassistUtil.getDeclaredMethod(ct, "findClass", String.class, boolean.class);
      if (findClassMethod == null) findClassMethod = JavassistUtil.getDeclaredMethod(ct, "findClass", String.class);
      // In the variant without internalFindClass and without a container superclass, the block is
      // prefixed with a check that transformers is non-empty; in the other shapes no condition is
      // added and the block runs on every call.
      findClassMethod.insertBefore((internalFindClassMethod != null || superIsContainer ? "" : "if (!this.transformers.isEmpty())") + "{" +
          "  synchronized ($0) {" +
          "    Class result = findLoadedClass($1);" +
          "    if (result != null)" +
          "      return result;" +
          "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
          "    if (result != null)" +
          "      return result;" +
          "  }" +
          "}");
    }
    

    // These resource methods call super.findResource and super.findResources directly, which skips
    // any overrides in this class, and ResourceUtil wraps the results.
    ct.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
    		"  return ResourceUtil.asResource(super.findResource(name));" +
    		"}", ct));

    // A class name maps to its class file path: com.a.B becomes com/a/B.class.
    ct.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
        "}", ct));
    
    ct.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
    		"  return ResourceUtil.asResources(super.findResources(name));" +
    		"}", ct));

    processInstrumentation(cp, ct);
  }

  /**
   * Constructors register a weak wrapper of the instance as an integration processor, and
   * findClass is bracketed by monitor enter and exit calls that the added process method checks.
   */
  private void processInstrumentation(ClassPool cp, CtClass ct) throws CannotCompileException, NotFoundException {
    ct.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    CtConstructor[] constructors = ct.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor c = constructors[i];
      if(c.callsSuper()) {
        c.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " +
            WeakUtil.class.getName() + ".weakCBP($0), true);");
      }
    }

    CtMethod m = ct.getDeclaredMethod("findClass");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // $1 here is the first argument of the defineClass call.
        if ("defineClass".equals(mc.getMethodName())) {
          mc.replace("{" +
                     ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, $1);" +
                     "  $_ = $proceed($$);" +
                     "}");
        }
      }
    });
    // The true flag makes this a finally block, so exit runs even when findClass throws and stays
    // paired with enter; here $1 is findClass's first parameter.
    m.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);

    cp.importPackage("com.ibm.ws.classloading");
    cp.importPackage("com.ibm.wsspi.classloading");
    cp.importPackage("java.lang.instrument");
    
    // The protection domain handed to ClassFileTransformer.transform is a declared
    // PROTECTION_DOMAIN field when one exists, otherwise config.getProtectionDomain(); the chosen
    // text is spliced into the source below.
    String domain = "PROTECTION_DOMAIN";
    try {
      ct.getDeclaredField("PROTECTION_DOMAIN");
    } catch (NotFoundException e) {
      domain = "config.getProtectionDomain()";
    }
    
    // process returns the input unchanged while the monitor is active for the given loader and
    // class name. Otherwise it runs each transformer in list order: a ClassFileTransformer gets
    // the slash name and a null result keeps the old bytes, while any other entry is cast to
    // ClassTransformer, gets the dotted name, and its result always replaces the bytecode.
    ct.addMethod(CtNewMethod.make(
        "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
        "    return bytecode;" +
        "  }" +
        "  String dotClassName = classname.replace('/', '.');" +
        "  for (Iterator i = transformers.iterator(); i.hasNext(); ) {" +
        "    Object obj = i.next();" +
        "    if (obj instanceof ClassFileTransformer) {" +
        "      byte[] newBytes = ((ClassFileTransformer) obj).transform(this, classname, null, " + domain + ", bytecode);" +
        "      if (newBytes != null) bytecode = newBytes;" +
        "    }" +
        "    else {" +
        "      bytecode = ((ClassTransformer) obj).transformClass(dotClassName, bytecode, null, this);" +
        "    }" +
        "  }" +
        "  return bytecode;" +
        "}", ct));
  }
}
