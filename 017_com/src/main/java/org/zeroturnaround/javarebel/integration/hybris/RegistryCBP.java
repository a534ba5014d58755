/*
 * Patches the Hybris Registry class in two ways. The first reports the Hybris version once, at the
 * start of startup. The second, only when HybrisContextLoaderListener.getTenantIDForWebapp can be
 * found, builds a nested request listener class, defines it in the target loader and registers an
 * instance of it from Registry's static initializer. That listener sets the current tenant from
 * each request's servlet context. A missing startup method or listener class only disables its own
 * feature and logs a message.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class RegistryCBP extends JavassistClassBytecodeProcessor {

  /****************************************************************************
   ***
   ***     Constants
   ***
   ****************************************************************************/

  private static final Logger log = LoggerFactory.getLogger("Hybris");
  
  /****************************************************************************
   ***
   ***     Class processing
   ***
   ****************************************************************************/

  public void process(
          ClassPool pool,
          ClassLoader loader,
          final CtClass cc
  ) throws Exception {

    // The injected code uses Registry, LoggerFactory, ClassEventListener and
    // RequestIntegrationFactory by their simple names, which these imports make resolvable.
    pool.importPackage("de.hybris.platform.core");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.hybris");

    pool.importPackage("org.springframework.beans.JrBeanReloader");
    
    // The flag is static, so the version is reported once per loaded Registry class even if
    // startup runs more than once.
    CtField hybrisVersionReportedField = 
      CtField.make("private static boolean _isVersionReported = false;", cc);
    
    cc.addField(hybrisVersionReportedField);

    // report the Hybris version once on startup
    try {
      CtMethod startupMethod = cc.getDeclaredMethod("startup");
      startupMethod.insertBefore(
              "{"+
              "if (!_isVersionReported) {"+
              (hybrisVersionUtilClass!=null?hybrisVersionUtilClass:(hybrisVersionUtilClass = classForName("org.zeroturnaround.javarebel.integration.hybris.HybrisVersionUtil"))).getName() + ".reportHybrisVersion(Registry.class);"+
              "  _isVersionReported = true;"+
              "  }"+
              "}");
    } catch (NotFoundException e) {
      log.warn("Unknown version of Hybris encountered, version tracking not available");
    }
    
    // The lookup only checks that the class and method exist; a NotFoundException from either one
    // switches off the listener patch.
    boolean addRequestListener = true;
    try {
      // looked up by name, as the class or method may be missing
      CtClass hybrisContextLoaderListener = pool.get("de.hybris.platform.spring.HybrisContextLoaderListener");
      hybrisContextLoaderListener.getDeclaredMethod("getTenantIDForWebapp");
    } catch (NotFoundException e) {
      addRequestListener = false;
      log.info("Skipped patching in RegistryCBP because of " + e.toString());
    }
    
    if (addRequestListener) {
      CtClass requestListener = generateRequestListenerClass(cc, pool, loader);

      CtBehavior classInitializer = cc.getClassInitializer();
      // insertAfter runs the registration when the class initializer ends, which is after
      // Registry's own static state is set up. The listener class has already been defined by
      // generateRequestListenerClass, so the new expression can resolve.
      classInitializer.insertAfter(
               "RequestIntegrationFactory.getInstance().addRequestListener(new "+requestListener.getName()+"());");
    }

  }

  /**
   * Builds a static nested class of cc named JrRegistryRequestListener that implements
   * RequestListener, adds its four methods and defines it in the given loader before returning it.
   */
  private CtClass generateRequestListenerClass(CtClass cc, ClassPool pool, ClassLoader loader) throws CannotCompileException, NotFoundException {
    String listenerClassName = "JrRegistryRequestListener";
    CtClass requestListener = cc.makeNestedClass(listenerClassName, true);
    requestListener.addInterface(pool.get((requestListenerClass != null ? requestListenerClass : (requestListenerClass = classForName("org.zeroturnaround.javarebel.RequestListener"))).getName()));

    // Sets the current tenant from the servlet context of each request.
    String rawRequest = 
      "public boolean rawRequest(Object context, Object request, Object response) {" +
      "  if (context instanceof javax.servlet.ServletContext) {" + 
      "    String tenantIDFromContext = de.hybris.platform.spring.HybrisContextLoaderListener.getTenantIDForWebapp((javax.servlet.ServletContext) context);" +
      "    LoggerFactory.getLogger(\"Hybris\").trace(\"Got tenant ID: {}\", tenantIDFromContext);" + 
      "    if (tenantIDFromContext != null) {" +
      "      Registry.setCurrentTenantByID(tenantIDFromContext);" +
      "    }" + 
      "  }" +
      "  return false;" + 
      "}";

    CtMethod rawRequestMethod =  CtNewMethod.make(rawRequest, requestListener);
    requestListener.addMethod(rawRequestMethod);
    
    // beforeRequest and requestFinally are empty because only rawRequest does work, but they are
    // still generated to complete the RequestListener methods.
    CtMethod beforeRequestMethod =  CtNewMethod.make("public void beforeRequest() {}", requestListener);
    requestListener.addMethod(beforeRequestMethod);

    CtMethod requestFinallyMethod =  CtNewMethod.make("public void requestFinally() {}", requestListener);
    requestListener.addMethod(requestFinallyMethod);

    CtMethod priorityMethod =  CtNewMethod.make("public int priority() {  return ClassEventListener.PRIORITY_DEFAULT;}", requestListener);
    requestListener.addMethod(priorityMethod);
    
    // Defining the class in the target loader now lets the code injected into Registry's class
    // initializer instantiate it when Registry loads.
    pool.toClass(requestListener, loader, null);
    return requestListener;
  }
  
  ////////////////////////////////// JavaRebel stuff

  static Class hybrisVersionUtilClass;
  static Class requestListenerClass;
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

} // RegistryCBP
