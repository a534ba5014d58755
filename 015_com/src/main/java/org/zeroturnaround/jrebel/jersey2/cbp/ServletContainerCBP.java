/*
 * Makes Jersey's servlet container reload its configuration during request handling. The
 * four-argument service method gets a pre-check: when Jersey2Util reports a reload is needed and
 * _reload is still set, the container reloads with its resourceConfig, or, if init found a stored
 * config, with the application behind getConfiguration(). reload itself is wrapped to notify
 * container listeners before and after, to log failures, and to skip onShutdown during a reload.
 * Nothing is changed unless Jersey2Util is in the class pool.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletContainerCBP extends JavassistClassBytecodeProcessor {


  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass c) throws Exception {
    if (cp.getOrNull("org.glassfish.jersey.server.Jersey2Util") == null)
      return;

    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.glassfish.jersey.servlet.internal");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.jersey2");

    // org.glassfish.jersey.servlet.ServletContainer.service(URI baseUri, URI requestUri, HttpServletRequest request, HttpServletResponse response)
    CtMethod service = c.getDeclaredMethod("service",
        new CtClass[]{ cp.get("java.net.URI"), cp.get("java.net.URI"), cp.get("javax.servlet.http.HttpServletRequest"), cp.get("javax.servlet.http.HttpServletResponse"), });

    // add getApplicationHandler where the container lacks it
    if (!JavassistUtil.hasDeclaredMethod(c, "getApplicationHandler")) {
      // Reads appHandler straight from webComponent, so the pre-check below can always call
      // getApplicationHandler().
      String selector =  "public ApplicationHandler getApplicationHandler() {" +
                         "  return webComponent.appHandler;" +
                         "}";
      c.addMethod(CtNewMethod.make(selector, c));
    }
    // Starts true, and only the Guice check clears it. Once it is false, no later request reloads
    // this container.
    String resourceConfig = "private volatile boolean _reload = true;";
    c.addField(CtField.make(resourceConfig, c));
    // Set only by the code that dynamicResourceConfig adds to init, when Utils.retrieve finds a
    // stored config.
    String useOldOnReloadField = "private volatile boolean useOldOnReload = false;";
    c.addField(CtField.make(useOldOnReloadField, c));

    // The Guice check comes first so it can clear _reload before the reload condition reads it in
    // the same call. jrConfiguration starts as resourceConfig, falling back to getConfiguration().
    // Inside the reload it is reset to resourceConfig, or, with useOldOnReload, to
    // getConfiguration(), unwrapped to its application when that application is itself a
    // ResourceConfig.
    String code =
        notReloadableCheck(cp) +
            "ResourceConfig jrConfiguration = resourceConfig != null ? resourceConfig : getConfiguration();" +
            "if (org.glassfish.jersey.server.Jersey2Util#reloadRequired(jrConfiguration, getApplicationHandler()) && _reload) {" +
            "    StopWatch sw = LoggerFactory.getLogger(\"Jersey2\").createStopWatch(\"jersey2reload\");" +
            "    try {" +
            "        MonitorUtil.enter(\"JR_JERSEY2_RELOAD\");" +
            "        LoggerFactory.getLogger(\"Jersey2\").infoEcho(\"Reloading Jersey 2 Container configuration...\");" +
            "        jrConfiguration = resourceConfig;" +
            "        if (useOldOnReload) {" +
            "          jrConfiguration = getConfiguration();" +
            "          if (jrConfiguration.getApplication() instanceof ResourceConfig) {" +
            "            jrConfiguration = (ResourceConfig)jrConfiguration.getApplication();" +
            "          } " +
            "        }" +
            "        reload(jrConfiguration);" +
            "    } finally {" +
            "        MonitorUtil.exit(\"JR_JERSEY2_RELOAD\");"+
            "        if (sw != null) sw.stop();" +
            "    }" +
            "}";
    service.insertBefore(code);

    // The init change made here sets useOldOnReload, which the service pre-check reads at request
    // time.
    dynamicResourceConfig(cp, c);

    addWebComponentChangeListenerLogic(cp, c);

  }

  /**
   * Wraps reload(ResourceConfig) so the listeners returned by onContainerReloading before the body
   * are passed to onContainerReloaded after it. Both calls use the same service-locator
   * expression.
   */
  private void addWebComponentChangeListenerLogic(ClassPool cp, CtClass c)
      throws CannotCompileException, NotFoundException {
    // ApplicationHandler may lack getServiceLocator; then reach it through the HK2 injection manager
    CtClass applicationHandlerClass = cp.getOrNull("org.glassfish.jersey.server.ApplicationHandler");
    // The locator expression is chosen when the class is patched. If ApplicationHandler declares
    // getServiceLocator, the direct getter is used. Otherwise, when the HK2 manager class exists,
    // the locator is reached through a cast that yields null for other injection managers. Failing
    // both, a literal null is used.
    String serviceLocator = "webComponent.appHandler.getServiceLocator()";
    if (!JavassistUtil.hasDeclaredMethod(applicationHandlerClass, "getServiceLocator")) {
      if (cp.getOrNull("org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager") != null) {
        serviceLocator = "webComponent.appHandler.getInjectionManager() instanceof org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager ? ((org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager) webComponent.appHandler.getInjectionManager()).getServiceLocator() : null";
      } else {
        serviceLocator = "null";
      }
    }
    CtMethod reload = c.getDeclaredMethod("reload", new CtClass[]{cp.get("org.glassfish.jersey.server.ResourceConfig")});
    // A local slot lets the value set in the insertBefore code reach the insertAfter code. Without
    // the finally option, onContainerReloaded is not called when reload throws.
    reload.addLocalVariable("jrListeners", cp.get(List.class.getName()));
    String code = "jrListeners = org.glassfish.jersey.server.Jersey2Util#onContainerReloading(" +
            serviceLocator + ");";
    reload.insertBefore(code);
    code = "org.glassfish.jersey.server.Jersey2Util#onContainerReloaded(jrListeners, " + serviceLocator + ");";
    reload.insertAfter(code);
    reload.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // -1 stands for a call whose target cannot be resolved, so it never matches the
        // three-argument log case.
        int i = -1;
        try {
          i = m.getMethod().getParameterTypes().length;
        } catch (NotFoundException e) { /* do nothing */ }
        // also report reload failures through the JRebel logger
        if ("log".equals(m.getMethodName()) && i == 3) {
          // The original log call still runs, and its third argument is also passed as the cause
          // of an error on the Jersey2 logger.
          m.replace("$_ = $proceed($$);" +
                  "LoggerFactory.getLogger(\"Jersey2\").error(\"Failed to reload jersey configuration\", $3);");
        }
        // skip onShutdown while a reload is in progress
        else if ("onShutdown".equals(m.getMethodName())) {
          // onShutdown is skipped only while a JR_JERSEY2_RELOAD section is active, such as the
          // one the service pre-check enters. Reloads started with no active section still shut
          // down.
          m.replace("if (!MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) $_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * Returns empty source unless both the Guice service locator class and HK2's ServiceLocatorImpl
   * are in the pool.
   */
  private String notReloadableCheck(ClassPool cp) {
    if (cp.getOrNull("com.squarespace.jersey2.guice.GuiceServiceLocator") == null) {
      return "";
    }
    String serviceLocatorCheck = "";
    if (cp.getOrNull("org.jvnet.hk2.internal.ServiceLocatorImpl") != null ) {
      // NoClassDefFoundError is swallowed, which leaves _reload as it was. Once the Guice locator
      // is seen, _reload is cleared, and the _reload test keeps the info message from repeating.
      serviceLocatorCheck = "try{" +
              "  if (_reload && \"com.squarespace.jersey2.guice.GuiceServiceLocator\".equals(webComponent.appHandler.getServiceLocator().getClass().getName())) {" +
              "    LoggerFactory.getLogger(\"Jersey2\").info(\"Prevent reloading \" + $0 + \" (caused by not reloadable class: com.squarespace.jersey2.guice.GuiceServiceLocator)\"); " +
              "     _reload = false;" +
              "  }" +
              "} catch (NoClassDefFoundError e) {}";
    }
    return serviceLocatorCheck;
  }

  /**
   * Returns without change when Jersey's servlet Utils class is absent.
   */
  private void dynamicResourceConfig(ClassPool cp, CtClass c) throws Exception {
    CtClass utilsClass = cp.getOrNull("org.glassfish.jersey.servlet.internal.Utils");
    if (utilsClass == null)
      return;
    // Utils.retrieve may also take the servlet name
    String param = "";
    // When retrieve has no overload taking only a ServletContext, the servlet name from
    // WebConfig's getName is added as a second argument to both retrieve and store.
    if (!JavassistUtil.hasDeclaredMethod(cp, utilsClass, "retrieve", new String[]{"javax.servlet.ServletContext"})) {
      param = ", $1.getName()";
    }
    CtMethod m = c.getDeclaredMethod("init", cp.get(new String[]{"org.glassfish.jersey.servlet.WebConfig"}));
    // Acts only when no resourceConfig was given. A config found through Utils is stored again and
    // useOldOnReload is set, so later reloads rebuild from getConfiguration() rather than the null
    // resourceConfig. This runs before the original init body.
    String code = "if (this.resourceConfig == null) {" +
                  "  ResourceConfig rc = Utils.retrieve($1.getServletContext()" + param + ");" +
                  "  if (rc != null) {" +
                  "    Utils.store(rc, $1.getServletContext()" + param + ");" +
                  "    useOldOnReload = true;" +
                  "  }" +
                  "}";

    m.insertBefore(code);
  }
}
