/*
 * Rewrites a cglib-style class generator with Javassist so that the classes its create() defines
 * become reloadable and are rebuilt when a class event arrives. process adds the
 * ClassEventListener interface and two hook stubs, then runs three steps in a fixed order.
 * defineAndRegister adds a static weak listener map, __register and __define, and sends create()'s
 * defineClass calls through __define. implementEventListeners adds onClassEvent, which regenerates
 * bytecode under a lock on source. fixClassName caches the generator's class name. Each injected
 * method is compiled from source against the class, so a method must be added before any later
 * source that calls it.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import java.lang.reflect.Modifier;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractClassGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception
  {
    // These imports let the injected source strings use short names such as Logger, WeakHashMap,
    // ReloaderFactory and Collections.
    pool.importPackage("java.lang.ref");
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("net.sf.cglib.core");

    // Only the interface is declared here; its onClassEvent and priority methods are added later
    // by implementEventListeners.
    ctClass.addInterface(pool.get(ClassEventListener.class.getName()));

    ctClass.addMethod(CtNewMethod.make("protected boolean __isReloadable() {" +
      "  return false; }",
      ctClass));

    // This stub has to exist before defineAndRegister runs, because the compiled __register body
    // calls __findDependentClasses.
    ctClass.addMethod(CtNewMethod.make("protected Class[] __findDependentClasses() {" +
      "  return null; }",
      ctClass));

    defineAndRegister(pool, ctClass);
    implementEventListeners(ctClass);
    fixClassName(pool, ctClass);
  }

  private void defineAndRegister(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // The map is static, so one map serves all instances, and it is filled at class
    // initialization. Its keys are the generated classes and its values are the generators.
    // WeakHashMap drops an entry once its class key is no longer strongly reachable.
    CtField dFiled = new CtField(pool.get(Map.class.getName()), "__listeners", ctClass);

    dFiled.setModifiers(Modifier.STATIC);
    ctClass.addField(dFiled, "Collections.synchronizedMap(new WeakHashMap());");

    String registerName = "__register";

    // __register stores the mapping and adds two dependency listeners for the class: a weak
    // wrapper around this generator, whose priority is PRIORITY_DEFAULT + 100, and a
    // ReinitClassEventListener at PRIORITY_DEFAULT + 90.
    ctClass.addMethod(CtNewMethod.make("private void " + registerName + "(Class klass) {" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
      "  log.log(\"Registering class '\" + klass.getName() + \"'\");" +
      "  Class[] dependencies = __findDependentClasses();" +
      "  __listeners.put(klass, this);" +
      "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, WeakUtil.weakCEL(this));" +
      "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, new ReinitClassEventListener(ClassEventListener.PRIORITY_DEFAULT + 90));" +
      "}",
      ctClass));

    final String defineName = "__define";

    // Class.forName with initialize=true runs the new class's static initializer before the class
    // is registered. On a null result or any Throwable, __define logs and returns null, and the
    // rewritten create() then falls back to the original defineClass.
    ctClass.addMethod(CtNewMethod.make("private Class __define(ClassLoader cl, String className, byte[] bytecode) {" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
      "  Class result = null;" +
      "  try {" +
      "    result = IntegrationFactory.getInstance().defineReloadableClass(cl, className, bytecode, null);" +
      "    if (result != null) { Class.forName(className, true, cl); " + registerName + "(result); }" +
      "    else log.log(\"Could not define reloadable class '\" + className + \"'\");" +
      "  }" +
      "  catch (Throwable t) {" +
      "    log.echo(\"Could not define reloadable class '\" + className + \"'\");" +
      "    log.errorEcho(t);" +
      "  }" +
      "  return result;" +
      "}",
      ctClass));

    // getDeclaredMethod throws NotFoundException when create() is absent, which makes the whole
    // process call fail.
    CtMethod gCreate = ctClass.getDeclaredMethod("create");

    // Each defineClass(name, bytecode, loader) call inside create() becomes
    // __define(loader, name, bytecode); on null the original call runs.
    gCreate.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          m.replace("{ $_ = " + defineName + "($3, $1, $2); if ($_ == null) $_ = $proceed($$); }");
        }
      }
    });
  }

  /**
   * The CURRENT field decides which __setCurrent and getCurrent are available to the onClassEvent
   * body compiled at the end of this method.
   */
  private void implementEventListeners(CtClass ctClass) throws CannotCompileException {
    boolean current = false;

    try {
      ctClass.getDeclaredField("CURRENT");
      current = true;
    }
    catch (NotFoundException ex) {}

    if (current) {
      ctClass.addMethod(CtNewMethod.make("private void __setCurrent(Object current) {" +
        "  CURRENT.set(current); }",
        ctClass));
    }
    else {
      // Without CURRENT both helpers do nothing: getCurrent always returns null, so the save ==
      // this re-entry check in onClassEvent never returns early.
      ctClass.addMethod(CtNewMethod.make("private void __setCurrent(Object current) {}", ctClass));
      ctClass.addMethod(CtNewMethod.make("private static AbstractClassGenerator getCurrent() {" +
        "  return null; }",
        ctClass));
    }

    // onClassEvent holds the lock on source while it marks this generator as current and
    // regenerates bytecode with strategy.generate(this). It then redefines klass and restores the
    // previous current value in finally. Any Throwable is logged and never rethrown to the
    // reloader.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
      "  try {" +
      "    synchronized (source) {" +
      "      Object save = getCurrent();" +
      "      if (save == this) return;" +
      "      log.log(\"Regenerating class '\" + klass.getName() + \"'\");" +
      "      __setCurrent(this);" +
      "      try {" +
      "         byte[] bytecode = strategy.generate(this);" +
      "         IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);" +
      "         log.log(\"Regenerated class '\" + klass.getName() + \"'\");" +
      "      }" +
      "      finally {" +
      "        __setCurrent(save);" +
      "      }" +
      "    }" +
      "  }" +
      "  catch (Throwable t) {" +
      "    log.errorEcho(t);" +
      "  }" +
      "}",
      ctClass));

    // The priority is 10 above the ReinitClassEventListener that __register adds at
    // PRIORITY_DEFAULT + 90.
    ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_DEFAULT + 100; }", ctClass));
  }

  /**
   * If the class already declares className, nothing is changed. Otherwise getClassName stores its
   * first computed result, and every later call returns that cached string without computing a new
   * one.
   */
  private void fixClassName(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    try { ctClass.getDeclaredField("className"); return; }
    catch (NotFoundException ex) {}

    ctClass.addField(new CtField(pool.get(String.class.getName()), "className", ctClass));
    CtMethod gClassName = ctClass.getDeclaredMethod("getClassName");

    gClassName.insertAfter("className = $_;");
    gClassName.insertBefore("if (className != null) return className;");
  }

  /**
   * These constants must match the hook names compiled in process.
   */
  public static final String methodIsReloadable = "__isReloadable";
  public static final String methodFindDependentClasses = "__findDependentClasses";

}
