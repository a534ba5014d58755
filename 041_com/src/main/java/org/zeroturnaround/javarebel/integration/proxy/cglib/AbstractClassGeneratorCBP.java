/*
 * Rewrites a class-generator base class so that each class it generates is defined as reloadable
 * and is regenerated when a class it depends on changes. process adds the listener interface and
 * default hooks, then makes define/register helpers and routes create's defineClass through them.
 * It then adds the class-event methods that rebuild the bytecode, and finally caches getClassName.
 * All added methods share the static __listeners map and the generator's own fields, such as
 * source, strategy and, when present, CURRENT. A class that already declares a field named a is
 * returned unchanged.
 */
package org.zeroturnaround.javarebel.integration.proxy.cglib;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractClassGeneratorCBP extends JavassistClassBytecodeProcessor {

  /**
   * Names of the two hooks added below. By default they report "not reloadable" and "no dependent
   * classes".
   */
  public static final String methodIsReloadable = "__isReloadable";
  public static final String methodFindDependentClasses = "__findDependentClasses";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // These imports let the source strings below use simple names such as Logger, WeakHashMap,
    // ReloaderFactory and AbstractClassGenerator.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("net.sf.cglib.core");


    try {
      cc.getDeclaredField("a");
      return;
    } catch (NotFoundException e) {
    }

    cc.addInterface(cp.get(ClassEventListener.class.getName()));

    // This is a default that returns false; the added code in this class does not call it.
    cc.addMethod(CtNewMethod.make("protected boolean __isReloadable() {" +
        "  return false;" +
        "}", cc));

    // A null result is passed as-is as the dependency array to addDependencyReloadListener in
    // __register.
    cc.addMethod(CtNewMethod.make("protected Class[] __findDependentClasses() {" +
        "  return null;" +
        "}", cc));

    // Order matters here: defineAndRegister's source calls __findDependentClasses, so it must be
    // added after the hooks. onClassEvent, added next, needs the interface that was already
    // declared.
    defineAndRegister(cp, cc);

    implementEventListeners(cc);

    fixClassName(cp, cc);
  }

  /**
   * Returns false only when the ReflectUtils class in the same package exists, has a defineClass
   * method, and that method reads no field named protectionDomain. In every other case, including
   * when the lookup or the instrument step fails, it returns true and __define then also
   * initialises the class with Class.forName.
   */
  private boolean defineShouldForName(ClassPool cp, CtClass cc) {
    // Thrown to stop instrumentation as soon as the field access is seen
    class FoundException extends RuntimeException {
    }

    try {
      CtClass rfc = cp.get(cc.getPackageName() + ".ReflectUtils");
      CtMethod defineClass = rfc.getDeclaredMethod("defineClass");

      defineClass.instrument(new ExprEditor() {
        @Override
        public void edit(FieldAccess f) throws CannotCompileException {
          if (f.getFieldName().equals("protectionDomain")) {
            // Exceptions are the only way to leave instrument early, so the first match ends the
            // scan.
            throw new FoundException();
          }
        }
      });
      return false;
    } catch (FoundException e) {
    } catch (NotFoundException e) {
    } catch (CannotCompileException e) {
    }

    return true;
  }

  private void defineAndRegister(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    // The map is static, so one map is shared by all generator instances of the class. Each
    // generated class is a weak key that maps to the generator that made it.
    CtField listenersField = new CtField(pool.get(Map.class.getName()), "__listeners", cc);
    listenersField.setModifiers(Modifier.STATIC);
    // This map keeps a generator strongly reachable for as long as its generated class is, while
    // still letting both be collected together.
    cc.addField(listenersField, "Collections.synchronizedMap(new WeakHashMap());");

    String methodRegister = "__register";
    cc.addMethod(CtNewMethod.make("" +
        "private void " + methodRegister + "(Class klass) {" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
        "  log.log(\"Registering class '\" + klass.getName() + \"'\");" +
        "  Class[] dependencies = " + methodFindDependentClasses + "();" +
        "  __listeners.put(klass, this);" +
        "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, WeakUtil.weakCEL(this));" +
        "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, new ReinitClassEventListener(ClassEventListener.PRIORITY_CORE - 200));" +
        "}", cc));

    String methodDefine = "__define";
    boolean shouldForName = defineShouldForName(pool, cc);
    cc.addMethod(CtNewMethod.make("" +
        "private Class " + methodDefine + "(ClassLoader cl, String className, byte[] bytecode) {" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
        "  Class result = null;" +
        "  try {" +
        "    result = IntegrationFactory.getInstance().defineReloadableClass(cl, className, bytecode, null);" +
        "    if (result != null) {" +
        "      " + methodRegister + "(result);" +
        (shouldForName ? "      Class.forName(className, true, cl);" : "") +
        "    }" +
        "    else" +
        "      log.log(\"Could not define reloadable class '\" + className + \"'\");" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.echo(\"Could not define reloadable class '\" + className + \"'\");" +
        "    log.errorEcho(t);" +
        "  }" +
        "  return result;" +
        "}", cc));


    CtMethod create = cc.getDeclaredMethod("create");

    create.instrument(new ExprEditor() {
      public void edit(MethodCall m)
          throws CannotCompileException {
        if (m.getMethodName().equals("defineClass")) {
          String description = "";
          try {
            description = m.getMethod().getSignature();
          } catch (NotFoundException e) {
            // ignore
          }
          // The matched defineClass takes (name, bytes, loader), while __define takes (loader,
          // name, bytes). That is why the replacement passes $3, $1, $2.
          if (description.equals("(Ljava/lang/String;[BLjava/lang/ClassLoader;)Ljava/lang/Class;")) {
            m.replace("$_ = " + methodDefine + "($3, $1, $2);");
          }
        }
      }
    });
  }

  private void implementEventListeners(CtClass cc) throws CannotCompileException {
    boolean found = false;
    try {
      cc.getDeclaredField("CURRENT");
      found = true;
    } catch (NotFoundException e) {
    }
    // When the generator keeps a CURRENT field, __setCurrent writes through it. Otherwise both
    // helpers are stubs, getCurrent always returns null, and the re-entry check in onClassEvent
    // never matches.
    if (found) {
      cc.addMethod(CtNewMethod.make("" +
          "private void __setCurrent(Object current) {" +
          "  CURRENT.set(current);" +
          "}", cc));
    } else {
      cc.addMethod(CtNewMethod.make("private void __setCurrent(Object current) {" +
          "}", cc));
      cc.addMethod(CtNewMethod.make("private static AbstractClassGenerator getCurrent() {" +
          "  return null;" +
          "}", cc));
    }

    cc.addMethod(CtNewMethod.make("" +
        "public void onClassEvent(int eventType, Class klass) {" +
        "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"CgLib\");" +
        "  try {" +
        "    synchronized (source) {" +
        "      Object save = getCurrent();" +
        "      if (save == this)" +
        "        return;" +
        "      log.log(\"Regenerating class '\" + klass.getName() + \"'\");" +
        "      __setCurrent(this);" +
        "      try {" +
        "        byte[] bytecode = strategy.generate(this);" +
        "        if (strategy instanceof " + JrResettable.class.getName() + ") {" +
        "          ((" + JrResettable.class.getName() + ")strategy).jrReset();" +
        "        }" +
        "        IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);" +
        "        ReloaderFactory.getInstance().checkAndReload(klass);" +
        "        log.log(\"Regenerated class '\" + klass.getName() + \"'\");" +
        "      }" +
        "      finally {" +
        "        __setCurrent(save);" +
        "      }" +
        "    }" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.errorEcho(t);" +
        "  }" +
        "}", cc));

    // The priority returned here is PRIORITY_CORE - 100, which is also the level passed to
    // blockReloadListeners at the start of onClassEvent.
    cc.addMethod(CtNewMethod.make("" +
        "public int priority() { return ClassEventListener.PRIORITY_CORE - 100; }", cc));
  }


  /**
   * If the class already has a className field it is left alone. Otherwise a field is added that
   * stores the first getClassName result, and each later call returns that stored value without
   * computing it again.
   */
  private void fixClassName(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      cc.getDeclaredField("className");
      return;
    }
    catch (NotFoundException e) {
      // ok
    }

    cc.addField(new CtField(pool.get(String.class.getName()), "className", cc));

    CtMethod ggn = cc.getDeclaredMethod("getClassName");
    ggn.insertAfter("className = $_;");
    ggn.insertBefore("if (className != null) return className;");
  }

}
