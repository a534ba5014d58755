/*
 * Patches a Jetty web-app class loader so that the integration is asked for reloadable classes
 * before the loader's own lookup, and so that adding classpath entries reinitializes the loader.
 * The layout is judged only by declared methods: a declared foundClass marks the newer one,
 * findClass the older, and with neither only the reinit hooks and transformer support apply. When
 * addTransformer is declared, the loader also becomes a ClassBytecodeProcessor that runs its
 * transformers. A monitor is set around its defineClass calls so that process passes bytecode
 * through unchanged while they run.
 */
package org.zeroturnaround.javarebel.integration.jetty;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class JettyWebAppClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    // Runs for every layout, independent of the version checks below.
    processReinit(ctClass);

    if (isJetty94OrNewer(ctClass)) {
      // Newer loaders may resolve classes in loadAsResource; the resource fallback is patched
      // there if it is declared, otherwise in loadClass.
      implementLoadingReloadableClassesWithoutResource(pool, 
          JavassistUtil.hasDeclaredMethod(ctClass, "loadAsResource") 
            ? ctClass.getDeclaredMethod("loadAsResource") 
            : ctClass.getDeclaredMethod("loadClass"));
      CtMethod foundClass = ctClass.getDeclaredMethod("foundClass");
      patchFindClassLogic(pool, ctClass, foundClass);
    } else if (isJetty921OrNewer(ctClass)) {
      // The older layout also makes isSystemClass in loadClass(String, boolean) answer true for
      // the agent's own packages.
      handleJRebelClassesAsSystemClasses(pool, ctClass);
      CtMethod ctMethod = ctClass.getDeclaredMethod("findClass");
      patchFindClassLogic(pool, ctClass, ctMethod);
    }
    // This is independent of the version branch above and is tested only by a declared
    // addTransformer.
    if (areClassTransformersSupported(ctClass)) {
      implementByteCodeProcessor(pool, ctClass);
    }
  }

  /**
   * Each hook runs after addClassPath or addJars returns normally, since insertAfter without the
   * finally flag skips it on a throw. Each has its own try, so a missing one doesn't block the
   * other.
   */
  private void processReinit(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod ctMethod = ctClass.getDeclaredMethod("addClassPath");
      ctMethod.insertAfter("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {}

    try {
      CtMethod ctMethod = ctClass.getDeclaredMethod("addJars");
      ctMethod.insertAfter("{" +
          "  IntegrationFactory.getInstance().reinitializeClassLoader($0);" +
          "}");
    } catch (NotFoundException e) {}
  }

  private void handleJRebelClassesAsSystemClasses(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // A name matches when it starts with any of the four prefixes, so every subpackage counts too.
    ctClass.addMethod(CtNewMethod.make("private boolean isJRebelClass(String name) {" +
        "  return name.startsWith(\"org.zeroturnaround.javarebel\") ||" +
        "      name.startsWith(\"com.talnolio.javarebel\") ||" +
        "      name.startsWith(\"org.zeroturnaround.jrebel\") ||" +
        "      name.startsWith(\"com.talnolio.jrebel\");" +
        "}", ctClass));
    // The parameter list selects the loadClass(String, boolean) overload; if it is absent,
    // NotFoundException propagates out of process.
    CtMethod ctMethod = ctClass.getDeclaredMethod("loadClass",
        pool.get(new String[] {String.class.getName(), boolean.class.getName()}));
    ctMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isSystemClass".equals(m.getMethodName())) {
          // The original isSystemClass runs first, and because of the short-circuit, isJRebelClass
          // is consulted only when it returns false.
          m.replace("{" +
              "  $_ = $proceed($$) || isJRebelClass($1); " +
              "}");
        }
      }
    });
  }

  private void patchFindClassLogic(ClassPool pool, CtClass ctClass, CtMethod ctMethod) throws CannotCompileException {
    // A per-name lock from getClassLoadingLock is used when loadClass isn't synchronized;
    // otherwise the loader itself is used, the same monitor a synchronized loadClass holds.
    if (isParallelCapable(pool, ctClass)) {
      ctClass.addMethod(CtNewMethod.make("private Object jrGetFindClassLock(String name) {" +
          "  return getClassLoadingLock(name);" +
          "}", ctClass));
    } else {
      ctClass.addMethod(CtNewMethod.make("private Object jrGetFindClassLock(String name) {" +
          "  return this;" +
          "}", ctClass));
    }

    // Under the lock, an already-loaded class is returned first, then the integration's reloadable
    // class; when both are null, the lock is released and the original body runs.
    ctMethod.insertBefore("{" +
        "  synchronized (jrGetFindClassLock($1)) {" +
        "    Class result = findLoadedClass($1);" +
        "    if (result != null) {" +
        "      return result;" +
        "    }" +
        "    result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "    if (result != null) {" +
        "      return result;" +
        "    }" +
        "  }" +
        "}");
  }

  private void implementByteCodeProcessor(ClassPool pool, CtClass ctClass)
      throws CannotCompileException, NotFoundException {
    CtClass byteCodeProcessorClass = pool.get(ClassBytecodeProcessor.class.getName());
    ctClass.addInterface(byteCodeProcessorClass);

    // Each instance registers itself as an integration processor at the end of its leaf
    // constructors, wrapped by WeakUtil.weakCBP.
    CBPs.process(pool, ctClass)
      .insertAfterLeafCtors("IntegrationFactory.getInstance().addIntegrationProcessor($0, "
          + WeakUtil.class.getName() + ".weakCBP($0), true);");
    
    // The same layout test as in process applies; on a loader declaring neither method,
    // getDeclaredMethod throws NotFoundException.
    if (isJetty94OrNewer(ctClass)) {
      CtMethod ctMethod = ctClass.getDeclaredMethod("foundClass");
      avoidDuplicateTransformations(ctMethod);
    } else {
      CtMethod ctMethod = ctClass.getDeclaredMethod("findClass");
      avoidDuplicateTransformations(ctMethod);
    }

    // Returns the bytecode untouched while the monitor is active for this loader and name.
    // Otherwise each _transformers entry gets the previous output in order, and a null result
    // keeps the prior bytes. Example: with A then B, if A returns null and B returns new bytes,
    // B's bytes are returned.
    ctClass.addMethod(CtNewMethod.make("public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
        "    return bytecode;" +
        "  }" +
        "  for (Iterator it = _transformers.iterator(); it.hasNext();) {" +
        "    java.lang.instrument.ClassFileTransformer transformer = (java.lang.instrument.ClassFileTransformer) it.next();" +
        "    byte[] newBytes = transformer.transform(cl, classname, null, null, bytecode );" + 
        "     if (newBytes != null) {" +
        "      bytecode = newBytes;" +
        "    }" +
        "  }" +
        "  return bytecode;" +
        "}", ctClass));
  }

  private void avoidDuplicateTransformations(CtMethod ctMethod) throws CannotCompileException,
      NotFoundException {
    // enter runs just before each defineClass in the method. exit is added with the finally flag,
    // so it runs however the method ends, even if defineClass was never reached.
    ctMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          // Here $1 is defineClass's first argument, while in the insertAfter below $1 is the
          // patched method's own first parameter.
          m.replace("{" +
              "  " + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, $1);" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });

    ctMethod.insertAfter("{" +
        "  " + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);" +
        "}", true);
  }
  
  private void implementLoadingReloadableClassesWithoutResource(ClassPool pool, CtMethod ctMethod) throws CannotCompileException, NotFoundException {
    // jrClazz carries a class found by the integration from the findResource replacement to the
    // later foundClass replacement within the same call.
    ctMethod.addLocalVariable("jrClazz", pool.get(Class.class.getName()));
    
    // Initialize jrClazz to known state
    ctMethod.insertBefore("jrClazz = null;");

    ctMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("findResource".equals(m.getMethodName())) {
          // Only when no resource is found is the name turned into a class name: "com/x/Foo.class"
          // has length 15 and is cut to 15 - 6 = 9 characters, giving "com.x.Foo". A found class
          // makes $_ the loader's getResource(""), so lookup continues; ClassNotFoundException
          // leaves jrClazz null.
          m.replace("{" +
              "  $_ = $proceed($$);" +
              "  if ($_ == null) {" +
              "    try {" +
              "      jrClazz = IntegrationFactory.getInstance().findReloadableClass($0, $1.replace('/','.').substring(0, $1.length() - \".class\".length()));" +
              "      if (jrClazz != null) {" +
              "        $_ = $0.getResource(\"\");" +
              "      }" +
              "    }" +
              "    catch (ClassNotFoundException e) {" +
              "    }" +
              "  }" +
              "}");
        } else if ("foundClass".equals(m.getMethodName())) {
          // The integration's class replaces what foundClass would return; otherwise foundClass
          // runs as before.
          m.replace("{" +
              "  if (jrClazz != null) {" +
              "    $_ = jrClazz;" +
              "  }" +
              "  else {" +
              "    $_ = $proceed($$);" +
              "  }" +
              "}");
        }
      }
    });

  }

  private boolean isJetty94OrNewer(CtClass ctClass) {
    // Both process and implementByteCodeProcessor branch on this declared-method check.
    return JavassistUtil.hasDeclaredMethod(ctClass, "foundClass");
  }

  private boolean isJetty921OrNewer(CtClass ctClass) {
    // This is tested only after isJetty94OrNewer fails, so it decides the layout only when
    // foundClass is absent.
    return JavassistUtil.hasDeclaredMethod(ctClass, "findClass");
  }

  // Treats the loader as parallel capable when loadClass(String, boolean) isn't synchronized
  private boolean isParallelCapable(ClassPool pool, CtClass ctClass) {
    // A loader without a declared loadClass(String, boolean) counts as not parallel capable, so
    // the lock falls back to the loader itself.
    try {
      return !Modifier.isSynchronized(ctClass.getDeclaredMethod("loadClass",
        pool.get(new String[] {String.class.getName(), boolean.class.getName()})).getModifiers());
    } catch (NotFoundException e) {
      return false;
    }
  }

  private boolean areClassTransformersSupported(CtClass ctClass) {
    // The added process method reads a _transformers field, so a class passing this check must
    // also declare that field.
    return JavassistUtil.hasDeclaredMethod(ctClass, "addTransformer");
  }
}
