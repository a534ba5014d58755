/*
 * Rewrites the Jersey servlet container class at load time so that it can reload its resource
 * configuration. It acts only when Jersey2Reloader is visible in the pool. When it does, the class
 * implements JrContainer and keeps a reloader that is created after init, destroyed after destroy
 * and consulted at the start of each service call. The reload(ResourceConfig) method gets three
 * changes: a jrIsReloadable guard, Jersey2Util listener hooks around its body, and edits to the
 * log and onShutdown calls inside it. getCachingPolicy names the classes whose presence changes
 * what is generated.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ServletContainerCBP extends CacheAwareJavassistClassBytecodeProcessor  {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source refers to Jersey2Reloader, so without it the code could not compile and
    // the class is left untouched.
    if (cp.getOrNull("org.glassfish.jersey.server.Jersey2Reloader") == null) {
      return;
    }

    // These imports let the injected source strings use short names such as Jersey2Reloader,
    // LoggerFactory and MonitorUtil.
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.integration.jersey2");
    ctClass.addInterface(cp.get("org.glassfish.jersey.server.JrContainer"));
    ctClass.addField(CtField.make("private Jersey2Reloader reloader;", ctClass));
    // jrReload passes the container's current resourceConfig to its own reload method, so it goes
    // through the guard and listener hooks added to reload below.
    ctClass.addMethod(CtMethod.make("public void jrReload() {"
        + "  reload(resourceConfig);"
        + "}", ctClass));

    ctClass.addMethod(CtMethod.make("public String getRealPath(String path) {"
        + "  return getServletContext().getRealPath(path);"
        + "}", ctClass));

    CtMethod init = ctClass.getDeclaredMethod("init", cp.get(new String[]{"org.glassfish.jersey.servlet.WebConfig"}));
    // The reloader is created at the end of init, so it receives a container whose own
    // initialisation has run; destroy and service both use this field.
    init.insertAfter("reloader = Jersey2Reloader.createReloader(this);");

    ctClass.getDeclaredMethod("destroy").insertAfter(
        "reloader.destroy();");

    // The jakarta.servlet signature is tried first; if it is absent, the javax.servlet lookup
    // follows, and that lookup throws NotFoundException when neither exists.
    CtMethod serviceMethod = JavassistUtil.getDeclaredMethod(ctClass, "service",
            "java.net.URI", "java.net.URI", "jakarta.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletResponse");
    if (serviceMethod == null ) {
      serviceMethod = ctClass.getDeclaredMethod("service", cp.get(new String[] {"java.net.URI", "java.net.URI", "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse"}));
    }
    // beforeRequest runs before the original body of every service(URI, URI, request, response)
    // call.
    serviceMethod.insertBefore("reloader.beforeRequest();");

    addWebComponentChangeListenerLogic(cp, ctClass);
  }

  private void addWebComponentChangeListenerLogic(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {

    // jrIsReloadable must be added before the reload guard that calls it is compiled.
    implementIsReloadable(cp, ctClass);

    CtClass appHandler = cp.getOrNull("org.glassfish.jersey.server.ApplicationHandler");
    // This is source text spliced into both listener hooks. It calls getServiceLocator directly
    // when ApplicationHandler declares it. Otherwise it reaches the locator through a cast of the
    // HK2 injection manager when that class exists, and failing both it is the literal null.
    String getServiceLocator = "webComponent.appHandler.getServiceLocator()";
    if (!JavassistUtil.hasDeclaredMethod(appHandler, "getServiceLocator")) {
      if (cp.getOrNull("org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager") != null) {
        getServiceLocator = "webComponent.appHandler.getInjectionManager() instanceof org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager ? ((org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager) webComponent.appHandler.getInjectionManager()).getServiceLocator() : null";
      } else {
        getServiceLocator = "null";
      }
    }

    CtMethod reloadMethod = ctClass.getDeclaredMethod("reload", new CtClass[]{cp.get("org.glassfish.jersey.server.ResourceConfig")});
    // jrListeners carries the list returned by onContainerReloading to onContainerReloaded within
    // a single reload call.
    reloadMethod.addLocalVariable("jrListeners", cp.get(List.class.getName()));
    // The '#' form is Javassist syntax for calling a static method.
    reloadMethod.insertBefore(
            "jrListeners = org.glassfish.jersey.server.Jersey2Util#onContainerReloading(" + getServiceLocator + ");");

    // The guard inserted next is prepended in front of the before-hook code, so a non-reloadable
    // call returns before onContainerReloading runs.
    reloadMethod.insertAfter(
            "org.glassfish.jersey.server.Jersey2Util#onContainerReloaded(jrListeners, " + getServiceLocator + ");");

    // Do reloading only in certain cases
    reloadMethod.insertBefore(
            "if (!jrIsReloadable()) {"
          + "  return;"
          + "}");

    reloadMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // argCnt stays -1 when the callee cannot be resolved, so an unresolved log call is never
        // rewritten.
        int argCnt = -1;
        try {
          argCnt = m.getMethod().getParameterTypes().length;
        } catch (NotFoundException e) {}

        // For a three-argument log call, the original call still runs via $proceed($$), and then
        // its third argument is logged as the cause of a failed reload.
        if ("log".equals(m.getMethodName()) && argCnt == 3) {
          m.replace("$_ = $proceed($$);" +
              "LoggerFactory.getLogger(\"Jersey2\").error(\"Failed to reload jersey configuration\", $3);");
        } else if ("onShutdown".equals(m.getMethodName())) {
          // onShutdown is skipped while the JR_JERSEY2_RELOAD monitor is active and runs normally
          // otherwise.
          m.replace("if (!MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) $_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * When the Guice service locator class is present and HK2's ServiceLocatorImpl is not, reloading
   * is allowed only if the app handler's locator class is exactly the Guice one; a
   * NoClassDefFoundError during that check counts as reloadable. In every other setup
   * jrIsReloadable always returns true.
   */
  private void implementIsReloadable(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    if (cp.getOrNull("com.squarespace.jersey2.guice.GuiceServiceLocator") != null
      && cp.getOrNull("org.jvnet.hk2.internal.ServiceLocatorImpl") == null) {
      ctClass.addMethod(CtMethod.make(
              "private boolean jrIsReloadable() {"
            + "  try {"
            + "    return \"com.squarespace.jersey2.guice.GuiceServiceLocator\".equals(webComponent.appHandler.getServiceLocator().getClass().getName());"
            + "  } catch (NoClassDefFoundError e) {"
            + "    return true;"
            + "  }"
            + "}", ctClass));
    } else {
      ctClass.addMethod(CtMethod.make(
            "private boolean jrIsReloadable() {"
          + "  return true;"
          + "}", ctClass));

    }

  }

  /**
   * These are the class names whose presence decides which branches above run, so cached output is
   * keyed on them.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnClasses(cp,
      "com.squarespace.jersey2.guice.GuiceServiceLocator",
      "org.glassfish.jersey.server.Jersey2Util",
      "org.glassfish.jersey.server.Jersey2Reloader",
      "org.glassfish.jersey.servlet.internal.Utils",
      "org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager",
      "org.jvnet.hk2.internal.ServiceLocatorImpl"
    );
  }
}
