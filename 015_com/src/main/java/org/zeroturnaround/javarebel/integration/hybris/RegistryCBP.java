/*
 * Patches the class being loaded, which the inserted code refers to as Registry, in two
 * independent ways. A static flag plus code at the start of startup reports the platform version
 * through HybrisVersionUtil on the first startup call. If the pool's HybrisContextLoaderListener
 * declares getTenantIDForWebapp, a request listener class is generated and defined next to that
 * listener. The static initializer then registers an instance of it, so each raw request with a
 * servlet context sets the current tenant. A missing startup method or a missing
 * getTenantIDForWebapp disables only the matching part.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;

public class RegistryCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  private static final Logger log = LoggerFactory.getLogger("Hybris");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception
  {
    cp.importPackage("de.hybris.platform.core");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");
    cp.importPackage("org.springframework.beans.JrBeanReloader");
    // The flag lives in the patched class itself, so the version is reported at most once per
    // loaded copy of that class.
    ctClass.addField(CtField.make("private static boolean _isVersionReported = false;", ctClass));

    try
    {
      // The check runs before the original startup code. Later startup calls see the flag set and
      // skip the report.
      ctClass.getDeclaredMethod("startup").insertBefore("{"
                                                        + "if (!_isVersionReported) {"
                                                        + HybrisVersionUtil.class.getName() + ".reportHybrisVersion(Registry.class); "
                                                        + " _isVersionReported = true; " + " }" + "}");
    }
    catch (NotFoundException e)
    {
      log.warn("Unknown version of Hybris encountered, version tracking not available");
    }

    // the request listener is only added when HybrisContextLoaderListener has getTenantIDForWebapp
    boolean afterUpdateVersion = true;
    try
    {
      // Only the method's presence is tested and the result is discarded. A NotFoundException,
      // whether for the class or the method, turns the listener off.
      cp.get("de.hybris.platform.spring.HybrisContextLoaderListener").getDeclaredMethod("getTenantIDForWebapp");
    }
    catch (NotFoundException e)
    {
      afterUpdateVersion = false;
      log.info("Skipped patching in RegistryCBP because of " + e.toString());
    }

    if (afterUpdateVersion)
    {
      CtClass requestListenerClass = generateRequestListenerClass(ctClass, cp, cl);
      CtConstructor cInit = ctClass.getClassInitializer();
      // The listener is registered once per initialization of the patched class, after the
      // existing static setup has run.
      cInit.insertAfter("RequestIntegrationFactory.getInstance().addRequestListener(new " + requestListenerClass.getName() + "());");
    }
  }

  private CtClass generateRequestListenerClass(CtClass ctClass, ClassPool cp, ClassLoader cl) throws CannotCompileException,
      NotFoundException, ClassNotFoundException
  {
    // The generated class has a fixed name in the listener's package, so the pool can hold only
    // one such class.
    CtClass listenerClass = cp.makeClass("de.hybris.platform.spring.JrRegistryRequestListener");

    listenerClass.addInterface(cp.get(RequestListener.class.getName()));

    try
    {
      // Both variants return false after handling the request. A null tenant ID leaves the current
      // tenant unchanged.
      listenerClass.addMethod(CtNewMethod
          .make("public boolean rawRequest(Object context, Object request, Object response) {"
                    + "  if (context instanceof jakarta.servlet.ServletContext) {"
                    + "    String tenantIDFromContext = de.hybris.platform.spring.HybrisContextLoaderListener.getTenantIDForWebapp((jakarta.servlet.ServletContext) context);"
                    + "    LoggerFactory.getLogger(\"Hybris\").trace(\"Got tenant ID: {}\", tenantIDFromContext);"
                    + "    if (tenantIDFromContext != null) {"
                    + "      Registry.setCurrentTenantByID(tenantIDFromContext);"
                    + "    }" + "  }" + "  return false;" + "}", listenerClass));
    }
    catch (CannotCompileException e)
    {
      // fall back to javax.servlet when the jakarta.servlet variant does not compile
      listenerClass.addMethod(CtNewMethod
          .make("public boolean rawRequest(Object context, Object request, Object response) {"
                    + "  if (context instanceof javax.servlet.ServletContext) {"
                    + "    String tenantIDFromContext = de.hybris.platform.spring.HybrisContextLoaderListener.getTenantIDForWebapp((javax.servlet.ServletContext) context);"
                    + "    LoggerFactory.getLogger(\"Hybris\").trace(\"Got tenant ID: {}\", tenantIDFromContext);"
                    + "    if (tenantIDFromContext != null) {"
                    + "      Registry.setCurrentTenantByID(tenantIDFromContext);"
                    + "    }" + "  }" + "  return false;" + "}", listenerClass));
    }

    listenerClass.addMethod(CtNewMethod.make("public void beforeRequest() {}", listenerClass));
    listenerClass.addMethod(CtNewMethod.make("public void requestFinally() {}", listenerClass));
    listenerClass.addMethod(CtNewMethod.make(
        "public int priority() {"
            + "  return ClassEventListener.PRIORITY_DEFAULT;"
            + "}", listenerClass));

    // Defining the class with HybrisContextLoaderListener as its neighbour places it in that
    // class's loader and package. Class.forName with false resolves the neighbour without running
    // its static initializer.
    cp.toClass(listenerClass, Class.forName("de.hybris.platform.spring.HybrisContextLoaderListener", false, cl), cl, null);
    return listenerClass;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl)
  {
    return CachingPolicy.NEVER;
  }
}
