/*
 * Adds reload support to a Jersey servlet container class. The four-argument service method gets a
 * prologue that asks Jersey2Util whether the configuration needs reloading; if it does and the
 * _reload flag allows, it calls reload(resourceConfig) inside a monitor section with a stopwatch.
 * reload(ResourceConfig) is wrapped so that Jersey2Util is told before and after the reload, using
 * a service locator expression chosen for the Jersey version found, and its body is then rewritten
 * by ServletContainerEditor. When a Guice service locator is detected, the prologue turns _reload
 * off for that instance.
 */
package org.zeroturnaround.jrebel.jersey2.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // Nothing is woven when Jersey2Util is absent, because every injected call goes through it.
    if (pool.getOrNull("org.glassfish.jersey.server.Jersey2Util") == null) return; // No 'Jersey2Util' found.

    pool.importPackage("java.util");
    pool.importPackage("org.glassfish.jersey.server");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.jrebel.jersey2");

    CtClass[] reqParameterTypes = new CtClass[] {
      pool.get("java.net.URI"),
      pool.get("java.net.URI"),
      pool.get("javax.servlet.http.HttpServletRequest"),
      pool.get("javax.servlet.http.HttpServletResponse")
    };
    // Only this overload of service is instrumented; Javassist throws NotFoundException if it is
    // missing.
    CtMethod m = cc.getDeclaredMethod("service", reqParameterTypes);

    // Flag that lets the check below switch off reloading for known non-reloadable classes.
    cc.addField(CtField.make("private volatile boolean _reload = true;", cc));

    // Falls back to getConfiguration() when resourceConfig is null.
    String instrumentation = ""
      + notReloadableCheck(pool)
      + "ResourceConfig jrConfiguration = resourceConfig != null ? resourceConfig : getConfiguration();"
      + "if (org.glassfish.jersey.server.Jersey2Util#reloadRequired(jrConfiguration) && _reload) {"
      + "  StopWatch sw = LoggerFactory.getLogger(\"Jersey2\").createStopWatch(\"jersey2reload\");"
      + "  try {"
      + "    MonitorUtil.enter(\"JR_JERSEY2_RELOAD\");"
      + "    LoggerFactory.getLogger(\"Jersey2\").infoEcho(\"Reloading Jersey 2 configuration...\");"
      + "    reload(resourceConfig);"
      + "  } finally {"
      + "    MonitorUtil.exit(\"JR_JERSEY2_RELOAD\");"
      + "    if (sw != null) sw.stop();"
      + "  }"
      + "}";

    // The Guice check comes first, so it can clear _reload before the same request tests it.
    // reloadRequired is still called when _reload is false, because it is the left operand of &&.
    m.insertBefore(instrumentation);

    addWebComponentChangeListenerLogic(pool, cc);

  }

  private void addWebComponentChangeListenerLogic(ClassPool pool, CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod m;
    // This default is used when ApplicationHandler declares getServiceLocator().
    String serviceLocatorCall = "webComponent.appHandler.getServiceLocator()";
    CtClass cls = pool.getOrNull("org.glassfish.jersey.server.ApplicationHandler");
    // Chosen at weave time. With hk2 injection the locator comes through an
    // AbstractHk2InjectionManager cast, and any other manager yields null at run time. Without
    // that class, the expression is the literal null.
    if (!JavassistUtil.hasDeclaredMethod(cls, "getServiceLocator")) {
      if (pool.getOrNull("org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager") != null) {
        serviceLocatorCall = "webComponent.appHandler.getInjectionManager() instanceof org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager ? ((org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager) webComponent.appHandler.getInjectionManager()).getServiceLocator() : null";
      } else {
        serviceLocatorCall = "null";
      }
    }

    m = cc.getDeclaredMethod("reload", new CtClass[] { pool.get("org.glassfish.jersey.server.ResourceConfig") });
    // jrListeners carries the result of onContainerReloading from the start of reload to its end
    // within the same call.
    m.addLocalVariable("jrListeners", pool.get(List.class.getName()));
    String instrumentation = ""
      + "jrListeners = org.glassfish.jersey.server.Jersey2Util#onContainerReloading(" + serviceLocatorCall + ");"
      + "";
    m.insertBefore(instrumentation);
    instrumentation = ""
      + "org.glassfish.jersey.server.Jersey2Util#onContainerReloaded(jrListeners, " + serviceLocatorCall + ");"
      + "";
    // insertAfter without the asFinally flag runs only on normal return, so onContainerReloaded is
    // skipped if reload throws.
    m.insertAfter(instrumentation);

    m.instrument(new ServletContainerEditor(this));

  }

  private String notReloadableCheck(ClassPool pool) {
    // An empty snippet is returned unless the Guice service locator class is visible to the pool,
    // so most containers get no extra code.
    if (pool.getOrNull("com.squarespace.jersey2.guice.GuiceServiceLocator") == null) return "";

    String instrumentation = "";

    // The snippet calls getServiceLocator(), so it is emitted only when hk2's ServiceLocatorImpl
    // is present. A NoClassDefFoundError at run time is swallowed and leaves _reload unchanged.
    if (pool.getOrNull("org.jvnet.hk2.internal.ServiceLocatorImpl") != null) {
      // com.squarespace.jersey2.guice.GuiceServiceLocator check
      instrumentation = ""
        + "try{"
        + "  if (_reload && \"com.squarespace.jersey2.guice.GuiceServiceLocator\".equals(webComponent.appHandler.getServiceLocator().getClass().getName()))"
        + " {"
        + "    LoggerFactory.getLogger(\"Jersey2\").info(\"Prevent reloading \" + $0 + \" (caused by not reloadable class: com.squarespace.jersey2.guice.GuiceServiceLocator)\"); "
        + "    _reload = false;"
        + "  }"
        + "} catch (NoClassDefFoundError e) {}";
    }

    return instrumentation;
  }
}
