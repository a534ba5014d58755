/*
 * Patches a CGLIB-style class generator with Javassist so that the classes it generates are
 * defined as reloadable and are regenerated when their dependencies change. process adds the
 * ClassEventListener interface and two stub methods. defineAndRegister then adds a weak static
 * listener map, __register and __define, and reroutes defineClass calls inside create() through
 * __define. implementEventListeners adds onClassEvent, which regenerates bytecode with the
 * generator's strategy and redefines the class, and the last step caches getClassName in a new
 * field. The steps run in this order because each compiled source string can only call methods
 * already added to the class.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractClassGeneratorCBP extends JavassistClassBytecodeProcessor {

  /**
   * The name of the stub method injected into AbstractClassGenerator.
   */
  public static final String methodIsReloadable = "__isReloadable";

  /**
   * The name of the stub method injected into AbstractClassGenerator.
   */
  public static final String methodFindDependentClasses =
      "__findDependentClasses";

  /** {@inheritDoc} */
  public void process(final ClassPool cp, final ClassLoader cl, final CtClass cc) throws Exception {
    // These package imports let the source strings compiled below use unqualified names from these
    // packages, such as Collections, WeakHashMap and AbstractClassGenerator.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("net.sf.cglib.core");

    try {
      // getDeclaredField throws NotFoundException when the field is missing, so all patching
      // happens in the catch block and a class that has the field is returned unchanged.
      cc.getDeclaredField("a");
    } catch (final NotFoundException nfe) {
      // only patch classes without a field named 'a'

      cc.addInterface(cp.get(classForName("org.zeroturnaround.javarebel.ClassEventListener").getName()));

      // insert *stub* method
      CtMethod m = CtNewMethod.make("protected boolean __isReloadable() {"
          + "  return false;"
          + "}", cc);
      cc.addMethod(m);

      // __register, compiled later, calls __findDependentClasses, so with only this stub the
      // dependency array handed to the reloader is null.
      m = CtNewMethod.make("protected Class[] __findDependentClasses() {"
          + "  return null;"
          + "}", cc);
      cc.addMethod(m);

      // This must follow the stubs, because CtNewMethod.make compiles against members already on
      // cc and __register calls __findDependentClasses.
      defineAndRegister(cp, cc);

      implementEventListeners(cc);

      fixClassName(cp,cc);
    }
  }

  /**
   * Unchecked exception thrown from the ExprEditor to stop the bytecode walk as soon as a matching
   * call is seen.
   */
  static class FoundException extends RuntimeException {
    public FoundException(String m) { super(m); }
  };

  /**
   * Returns true when ReflectUtils.defineClass in the same package calls java.lang.Class.forName,
   * and also when that class or method is missing or cannot be instrumented. It returns false only
   * when defineClass is scanned without finding such a call. The editor replaces nothing, so
   * instrument here only reads the body.
   */
  private boolean defineShouldForName(ClassPool cp, CtClass cc) {
    try {
      CtClass utilCc = cp.get(cc.getPackageName() + ".ReflectUtils");
      CtMethod utilM = utilCc.getDeclaredMethod("defineClass");
      ExprEditor ed = new ExprEditor() {
        public void edit(MethodCall m) throws FoundException {
          if ("forName".equals(m.getMethodName())
                && "java.lang.Class".equals(m.getClassName())) throw new FoundException("has resolve = true");
        }
      };
      utilM.instrument(ed);
      return false;
    } catch (FoundException e) {
      return true;
    } catch (NotFoundException e) {
      return true;
    } catch (CannotCompileException e) {
      return true;
    }
  }

  private void defineAndRegister(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    // Static synchronized WeakHashMap from each generated class to the generator that made it;
    // weak keys let entries exist without keeping the classes reachable.
    CtField f = new CtField(cp.get(classForName("java.util.Map").getName()), "__listeners", cc);
    f.setModifiers(Modifier.STATIC);
    cc.addField(f, "Collections.synchronizedMap(new WeakHashMap());");

    // Dependencies are fetched before registration. The generator is then registered through
    // WeakUtil.weakCEL, and a ReinitClassEventListener is added at PRIORITY_CORE - 200, below the
    // generator's own PRIORITY_CORE - 100.
    CtMethod m = CtNewMethod.make( "private void __register(Class klass) {" +
                          "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
                          "  log.log(\"Registering class '\" + klass.getName() + \"'\");" +
                          "  Class[] dependencies = __findDependentClasses();" +
                          "  __listeners.put(klass, this);" +
                          "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, WeakUtil.weakCEL(this));" +
                          "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, new ReinitClassEventListener(ClassEventListener.PRIORITY_CORE - 200));" +
                          "}", cc);

    cc.addMethod(m);

    // insert __define
    String defineStr = "private Class __define(ClassLoader cl, String className, byte[] bytecode) {" +
            "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
            "  Class result = null;" +
            "  try {" +
            "    result = IntegrationFactory.getInstance().defineReloadableClass(cl, className, bytecode, null);" +
            "    if (result != null) {" +
            "      __register(result);" +
            (defineShouldForName(cp, cc) ? "      Class.forName(className, true, cl);":"") +
            "    }" +
            "    else" +
            "      log.log(\"Could not define reloadable class '\" + className + \"'\");" +
            "  }" +
            "  catch (Throwable t) {" +
            "    log.echo(\"Could not define reloadable class '\" + className + \"'\");" +
            "    log.errorEcho(t);" +
            "  }" +
            "  return result;" +
            "}";
    m = CtNewMethod.make(defineStr, cc);
    cc.addMethod(m);

    // create must be declared on the patched class, otherwise getDeclaredMethod throws
    // NotFoundException out of process.
    final CtMethod mc = cc.getDeclaredMethod("create");
    // route class definition in create() through __define
    ExprEditor ee = new ExprEditor() {
      public void edit(MethodCall e) throws CannotCompileException {
        if ("defineClass".equals(e.getMethodName())) {
          StringBuffer cmd = new StringBuffer("{");
          // In the replaced call $1 is the class name, $2 the bytecode and $3 the loader, so
          // __define gets them reordered. If it returns null, for instance after an exception, the
          // original defineClass runs with the same arguments.
          cmd.append("  $_ = __define($3, $1, $2);");
          cmd.append("  if ($_ == null)");
          cmd.append("    $_ = $proceed($$);");
          cmd.append("}");
          e.replace(cmd.toString());
        }
      }
    };
    mc.instrument(ee);
  }

  private void implementEventListeners(CtClass cc) throws CannotCompileException {
    // insert __setCurrent method, and a getCurrent stub if the CURRENT field is not present
    CtMethod m;
    // When CURRENT exists, __setCurrent writes to it through set. Otherwise both __setCurrent and
    // a static getCurrent are stubs, so getCurrent() in onClassEvent returns null and the re-entry
    // check never matches.
    boolean hasCurrentField = false;
    try {
      cc.getDeclaredField("CURRENT");
      hasCurrentField = true;
    } catch (NotFoundException e) {
    }

    if (hasCurrentField) {
      m = CtNewMethod.make("private void __setCurrent(Object current) {"
        + "  CURRENT.set(current);"
        + "}", cc);
    } else {
      m = CtNewMethod.make("private void __setCurrent(Object current) {"
        + "}", cc);
      // The empty __setCurrent is added here because m is then reassigned to the getCurrent stub,
      // which the shared addMethod below adds.
      cc.addMethod(m);

      m = CtNewMethod.make("private static AbstractClassGenerator getCurrent() {"
          + "  return null;"
          + "}", cc);
    }
    cc.addMethod(m);

    // insert ClassEventListener interface method
    m = CtNewMethod.make( "public void onClassEvent(int eventType, Class klass) {" +
                          "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
                          "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
                          "  try {" +
                          "    Object save = getCurrent();" +
                          "    if (save == this)" +
                          "      return;" +
                          "    log.log(\"Regenerating class '\" + klass.getName() + \"'\");" +
                          "    __setCurrent(this);" +
                          "    try {" +
                          "      synchronized (source) {" +
                          "        byte[] bytecode = strategy.generate(this);" +
                          "        if (strategy instanceof " + classForName("org.zeroturnaround.javarebel.integration.proxy.cglib.JrResettable").getName() + ") {" +
                          "          ((" + classForName("org.zeroturnaround.javarebel.integration.proxy.cglib.JrResettable").getName() + ")strategy).jrReset();" +
                          "        }" +
                          "        IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);" +
                          "      }" +
                          "      ReloaderFactory.getInstance().checkAndReload(klass);" +
                          "      log.log(\"Regenerated class '\" + klass.getName() + \"'\");" +
                          "    }" +
                          "    finally {" +
                          "      __setCurrent(save);" +
                          "    }" +
                          "  }" +
                          "  catch (Throwable t) {" +
                          "    log.errorEcho(t);" +
                          "  }" +
                          "}", cc);
    cc.addMethod(m);

    // PRIORITY_CORE - 100 sits above the ReinitClassEventListener that __register adds at
    // PRIORITY_CORE - 200.
    m = CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_CORE - 100; }", cc);
    cc.addMethod(m);
  }

  /**
   * Adds a className field only when none exists. getClassName then returns the field when it is
   * non-null and otherwise stores its computed result, so once a name is computed later calls
   * reuse it.
   */
  private void fixClassName(ClassPool cp, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod m = null;

    try {
      cc.getDeclaredField("className");
      return;
    } catch (NotFoundException e) {
      // add field className
      cc.addField(new CtField(cp.get(classForName("java.lang.String").getName()), "className", cc));

      m = cc.getDeclaredMethod("getClassName");
      m.insertAfter("className = $_;");
      m.insertBefore("if (className != null) return className;");
    }
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError with the original exception as cause.
   * Callers use only getName, so this makes the patch fail early when a referenced class cannot be
   * loaded from this class's loader.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
