/*
 * Rewrites the web module class so that it tracks the filters, listeners and servlets it creates
 * and refreshes them when a class is reloaded. The create hooks, or __addServletInstance when
 * those hooks are absent, record each instance in __instances and its reloadable class hierarchy
 * in __interfaces. Each super-calling constructor registers the module, through a WeakReference,
 * as a class reload listener. onClassEvent marks affected instances and asks the Application to
 * refresh and call run. run rebinds JNDI, reinitialises the deployment config and reinjects the
 * marked instances. prepareDependencies runs first so the injected source can compile.
 */
package org.zeroturnaround.jrebel.glassfish.web.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AccessFlag;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebModuleCBP extends JavassistClassBytecodeProcessor {

  /**
   * Adds empty methods to the collaborating classes in this pool so that the Javassist compiler
   * can resolve the jrUnbind, jrBind, jrReinitialize, jrReinject, jrRefreshDescriptor,
   * jrRefreshWeb and jrRun calls in the source compiled into the module class. WebContainerCBP and
   * WebModuleContextConfigCBP add same-named methods that have bodies.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass wmccClass = cp.get("com.sun.enterprise.web.WebModuleContextConfig");
    wmccClass.addMethod(CtNewMethod.make("public void jrUnbind() {}", wmccClass));
    wmccClass.addMethod(CtNewMethod.make("public void jrBind() {}", wmccClass));

    CtClass wbdClass = cp.get("com.sun.enterprise.deployment.WebBundleDescriptor");
    wbdClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", wbdClass));

    CtClass wcClass = cp.get("com.sun.enterprise.web.WebContainer");
    wcClass.addMethod(CtNewMethod.make("public void jrReinject(WebModule wm, Object obj) {}",
        wcClass));

    CtClass tdcClass = cp.get("com.sun.enterprise.web.TomcatDeploymentConfig");
    tdcClass.addMethod(CtNewMethod.make("public static void jrReinitialize(WebModule wm) {}",
        tdcClass));

    // The import must precede the next compile, which names the parameter type BundleDescriptor by
    // its short name.
    cp.importPackage("com.sun.enterprise.deployment");
    CtClass appClass = cp.get("com.sun.enterprise.deployment.Application");
    appClass.addMethod(CtNewMethod.make("public void jrRefreshDescriptor(BundleDescriptor desc) {}",
        appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRefreshWeb(Runnable task) {}", appClass));
    appClass.addMethod(CtNewMethod.make("public void jrRun() {}", appClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.web");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    prepareDependencies(cp, cl);

    // Add logger field
    CtField loggerField = CtField
        .make(
            "private static final Logger jrLogger = LoggerFactory.getLogger(\"GlassFish-WebModule\");",
            ctClass);
    ctClass.addField(loggerField);

    CtField libLoggerField = CtField
        .make(
            "private static final Logger jrEchoLogger = LoggerFactory.getLogger(\"GlassFish\");",
            ctClass);
    ctClass.addField(libLoggerField);

    // Add weak collections for holding servlet references
    CtField hashSetField = CtField
        .make(
            "private Set __interfaces = Collections.synchronizedSet(WeakUtil.createWeakHashSet());",
            ctClass);
    ctClass.addField(hashSetField);
    CtField hashSetField2 = CtField
        .make(
            "private Set __instances = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());",
            ctClass);
    ctClass.addField(hashSetField2);
    CtField hashSetField3 = CtField
        .make(
            "private Set __reloadedInstances = Collections.synchronizedSet(WeakUtil.createWeakIdentityHashSet());",
            ctClass);
    ctClass.addField(hashSetField3);

    // A DuplicateMemberException means the class already declares this getter, so the existing one
    // is kept.
    try {
      CtMethod wbdMicro = CtNewMethod.make(
          "public WebBundleDescriptor getWebBundleDescriptor() {return webBundleDescriptor;}",
          ctClass);
      ctClass.addMethod(wbdMicro);
    } catch (DuplicateMemberException e) {
      // getter already present
    }

    // isGf2 turns true as soon as one of the three create methods is missing. Any create method
    // found before it has already been instrumented. In that case __addServletInstance is added at
    // the end so that instances can still be recorded.
    boolean isGf2 = false;
    try {
      {
        CtMethod createFilterInstance = ctClass.getDeclaredMethod("createFilterInstance");
        processCreateMethod(createFilterInstance);
      }

      {
        CtMethod createListenerInstance = ctClass.getDeclaredMethod("createListenerInstance");
        processCreateMethod(createListenerInstance);
      }

      {
        CtMethod createServletInstance = ctClass.getDeclaredMethod("createServletInstance");
        processCreateMethod(createServletInstance);
      }
    } catch (NotFoundException e) {
      isGf2 = true;
    }

    cp.importPackage("org.apache.catalina");
    // findLifecycleListeners may return an array or a List, so an array is wrapped with
    // Arrays.asList before the scan. The method returns the first WebModuleContextConfig it finds,
    // or null, which run treats as nothing to do.
    CtMethod getWebModuleContextConfig = CtNewMethod.make(
        "public WebModuleContextConfig getWebModuleContextConfig() {"
            + "  Object listeners = lifecycle.findLifecycleListeners();"
            + "  if (listeners.getClass().isArray()) {"
            + "    listeners = Arrays.asList((Object[]) listeners);"
            + "  }"
            + "  List lls = (List) listeners;"
            + "  for (Iterator it = lls.iterator(); it.hasNext();) {"
            + "    Object ll = it.next();"
            + "    if (ll instanceof WebModuleContextConfig) {"
            + "      return (WebModuleContextConfig) ll;"
            + "    }"
            + "  }"
            + "  return null;"
            + "}", ctClass);

    ctClass.addMethod(getWebModuleContextConfig);

    CtClass scClass = cp.get("org.apache.catalina.core.StandardContext");

    // Copies StandardContext's bindThread and unbindThread into this class and makes them public
    // so that the generated run can switch the thread's context class loader to the module's.
    CtMethod bindThreadM = CtNewMethod.copy(scClass.getDeclaredMethod("bindThread"), ctClass, null);
    bindThreadM.setModifiers(AccessFlag.PUBLIC);
    ctClass.addMethod(bindThreadM);

    CtMethod unbindThreadM = CtNewMethod.copy(scClass.getDeclaredMethod("unbindThread"), ctClass,
        null);
    unbindThreadM.setModifiers(AccessFlag.PUBLIC);
    ctClass.addMethod(unbindThreadM);

    // Does class have any annotations?
    try {
      CtMethod hasAnnotations = CtNewMethod.make(
          "public boolean jrHasAnnotations(Class clazz) {"

              + "  if (!this.wmInfo.getAppClassLoader().equals(clazz.getClassLoader())) {"
              + "     return false;"
              + "  }"

              + "  Field[] fields = clazz.getDeclaredFields();"
              + "  if (fields != null) {"
              + "    for (int i = 0; i < fields.length; i++) {"
              + "      if (fields[i].getAnnotations().length > 0) {"
              + "        return true;"
              + "      }"
              + "    }"
              + "  }"
              + "  Method[] methods = clazz.getDeclaredMethods();"
              + "  if (methods != null) {"
              + "    for (int i = 0; i < methods.length; i++) {"
              + "      if (methods[i].getDeclaredAnnotations().length > 0) {"
              + "        return true;"
              + "      }"
              + "    }"
              + "  }" + "  return false;" + "}", ctClass);
      ctClass.addMethod(hasAnnotations);
    } catch (Exception e) {
      LoggerFactory.getLogger("Glassfish").warn(
          "No Annotation checks in Java 4: " + e.getMessage());
      CtMethod hasAnnotations = CtNewMethod.make(
          "public boolean jrHasAnnotations(Class clazz) {" + "  return false;" + "}", ctClass);
      ctClass.addMethod(hasAnnotations);
    }

    // Add listener interface and Runnable
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    CtMethod priority = CtNewMethod.make("public int priority() { return 0; }", ctClass);
    ctClass.addMethod(priority);

    // Runnable lets the module pass itself to jrRefreshWeb, so the Application can later invoke
    // run.
    ctClass.addInterface(cp.get(Runnable.class.getName()));

    // If any of the modified classes is directly or indirectly used by the servlet
    // reinitialize corresponding data and call the run method
    CtMethod onEvent = CtNewMethod
        .make(
            "public void onClassEvent(int eventType, Class klass) {"
                + "  if (__interfaces.contains(klass)) {"
                + "    jrLogger.info(\"Servlet class changed: \" + MiscUtil.identityToString(klass));"

                + "    List instances = new ArrayList(__instances);"
                + "    for (Iterator it = instances.iterator(); it.hasNext();) {"
                + "      Object obj = it.next();"
                + "      if (klass.isAssignableFrom(obj.getClass())) {"
                + "        __reloadedInstances.add(obj);"
                + "      }"
                + "    }"

                + "    webBundleDescriptor.getApplication().jrRefreshDescriptor(webBundleDescriptor);"
                + "    webBundleDescriptor.getApplication().jrRefreshWeb(this);"
                + "    webBundleDescriptor.getApplication().jrRun();" + "  } else if (jrHasAnnotations(klass)) {"
                + "    jrLogger.info(\"Found changed annotated class: \" + MiscUtil.identityToString(klass));"
                + "    webBundleDescriptor.getApplication().jrRefreshDescriptor(webBundleDescriptor);"
                + "    webBundleDescriptor.getApplication().jrRefreshWeb(this);"
                + "    webBundleDescriptor.getApplication().jrRun();" + "  } "
                + "}", ctClass);
    // onClassEvent scans a copy of __instances, so concurrent additions do not disturb the
    // iteration. It marks each instance whose class is the changed class or a subclass of it
    // (isAssignableFrom), then refreshes the descriptor, hands this module to jrRefreshWeb and
    // calls jrRun. A changed class that is not tracked but is annotated and comes from this module
    // triggers the same refresh without marking any instance.
    ctClass.addMethod(onEvent);

    // Method run rebinds modified webapp
    CtMethod run = CtNewMethod
        .make(
            "public void run() {"
                + "ClassLoader oldCCL = bindThread();"
                + "try {"
                + "WebModuleContextConfig wmcc = getWebModuleContextConfig();"
                + "if (wmcc == null) return;" + "wmcc.jrUnbind();"
                + "TomcatDeploymentConfig.jrReinitialize(this);"
                + "wmcc.jrBind();"

                + "List instances;" + "synchronized (__reloadedInstances) {"
                + "  instances = new ArrayList(__reloadedInstances);"
                + "  __reloadedInstances.clear();"
                + "}"

                + "for (Iterator it = instances.iterator(); it.hasNext();) {"
                + "Object obj = it.next();"
                + "webContainer.jrReinject(this, obj);"
                + "}"
                + "} finally {"
                + "unbindThread(oldCCL);" + "}"
                + "}", ctClass);
    // run unbinds JNDI objects, reinitialises TomcatDeploymentConfig and rebinds, all under the
    // module's class loader. It then takes and clears __reloadedInstances under the set's lock, so
    // instances marked meanwhile wait for the next run, and reinjects each one through the
    // container. unbindThread sits in finally, so the previous loader is restored even on the
    // early return when there is no config.
    ctClass.addMethod(run);

    // Only constructors that call super register the module, so a constructor that delegates to
    // this(...) does not register it twice. The WeakReference keeps the reloader from holding the
    // module alive.
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }

    // Add utility method
    if (isGf2) {
      CtMethod put = CtNewMethod
          .make(
              "public void __addServletInstance(Object o) {"
                  + "  if (o != null && !__interfaces.contains(o)) {"
                  + "    jrEchoLogger.infoEcho(\"Watching '\" + o.getClass().getName() + \"' for changes\");"
                  + "    __interfaces.addAll(ReloaderUtil.getReloadableClassHierarchy(o.getClass()));"
                  + "    __instances.add(o);" + "  }" + "}", ctClass);
      ctClass.addMethod(put);
    }
  }

  /**
   * insertAfter runs on normal return. $1 is the Class argument and $_ the created instance.
   * DefaultServlet and JspServlet are excluded, so the container's own servlets are never watched
   * or reinjected.
   */
  private void processCreateMethod(CtMethod creator) throws CannotCompileException {
    String param = "$1";
    creator.insertAfter("{  if (org.apache.catalina.servlets.DefaultServlet.class != " + param
        + " && org.apache.jasper.servlet.JspServlet.class != " + param + ") {"
        + "    jrEchoLogger.infoEcho(\"Watching '\" + " + param + ".getName() + \"' for changes\");"
        + "    __interfaces.addAll(ReloaderUtil.getReloadableClassHierarchy(" + param + "));"
        + "    __instances.add($_);" + "  }" + "}");
  }

}
