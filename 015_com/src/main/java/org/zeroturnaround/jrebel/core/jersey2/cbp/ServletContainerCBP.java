/*
 * Rewrites a Jersey servlet container class with Javassist so that it can reload its resource
 * configuration at runtime, and does nothing when no javax or jakarta servlet API is visible. The
 * added jrReload, getRealPath and getJrConfiguration methods implement JrContainer. A reloader
 * field is created after init and released after destroy. It is consulted before every service
 * call. The container's own reload(ResourceConfig) is guarded by a generated jrIsReloadable check,
 * and some calls inside it are rewritten. The caching policy keys the processed result on which of
 * the relevant classes exist.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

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
import org.zeroturnaround.jrebel.core.jersey2.JrContainer;

public class ServletContainerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (cp.getOrNull("javax.servlet.ServletContext") == null && cp.getOrNull("jakarta.servlet.ServletContext") == null) {
      return;
    }

    // These imports let the source snippets compiled below refer to classes by short name, so they
    // must come before every CtMethod.make and insert call.
    cp.importPackage("java.util");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.jersey2");
    ctClass.addInterface(cp.get(JrContainer.class.getName()));
    // The reloader field stays null until the instrumented init has run, which is why destroy
    // tests it before use.
    ctClass.addField(CtField.make("private Jersey2Reloader reloader;", ctClass));
    // jrReload passes the container's current resourceConfig to the container's own reload, so it
    // also passes through the jrIsReloadable guard added later.
    ctClass.addMethod(CtMethod.make("public void jrReload() {" +
        "  reload(resourceConfig);" +
        "}",
      ctClass));

    ctClass.addMethod(CtMethod.make("public String getRealPath(String path) {" +
        "  return getServletContext().getRealPath(path);" +
        "}",
      ctClass));

    ctClass.addMethod(CtMethod.make("public JrResourceConfig getJrConfiguration() {" +
        "  return (JrResourceConfig) getConfiguration();" +
        "}",
      ctClass));

    // init(WebConfig) must exist, because getDeclaredMethod throws NotFoundException otherwise and
    // stops the processing; the reloader is created only after the original init body has
    // finished.
    CtMethod init = ctClass.getDeclaredMethod("init", cp.get(new String[]{"org.glassfish.jersey.servlet.WebConfig"}));
    init.insertAfter("reloader = Jersey2Reloader.createReloader(this);");

    ctClass.getDeclaredMethod("destroy").insertAfter("if (reloader != null) {" +
      "  reloader.destroy();" +
      "}");

    // The jakarta signature is looked up first through a helper whose null result triggers the
    // javax lookup; that second lookup throws if neither form of service exists.
    CtMethod serviceMethod = JavassistUtil.getDeclaredMethod(ctClass, "service", "java.net.URI", "java.net.URI", "jakarta.servlet.http.HttpServletRequest", "jakarta.servlet.http.HttpServletResponse");
    if (serviceMethod == null) { // disambiguate with javax methods
      serviceMethod = ctClass.getDeclaredMethod("service", cp.get(new String[]{
        "java.net.URI", "java.net.URI", "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse"}));
    }
    // Each request first runs reloader.beforeRequest() and only then the container's own handling.
    serviceMethod.insertBefore("reloader.beforeRequest();");

    addWebComponentChangeListenerLogic(cp, ctClass);
  }

  private void addWebComponentChangeListenerLogic(final ClassPool cp, final CtClass ctClass) throws CannotCompileException, NotFoundException {

    implementIsReloadable(cp, ctClass);

    final CtMethod reloadMethod = ctClass.getDeclaredMethod("reload", new CtClass[]{cp.get("org.glassfish.jersey.server.ResourceConfig")});
    // Inserted before the original body, so a container judged not reloadable skips the whole
    // reload.
    reloadMethod.insertBefore("if (!jrIsReloadable()) {"
      + "  return;"
      + "}");
    reloadMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // argCnt stays -1 when the called method's parameter types cannot be resolved, so such a
        // call never matches the three-argument log case.
        int argCnt = -1;
        try {
          argCnt = m.getMethod().getParameterTypes().length;
        } catch (NotFoundException e) {
        }

        // A three-argument log call still runs, and its third argument is then also logged as an
        // error through the Jersey2 logger; onShutdown calls are skipped while the
        // JR_JERSEY2_RELOAD monitor is active.
        if ("log".equals(m.getMethodName()) && argCnt == 3) {
          m.replace("$_ = $proceed($$);LoggerFactory.getLogger(\"Jersey2\").error(\"Failed to reload jersey configuration\", $3);");
        } else if ("onShutdown".equals(m.getMethodName())) {
          m.replace("if (!MonitorUtil.isActive(\"JR_JERSEY2_RELOAD\")) $_ = $proceed($$);");
        }
      }
    });
  }

  /**
   * The body of jrIsReloadable is chosen while processing, from which of the two locator classes
   * the pool can see.
   */
  private void implementIsReloadable(final ClassPool cp, final CtClass ctClass) throws CannotCompileException {
    //@formatter:off
    if (cp.getOrNull("com.squarespace.jersey2.guice.GuiceServiceLocator") != null
      && cp.getOrNull("org.jvnet.hk2.internal.ServiceLocatorImpl") == null) {

      // Reloading is allowed only when the running service locator's class is exactly
      // GuiceServiceLocator; a NoClassDefFoundError during that check counts as reloadable.
      ctClass.addMethod(CtMethod.make("private boolean jrIsReloadable() {"
        + "  try {"
        + "    return \"com.squarespace.jersey2.guice.GuiceServiceLocator\".equals(webComponent.appHandler.getServiceLocator().getClass().getName());"
        + "  } catch (NoClassDefFoundError e) {"
        + "    return true;"
        + "  }"
        + "}", ctClass));
      //@formatter:on
    } else {
      ctClass.addMethod(CtMethod.make("private boolean jrIsReloadable() {"
        + "  return true;"
        + "}", ctClass));
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The generated code depends on whether these classes are present, so their presence forms the
    // cache key; a new presence check in this processor needs its class listed here as well.
    return CachingPolicy.keyOnClasses(cp, "com.squarespace.jersey2.guice.GuiceServiceLocator",
      "org.glassfish.jersey.servlet.internal.Utils",
      "org.glassfish.jersey.inject.hk2.AbstractHk2InjectionManager",
      "org.jvnet.hk2.internal.ServiceLocatorImpl",
      "javax.servlet.ServletContext",
      "jakarta.servlet.ServletContext");
  }
}
