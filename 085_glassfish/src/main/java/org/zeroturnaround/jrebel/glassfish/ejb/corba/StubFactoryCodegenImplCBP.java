/*
 * Rewrites the bytecode of a stub-factory class so that the stub classes it creates are
 * regenerated when the interfaces they implement are reloaded. process adds two listener
 * interfaces and two fields. defineAndRegister then adds helper methods and edits getStubClass,
 * and implementEventListeners adds the listener callbacks. The "corba" monitor in MonitorUtil is
 * the shared state: while it is entered, the edited get calls return null for the two stub-class
 * keys, so getStubClass cannot take its result from them. Registration happens only when create
 * runs outside that monitor.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ClassReflectionUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class StubFactoryCodegenImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * Name of the injected field that holds the name of the class last passed to __register; only
   * the regeneration log message reads it.
   */
  private static final String fieldProxyClassName = "__className";

  /**
   * Name of the injected field that holds a weak set of the reloadable interface hierarchies of
   * the registered class; beforeCheck and onClassEvent read it.
   */
  private static final String fieldDependentClasses = "__dependentClasses";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source use Set, Collection, Logger, LoggerFactory, Reloader
    // and ReloaderFactory without package names.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Needed so that __register can register this with addReloadCheckListener and (held weakly)
    // addClassReloadListener. beforeCheck, priority and onClassEvent below implement these
    // interfaces.
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    // Only __register assigns __dependentClasses, and it adds the listeners after that assignment.
    ctClass.addField(CtField.make("private String " + fieldProxyClassName + " = null;", ctClass));
    ctClass.addField(CtField.make("private Set " + fieldDependentClasses + ";", ctClass));

    // Javassist compiles the replacement source for getStubClass at once, so __isReloadable and
    // __register are added to the class before the edit that calls them.
    defineAndRegister(ctClass);
    implementEventListeners(ctClass);

  }

  private void defineAndRegister(CtClass ctClass) throws CannotCompileException, NotFoundException {
    final String methodIsReloadable = "__isReloadable";
    // __isReloadable asks the class data's IDL name translator for its interfaces and reports
    // whether any of them has a reloadable class hierarchy. When none does, it logs the
    // hierarchies it found.
    ctClass.addMethod(CtNewMethod.make(
      "private boolean " + methodIsReloadable + "() {" +
        "  Class[] interfaces = this.classData.getIDLNameTranslator().getInterfaces();" +
        "  boolean result = " + ReloaderUtil.class.getName() + ".existsReloadableClassHierarchy(interfaces);" +
        // log
        "  if (!result)" +
        "    LoggerFactory.getInstance().log(\"" + "JRebel-GlassFish: " + "No relodable interfaces: \" + " + ClassReflectionUtil.class.getName() + ".getClassHierarchies(interfaces));" +
        "  return result;" +
        "}",
      ctClass));

    final String methodRegister = "__register";
    // __register records the class name and collects the reloadable hierarchies of the new class's
    // interfaces into a weak set. It then adds this instance as a reload-check listener for that
    // class, and as a class-reload listener through a weak reference.
    ctClass.addMethod(CtNewMethod.make(
      "private void " + methodRegister + "(Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  log.log(\"" + "JRebel-GlassFish: " + "Registering class '\" + klass.getName() + \"'\");" +
        "  " + fieldProxyClassName + " = klass.getName();" +
        "  Collection dependencies = " + ReloaderUtil.class.getName() + ".getReloadableClassHierarchies(klass.getInterfaces());" +
        // log
        "  if (log.isEnabled())" +
        "    log.log(\"" + "JRebel-GlassFish: " + "Dependencies found: \" + dependencies);" +
        "  " +
        fieldDependentClasses + " = " + WeakUtil.class.getName() + ".createWeakHashSet(dependencies);" +
        "  Reloader reloader = ReloaderFactory.getInstance();" +
        "  reloader.addReloadCheckListener(klass, this);" +
        "  reloader.addClassReloadListener(new java.lang.ref.WeakReference(this));" +
        "}",
      ctClass));

    // Each call named get or create inside getStubClass is replaced; all other calls are left as
    // they are.
    ctClass.getDeclaredMethod("getStubClass").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("get".equals(m.getMethodName())) {
          // For example, with the monitor active and $1 equal to "CodegenStubClass", $_ becomes
          // null and get is never called. Any other key, or an inactive monitor, proceeds
          // normally.
          m.replace("{" +
            "  boolean returnNull = " + MonitorUtil.class.getName() + ".isActive(\"" + "corba" + "\")" +
            "    && (\"BCELStubClass\".equals($1) || \"CodegenStubClass\".equals($1));" +
            "  $_ = returnNull ? null : $proceed($$);" +
            "}");
        } else if ("create".equals(m.getMethodName())) {
          // When registering, create runs inside the monitor so that nested calls see it active,
          // and the finally block exits even if create or __register throws. When the monitor is
          // already active, as during __redefine, create proceeds without registering the new
          // class again.
          m.replace("{" +
            "  boolean register =" +
            "     !" + MonitorUtil.class.getName() + ".isActive(\"" + "corba" + "\")" +
            "    && " + methodIsReloadable + "();" +
            "  Class result;" +
            "  if (register) {" +
            "    " + MonitorUtil.class.getName() + ".enter(\"" + "corba" + "\");" +
            "    try {" +
            "      result = $proceed($$);" +
            "      " + methodRegister + "(result);" +
            "    }" +
            "    finally {" +
            "      " + MonitorUtil.class.getName() + ".exit(\"" + "corba" + "\");" +
            "    }" +
            "  }" +
            "  else" +
            "    result = $proceed($$);" +
            "  $_ = result;" +
            "}");
        }
      }
    });
  }

  private void implementEventListeners(CtClass ctClass) throws CannotCompileException, NotFoundException {

    String methodRedefine = "__redefine";
    // __redefine calls getStubClass inside the monitor, so the get edit returns null for the stub
    // keys. Any Throwable is logged and not rethrown.
    ctClass.addMethod(CtNewMethod.make(
      "public void " + methodRedefine + "() {" +
        "  LoggerFactory.getInstance().log(\"" + "JRebel-GlassFish: " + "Regenerating class '\" + " + fieldProxyClassName + " + \"'\");" +
        "  " + MonitorUtil.class.getName() + ".enter(\"" + "corba" + "\");" +
        "  try {" +
        "    getStubClass();" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getInstance().errorEcho(t);" +
        "  }" +
        "  finally {" +
        "    " + MonitorUtil.class.getName() + ".exit(\"" + "corba" + "\");" +
        "  }" +
        "}",
      ctClass));

    // Before each reload check, ReloaderUtil checks and reloads the classes in the dependent set.
    ctClass.addMethod(CtNewMethod.make(
      "public void beforeCheck(ClassLoader cl, String className) {" +
        "  " + ReloaderUtil.class.getName() + ".checkAndReload(" + fieldDependentClasses + ");" +
        "}",
      ctClass));

    // Always reports a fixed priority of 0.
    ctClass.addMethod(CtNewMethod.make(
      "public int priority() { return 0; }", ctClass));

    // Only classes contained in the dependent set trigger regeneration; eventType is not examined.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  if (" + fieldDependentClasses + ".contains(klass))" +
        "    __redefine();" +
        "}",
      ctClass));
  }
}
