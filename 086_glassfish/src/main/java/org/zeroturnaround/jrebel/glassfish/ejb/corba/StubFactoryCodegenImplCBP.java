/*
 * Patches a stub factory so that the stub classes it generates are regenerated when their
 * reloadable interfaces change. Inside getStubClass, the create call is wrapped. When the corba
 * monitor is not yet active and the factory's interfaces are reloadable, creation runs under the
 * monitor and the new class is registered as a dependency of this factory. While the monitor is
 * active, lookups for the two stub-class keys yield null. onClassEvent re-runs getStubClass under
 * the monitor through __redefine.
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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StubFactoryCodegenImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    clazz.addInterface(cp.get(ClassEventListener.class.getName()));

    // Both fields are set by __register. __className is used only in the regeneration log message.
    clazz.addField(CtField.make("private String __className;", clazz));
    clazz.addField(CtField.make("private Set __dependentClasses;", clazz));

    defineAndRegister(clazz);
    implementEventListeners(clazz);
  }

  private void defineAndRegister(CtClass clazz) throws CannotCompileException, NotFoundException {
    // True when any interface known to the IDL name translator has a reloadable hierarchy;
    // otherwise the hierarchies are logged and false is returned.
    clazz.addMethod(CtNewMethod.make(
        "private boolean __isReloadable() {" +
        "  Class[] interfaces = classData.getIDLNameTranslator().getInterfaces();" +
        "  boolean result = ReloaderUtil.existsReloadableClassHierarchy(interfaces);" +
        "  if (!result)" +
        "    LoggerFactory.getLogger(\"GlassFish-StubFactoryCodegen\")" +
        "        .info(\"No relodable interfaces: {}\", ClassReflectionUtil.getClassHierarchies(interfaces));" +
        "  return result;" +
        "}", clazz));
    // The reloader records klass as depending on the reloadable hierarchies of its interfaces and
    // notifies this factory through onClassEvent.
    clazz.addMethod(CtNewMethod.make(
        "private void __register(Class klass) {" +
        "  Logger log = LoggerFactory.getLogger(\"GlassFish-StubFactoryCodegen\");" +
        "  log.info(\"Registering class '\" + klass.getName() + \"'\");" +
        "  __className = klass.getName();" +
        "  Collection dependencies = ReloaderUtil.getReloadableClassHierarchies(klass.getInterfaces());" +
        "  log.info(\"Dependencies found: {}\", dependencies);" +
        "  __dependentClasses = WeakUtil.createWeakHashSet(dependencies);" +
        "  Class[] classes = (Class[]) dependencies.toArray(new Class[dependencies.size()]);" +
        "  Reloader reloader = ReloaderFactory.getInstance();" +
        "  reloader.addDependencyReloadListener(klass, classes, this);" +
        "}", clazz));
    clazz.getDeclaredMethod("getStubClass").instrument(
        new ExprEditor() {
          // Every call named get inside getStubClass is rewritten, whatever its receiver; $1 is
          // that call's first argument.
          public void edit(MethodCall m) throws CannotCompileException {
            // Only the keys "BCELStubClass" and "CodegenStubClass" are affected, and only while
            // the monitor is active. Other keys, or any key outside the monitor, proceed to the
            // original call.
            if ("get".equals(m.getMethodName())) {
              m.replace(
                  "{" +
                  "  boolean returnNull = MonitorUtil.isActive(\"corba\")" +
                  "    && (\"BCELStubClass\".equals($1) || \"CodegenStubClass\".equals($1));" +
                  "  $_ = returnNull ? null : $proceed($$);" +
                  "}"
              );
            } else if ("create".equals(m.getMethodName())) {
              // Registration happens only on a create reached outside the monitor. Inside
              // __redefine, or inside the EJB utility paths that enter the monitor, the negated
              // isActive check fails and create just proceeds. This keeps one factory from
              // registering itself again on every regeneration.
              m.replace(
                  "{" +
                  "  boolean register =" +
                  "    !MonitorUtil.isActive(\"corba\")" +
                  "    && __isReloadable();" +
                  "  Class result;" +
                  "  if (register) {" +
                  "    MonitorUtil.enter(\"corba\");" +
                  "    try {" +
                  "      result = $proceed($$);" +
                  "      __register(result);" +
                  "    }" +
                  "    finally {" +
                  "      MonitorUtil.exit(\"corba\");" +
                  "    }" +
                  "  }" +
                  "  else" +
                  "    result = $proceed($$);" +
                  "  $_ = result;" +
                  "}"
              );
            }
          }
        }
    );
  }

  private void implementEventListeners(CtClass clazz) throws CannotCompileException, NotFoundException {
    // Errors from getStubClass are logged rather than thrown back to the reloader, and the finally
    // block always exits the monitor.
    clazz.addMethod(CtNewMethod.make(
        "public void __redefine() {" +
        "  LoggerFactory.getLogger(\"GlassFish-StubFactoryCodegen\")" +
        "      .info(\"Regenerating class '\" + __className + \"'\");" +
        "  MonitorUtil.enter(\"corba\");" +
        "  try {" +
        "    getStubClass();" +
        "  }" +
        "  catch (Throwable t) {" +
        "    LoggerFactory.getLogger(\"GlassFish\").errorEcho(null, t);" +
        "  }" +
        "  finally {" +
        "    MonitorUtil.exit(\"corba\");" +
        "  }" +
        "}", clazz));
    clazz.addMethod(CtNewMethod.make(
        "public int priority() {" +
        "  return PRIORITY_CORE - 100;" +
        "}", clazz));
    // Other reload listeners are blocked at this listener's priority before regenerating; the
    // event type and class are ignored.
    clazz.addMethod(CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  ReloaderFactory.getInstance().blockReloadListeners(priority());" +
        "  __redefine();" +
        "}", clazz));
  }

}
