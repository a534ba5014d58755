/*
 * Patches the Hybris Registry class in two independent steps. Its startup method is made to report
 * the Hybris version, guarded by an added static flag. When HybrisContextLoaderListener offers
 * getTenantIDForWebapp, a request listener class is generated, defined in the application class
 * loader and registered from Registry's static initializer, so that each raw request sets the
 * current tenant from its servlet context.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RegistryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /** Logger instance */
  private static final Logger log = LoggerFactory.getLogger("Hybris");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("de.hybris.platform.core");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");
    cp.importPackage("org.springframework.beans.JrBeanReloader");
    
    // The flag is static, so the version is reported at most once per loaded Registry class
    // however often startup runs.
    ctClass.addField(CtField.make("private static boolean _isVersionReported = false;", ctClass));
    try {
      ctClass.getDeclaredMethod("startup").
          insertBefore("{" +
              "if (!_isVersionReported) {" +
              HybrisVersionUtil.class.getName() + ".reportHybrisVersion(Registry.class); " +
              " _isVersionReported = true; " + 
              " }}");
    } catch (NotFoundException e) {
      // Without startup, only version reporting is skipped; the tenant listener step below is
      // still attempted.
      log.warn("Unknown version of Hybris encountered, version tracking not available");
    }

    boolean requestListenerAvailable = true;
    try {
      // This call serves only as a probe: a NotFoundException for either the missing class or the
      // missing method disables the listener step.
      cp.get("de.hybris.platform.spring.HybrisContextLoaderListener").getDeclaredMethod("getTenantIDForWebapp");
    } catch (NotFoundException nfe) {
      requestListenerAvailable = false;
      log.info("Skipped patching in RegistryCBP because of " + nfe.toString());
    }
    if (requestListenerAvailable) {
      CtClass requestListenerClass = generateRequestListenerClass(ctClass, cp, cl);

      // Attach a rawRequest request listener to the Registry class initializer that sets the current tenant by ID
      // Requires the getTenantIDForWebapp method in HybrisContextLoaderListener
      ctClass.getClassInitializer().insertAfter(
          "RequestIntegrationFactory.getInstance().addRequestListener(new " + requestListenerClass.getName() + "());");
    }

  }

  /**
   * Builds JrRegistryRequestListener in the HybrisContextLoaderListener package and defines it in
   * cl. Its rawRequest always returns false and sets the tenant only when the context is a
   * ServletContext and the looked-up ID is non-null.
   */
  private CtClass generateRequestListenerClass(CtClass ctClass, ClassPool cp, ClassLoader cl) throws CannotCompileException, NotFoundException, ClassNotFoundException {
    // Create a RequestListener that sets the current tenant from the servlet context
    CtClass requestListenerClass = cp.makeClass("de.hybris.platform.spring.JrRegistryRequestListener");
    requestListenerClass.addInterface(cp.get(RequestListener.class.getName()));
    
    try {
      // Try the jakarta servlet API first, fall back to javax if it does not compile
      requestListenerClass.addMethod(CtNewMethod.make("public boolean rawRequest(Object context, Object request, Object response) {" +
          "  if (context instanceof jakarta.servlet.ServletContext) {" +
          "    String tenantIDFromContext = de.hybris.platform.spring.HybrisContextLoaderListener.getTenantIDForWebapp((jakarta.servlet.ServletContext) context);" +
          "    LoggerFactory.getLogger(\"Hybris\").trace(\"Got tenant ID: {}\", tenantIDFromContext);" +
          "    if (tenantIDFromContext != null) {" +
          "      Registry.setCurrentTenantByID(tenantIDFromContext);" +
          "    }" +
          "  }" +
          "  return false;" +
          "}", requestListenerClass));
    } 
    catch (CannotCompileException e) {
      // javax servlet API
      requestListenerClass.addMethod(CtNewMethod.make("public boolean rawRequest(Object context, Object request, Object response) {" +
          "  if (context instanceof javax.servlet.ServletContext) {" +
          "    String tenantIDFromContext = de.hybris.platform.spring.HybrisContextLoaderListener.getTenantIDForWebapp((javax.servlet.ServletContext) context);" +
          "    LoggerFactory.getLogger(\"Hybris\").trace(\"Got tenant ID: {}\", tenantIDFromContext);" +
          "    if (tenantIDFromContext != null) {" +
          "      Registry.setCurrentTenantByID(tenantIDFromContext);" +
          "    }" +
          "  }" +
          "  return false;" +
          "}", requestListenerClass));
    }    
    
    // The remaining listener methods are no-ops, and priority returns the default priority.
    requestListenerClass.addMethod(CtNewMethod.make("public void beforeRequest() {}", requestListenerClass));
    requestListenerClass.addMethod(CtNewMethod.make("public void requestFinally() {}", requestListenerClass));
    requestListenerClass.addMethod(CtNewMethod.make("public int priority() { " +
      " return ClassEventListener.PRIORITY_DEFAULT;" +
      "}",
      requestListenerClass));
    
    
    // Defined here, with HybrisContextLoaderListener as the neighbour class, so the class exists
    // in cl before the patched initializer instantiates it by name.
    cp.toClass(requestListenerClass, Class.forName("de.hybris.platform.spring.HybrisContextLoaderListener", false, cl), cl, null);
    
    return requestListenerClass;
  }

  /**
   * Returns NEVER because each run also defines the listener class in the loader, a side effect
   * beyond the patched bytes.
   */
  @Override
  protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.NEVER;
  }
}
