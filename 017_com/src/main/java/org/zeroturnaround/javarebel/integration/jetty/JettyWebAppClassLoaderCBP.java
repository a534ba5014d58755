/*
 * Rewrites a web-app class loader's bytecode with Javassist so that reloadable classes are served
 * before the normal lookup. process picks one of two branches by which methods the class declares.
 * With foundClass, the calls inside loadClass are rerouted and foundClass gets a lookup prefix.
 * With only findClass, isSystemClass checks are widened to a set of name prefixes and findClass
 * gets the same prefix. Separately, when addTransformer exists, the loader becomes a
 * ClassBytecodeProcessor over its _transformers, with enter/exit markers around defineClass.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.util.ClassLoaderBytecodeProcessorMonitor;

public class JettyWebAppClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source strings are compiled against this pool, so these imports let them name
    // Iterator and IntegrationFactory unqualified.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    // The else-if means at most one branch runs, even if the class declares both foundClass and
    // findClass.
    if (isJetty94OrNewer(ctClass)) {
      implementLoadingReloadableClassesWithoutResource(cp, ctClass.getDeclaredMethod("loadClass"));
      patchFindClassLogic(cp, ctClass, ctClass.getDeclaredMethod("foundClass"));
    }
    else if (isJetty921OrNewer(ctClass)) {
      handleJRebelClassesAsSystemClasses(cp, ctClass);
      patchFindClassLogic(cp, ctClass, ctClass.getDeclaredMethod("findClass"));
    }
    // Independent of the branch above, so a loader declaring neither foundClass nor findClass can
    // still get the transformer support.
    if (areClassTransformersSupported(ctClass)) {
      implementByteCodeProcessor(cp, ctClass);
    }
  }


  /**
   * The || short-circuits, so the original isSystemClass is called only for names outside the four
   * prefixes. For example, "org.zeroturnaround.jrebel.X" is treated as a system class without that
   * call.
   */
  private void handleJRebelClassesAsSystemClasses(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod isJRebelClassMethod = CtNewMethod.make(
      "private boolean isJRebelClass(String name) {" +
        "  return name.startsWith(\"org.zeroturnaround.javarebel\") ||"+
        "      name.startsWith(\"com.talnolio.javarebel\") ||"+
        "      name.startsWith(\"org.zeroturnaround.jrebel\") ||"+
        "      name.startsWith(\"com.talnolio.jrebel\");"+
      "}", ctClass);
    ctClass.addMethod(isJRebelClassMethod);

    // Needs the exact loadClass(String, boolean) overload; getDeclaredMethod throws
    // NotFoundException if it is absent, which aborts process.
    CtMethod loadClassMethod = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {String.class.getName(), Boolean.TYPE.getName()}));
    loadClassMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("isSystemClass".equals(m.getMethodName())) {
          m.replace("{ $_ = isJRebelClass($1) || $proceed($$); }");
        }
      }
    });
  }

  /**
   * Exactly one jrGetFindClassLock is added. It returns a per-name lock when loadClass is not
   * synchronized, or the loader itself, which matches the monitor a synchronized loadClass already
   * holds.
   */
  private void patchFindClassLogic(ClassPool cp, CtClass ctClass, CtMethod foundMethod) throws CannotCompileException {
    if (isParallelCapable(cp, ctClass)) {
      CtMethod getFindClassLockMethod = CtNewMethod.make(
        "private Object jrGetFindClassLock(String name) {" +
          "  return getClassLoadingLock(name);" +
          "}", ctClass);
      ctClass.addMethod(getFindClassLockMethod);
    } else {
      CtMethod getFindClassLockMethod = CtNewMethod.make(
              "private Object jrGetFindClassLock(String name) {" +
                      "  return this;" +
                      "}", ctClass);
      ctClass.addMethod(getFindClassLockMethod);
    }
    // Inside the lock, an already-defined class wins over a reloadable one. If both lookups return
    // null, the block falls through to the method's original body.
    foundMethod.insertBefore(
      "{" +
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
      "}"
    );
  }

  /**
   * Each instance registers itself, wrapped by WeakUtil.weakCBP, after its leaf constructors run.
   * Only the object is passed, so registration is complete before any subclass constructor body
   * continues.
   */
  private void implementByteCodeProcessor(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassBytecodeProcessor.class.getName()));
    CBPs.process(cp, ctClass).insertAfterLeafCtors(
      "IntegrationFactory.getInstance().addIntegrationProcessor($0, " + WeakUtil.class.getName() + ".weakCBP($0), true);"
    );
    // Uses the same declared-method test as process, so the markers wrap whichever method carries
    // the lookup prefix.
    if (isJetty94OrNewer(ctClass)) {
      avoidDuplicateTransformations(ctClass.getDeclaredMethod("foundClass"));
    }
    else {
      avoidDuplicateTransformations(ctClass.getDeclaredMethod("findClass"));
    }
    // A null from a transformer keeps the previous bytes. For example, if the first of two
    // transformers returns null and the second returns new bytes, the result is the second's
    // output.
    CtMethod processMethod = CtNewMethod.make(
      "public byte[] process(ClassLoader cl, String classname, byte[] bytecode) {" +
        "  if (" + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".isActive(cl, classname)) {" +
        "    return bytecode;" +
        "  }" +
        "  for (Iterator it = _transformers.iterator(); it.hasNext();) {" +
        "    java.lang.instrument.ClassFileTransformer transformer = (java.lang.instrument.ClassFileTransformer) it.next();" +
        "    byte[] newBytes = transformer.transform(cl, classname, null, null, bytecode ); " +
        "    if (newBytes != null) {" +
        "      bytecode = newBytes;" +
        "    }" +
        "  }" +
        "  return bytecode;" +
        "}", ctClass);
    ctClass.addMethod(processMethod);
  }

  /**
   * In the replacement, $1 is defineClass's first argument. In insertAfter, $1 is the enclosing
   * method's first parameter. Passing true makes exit run as a finally block, so the marker is
   * cleared even when defineClass throws.
   */
  private void avoidDuplicateTransformations(CtMethod method) throws CannotCompileException, NotFoundException {
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          m.replace("{" +
            "  " + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".enter(this, $1);" +
            "  $_ = $proceed($$);" +
            "}");
        }
      }
    });

    method.insertAfter("{" +
      "  " + ClassLoaderBytecodeProcessorMonitor.class.getName() + ".exit(this, $1);" +
      "}", true);
  }

  /**
   * jrClazz is set to null on entry so the rewritten expressions below assign it before any read.
   */
  private void implementLoadingReloadableClassesWithoutResource(ClassPool cp, CtMethod loadClassMethod) throws CannotCompileException, NotFoundException {
    loadClassMethod.addLocalVariable("jrClazz", cp.get(Class.class.getName()));
    loadClassMethod.insertBefore("jrClazz = null;");
    loadClassMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // A reloadable class takes precedence. Then names starting "java." or "javax." go to
        // findClass, so "java.util.List" becomes findClass("java.util.List"). Only other names
        // keep the original foundClass call.
        if ("foundClass".equals(m.getMethodName())) {
          m.replace("{" +
            // reloadable
            "$_ =" +
            "  ((jrClazz = IntegrationFactory.getInstance().findReloadableClass(this, $1)) != null)" +
            "  ? jrClazz" + // class reloaded
            // available on system class pass
            "  : ($1.startsWith(\"java.\") || $1.startsWith(\"javax.\"))" +
            "    ? findClass($1)" +
            "    : $proceed($$)" +
            ";" +
            "}");
        } else if ("findClass".equals(m.getMethodName())) {
          // Names starting "java." or "javax." are sent to the one-argument findClass. Other names
          // keep the original call with all its arguments.
          m.replace("{" +
            // available on system class pass
            "$_ =" +
            "  ($1.startsWith(\"java.\") || $1.startsWith(\"javax.\"))" +
            "    ? findClass($1)" +
            "    : $proceed($$)" +
            ";" +
            "}");
        }
      }
    });
  }

  /**
   * Version is inferred solely from the declared method set, not from any version string.
   */
  private boolean isJetty94OrNewer(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "foundClass");
  }

  private boolean isJetty921OrNewer(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "findClass");
  }

  /**
   * An unsynchronized loadClass(String, boolean) is taken as parallel capable. If that overload is
   * missing, this returns false, so the lock falls back to the loader itself.
   */
  private boolean isParallelCapable(ClassPool cp, CtClass ctClass) {
    try {
      CtMethod loadClassMethod = ctClass.getDeclaredMethod("loadClass", cp.get(new String[] {String.class.getName(), Boolean.TYPE.getName()}));
      return !Modifier.isSynchronized(loadClassMethod.getModifiers());
    } catch (NotFoundException e) {
      return false;
    }
  }

  private boolean areClassTransformersSupported(CtClass ctClass) {
    return JavassistUtil.hasDeclaredMethod(ctClass, "addTransformer");
  }

}
