/*
 * Rewrites a WebSphere/Liberty application class loader class with Javassist so it can serve
 * reloadable classes and expose its resources. process() adds the ClassResourceSource methods,
 * registers each new loader instance from its super-calling constructors, and inserts lookup code
 * into whichever findClass-style method the class declares. It then calls
 * processInstrumentation(), which makes the loader a ClassBytecodeProcessor that feeds class bytes
 * through the loader's own transformers list. Which hooks are woven depends on whether the class
 * declares internalFindClass, whether it extends ContainerClassLoader, and which findClass
 * signature it has.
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
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class WasAppClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Edits ctc in place; the ClassPool imports set here let the inserted source strings below use
   * short class names.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctc) throws Exception {

    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.support");

    // Allows accessing the class loader resources.

    ctc.addInterface(cp.get(ClassResourceSource.class.getName()));

    // Adds a helper that turns a "jar:" URL that ends in "!/" into the plain file URL, for example
    // "jar:file:/a/b.jar!/" becomes "file:/a/b.jar" (substring from 4 up to length minus 2). It
    // rewrites the array in place and does nothing on null.
    ctc.addMethod(CtNewMethod.make("private static void fixURLS(URL[] urls) {" +
        "  if (urls != null) {" +
        "    for (int i = 0; i < urls.length; i++) {" +
        "      URL u = urls[i];" +
        "      String s = u.toString();" +
        "      if (s.startsWith(\"jar:file:\") && s.endsWith(\"!/\")) {" +
        "        urls[i] = new URL(s.substring(4, s.length() - 2));" +
        "      }" +
        "    }" +
        "  }" +
        "}", ctc));

    // Stays null when internalFindClass is not declared; together with wl85 it selects which hooks
    // are woven below.
    CtMethod ifc = null;
    try {
      ifc = ctc.getDeclaredMethod("internalFindClass");
    } catch (NotFoundException nf) {
      // ok
    }

    // Compares the raw superclass name from the class file, so no superclass has to be loaded into
    // the pool.
    boolean wl85 = ctc.getClassFile().getSuperclass().equals("com.ibm.ws.classloading.internal.ContainerClassLoader");

    // Only loaders without internalFindClass that do not extend ContainerClassLoader get their "jar:" URLs unwrapped.
    for (CtConstructor cc : ctc.getDeclaredConstructors()) {
      // Constructors that delegate to this(...) are skipped, so each instance is registered once,
      // after its super-calling constructor has run.
      if (cc.callsSuper()) {
        if (ifc == null && !wl85) {
          cc.insertBefore("fixURLS(urls);");
        }
        // $0 is the new loader; it is registered both as a loader and as its own resource source.
        cc.insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, (ClassResourceSource) $0);");
      }
    }

    // Same condition as the constructor hook: only then are resource lookups inside findResources
    // redirected.
    if (ifc == null && !wl85) {
      CtMethod cm = ctc.getDeclaredMethod("findResources");
      cm.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          // Matches forName or getClassLoaderResources calls on classes whose names start with
          // java.lang.Class or ClassLoaderExt, and replaces them with getClassLoaderResources on
          // the same target and first argument.
          if ((m.getClassName().startsWith("java.lang.Class") || m.getClassName().startsWith("org.zeroturnaround.javarebel.support.ClassLoaderExt")) && (m.getMethodName().equals("forName") || m.getMethodName().equals("getClassLoaderResources"))) {
            m.replace("$_=$0.getClassLoaderResources($1);");
          }
        }
      });
    }

    // Liberty loaders are looked up first by findClassInternal, then by the three-argument
    // findClass that takes a DelegatePolicy; m is null when neither exists.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctc, "findClassInternal", String.class.getName(), "com.ibm.ws.classloading.internal.LibertyLoader$DelegatePolicy", boolean.class.getName(), String.class.getName());

    if (m == null) {
      m = JavassistUtil.getDeclaredMethod(ctc, "findClass", String.class.getName(), "com.ibm.ws.classloading.internal.LibertyLoader$DelegatePolicy", boolean.class.getName());
    }

    if (m != null) {

      cp.importPackage("com.ibm.ws.classloading.internal");

      try {
        // Checks for an already loaded or reloadable class only when delegation would not go to
        // the parent first. The lookup is synchronized on the loader so it cannot interleave with
        // other loading on the same instance.
        m.insertBefore(
            "if (!isParentFirst() || $2 == LibertyLoader.DelegatePolicy.searchedParent || parent == null) {" +
                "  Class result = null;" +
                "  synchronized ($0) {" +
                "    result = findLoadedClass($1);" +
                "    if (result == null) result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
                "  }" +
                "  if (result != null) return result;" +
                "}"
        );
      } catch (CannotCompileException ignore) {
        // Used when the first condition does not compile for this class; it only bypasses the
        // check when the policy is checkParent.
        m.insertBefore("if ($2 != LibertyLoader.DelegatePolicy.checkParent) {" +
            "  Class result = null;" +
            "  synchronized ($0) {" +
            "    result = findLoadedClass($1);" +
            "    if (result == null) result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
            "  }" +
            "  if (result != null) return result;" +
            "}"
        );
      }

      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {

          // Wraps ClassLoaderExt.getClassLoaderResources calls in a loop that retries up to five
          // times while the result is null, ignoring exceptions from each attempt.
          if (m.getMethodName().equals("getClassLoaderResources") && m.getMethod().getDeclaringClass().getName().equals("org.zeroturnaround.javarebel.support.ClassLoaderExt")) {
            m.replace("{"
                + "int i = 0;" + "\n" +
                "while ($_ == null && i < 5) {"  + "\n" +
                "    try {" + "\n" +
                "        $_=$0.getClassLoaderResources($1);" + "\n" +
                "    } catch (Exception e) {" + "\n" +
                "    }" + "\n" +
                "    i++;" + "\n" +
                "}" + "\n" +
                "$_=$0.getClassLoaderResources($1);" +
                "}"
            );
          }
        }});

    } else {
      // Fallback for loaders without the Liberty signatures: findClass(String, boolean), else
      // findClass(String). m is used without a null check, so one of them must exist.
      m = JavassistUtil.getDeclaredMethod(ctc, "findClass", String.class, boolean.class);
      if (m == null) {
        m = JavassistUtil.getDeclaredMethod(ctc, "findClass", String.class);
      }

      // The transformers guard is prepended only for the same case that gets fixURLS. Otherwise
      // the loaded/reloadable lookup runs on every call.
      m.insertBefore(
          (ifc == null && !wl85 ? "if (!this.transformers.isEmpty())" : "") +
              "{" +
              "  synchronized ($0) {" +
              "    Class result = findLoadedClass($1);" +
              "    if (result != null) return result;" +
              "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
              "    if (result != null) return result;" +
              "  }" +
              "}"
      );
    }

    // Exposing other class loader related stuff.

    ctc.addMethod(CtNewMethod.make("public Resource getLocalResource(String name) {" +
        "  return ResourceUtil.asResource(super.findResource(name));" +
        "}", ctc));

    // Maps a class name to its resource path, for example "a.b.C" to "a/b/C.class", and resolves
    // it through getLocalResource.
    ctc.addMethod(CtNewMethod.make("public Resource getClassResource(String className) {" +
        "  return getLocalResource(className.replace('.', '/') + \".class\");" +
        "}", ctc));

    ctc.addMethod(CtNewMethod.make("public Resource[] getLocalResources(String name) {" +
        "  return ResourceUtil.asResources(super.findResources(name));" +
        "}", ctc));

    // Must run after the hooks above, because it instruments findClass again and adds the process
    // method that the transformers list feeds.
    processInstrumentation(cp, ctc);
  }

  @SuppressWarnings("RedundantThrow")
  private void processInstrumentation(ClassPool cp, CtClass ctc) throws CannotCompileException, NotFoundException {
    // The loader itself becomes the bytecode processor it registers for itself in its
    // constructors.
    ctc.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));

    for (CtConstructor cc : ctc.getDeclaredConstructors()) {
      if (cc.callsSuper()) {
        // Registers the processor through WeakUtil.weakCBP; the final argument is passed as true.
        cc.insertAfter("IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);");
      }
    }

    final CtMethod m = ctc.getDeclaredMethod("findClass");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Replaces WebappClassLoaderBase.nullInstance calls with a call that passes the reloadable
        // class found through the thread context loader, looked up by the original call's first
        // parameter type name.
        if (m.getClassName().equals("org.apache.catalina.loader.WebappClassLoaderBase") && m.getMethodName().equals("nullInstance")) {
          CtClass param = null;
          try {
            param = m.getMethod().getParameterTypes()[0];
          } catch (NotFoundException nfe) {
            throw new UnsupportedOperationException(nfe);
          }
          m.replace("$_=nullInstance(IntegrationFactory.getInstance().findReloadableClass(Thread.currentThread().getContextClassLoader(), \"" + param.getName() + "\"));");
        }
      }
    });
    // Added as a finally block (the true flag), so the monitor exit runs whether findClass returns
    // or throws.
    m.insertAfter(ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);", true);

    cp.importPackage("com.ibm.ws.classloading");
    cp.importPackage("com.ibm.wsspi.classloading");
    cp.importPackage("java.lang.instrument");

    // Uses the PROTECTION_DOMAIN field when the class declares it; otherwise the domain comes from
    // config.getProtectionDomain().
    String pd = "PROTECTION_DOMAIN";
    try {
      ctc.getDeclaredField("PROTECTION_DOMAIN");
    } catch (NotFoundException nfe) {
      pd = "config.getProtectionDomain()";
    }

    // Returns the bytes unchanged while the monitor reports it is active for this loader and
    // class. Otherwise it chains every transformer in list order, each seeing the previous output.
    // A ClassFileTransformer returning null keeps the current bytes, while any other entry is cast
    // to ClassTransformer and its result is taken as is.
    ctc.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
        "    return bytecode;" +
        "  }" +
        "  String dotClassName = classname.replace('/', '.');" +
        "  for (Iterator i = transformers.iterator(); i.hasNext(); ) {" +
        "    Object obj = i.next();" +
        "    if (obj instanceof ClassFileTransformer) {" +
        "      byte[] newBytes = ((ClassFileTransformer) obj).transform(this, classname, null, " + pd + ", bytecode);" +
        "      if (newBytes != null) bytecode = newBytes;" +
        "    }" +
        "    else {" +
        "      bytecode = ((ClassTransformer) obj).transformClass(dotClassName, bytecode, null, this);" +
        "    }" +
        "  }" +
        "  return bytecode;" +
        "}", ctc));
  }
}
