/*
 * Instruments the Hybris Registry class as it loads. process adds a static flag and a guarded call
 * at the start of startup, so the Hybris version is reported once. It then builds a nested request
 * listener class, defines it in the target class loader, and appends its registration to the
 * static initializer. The generated listener reads the tenant ID from a servlet context and makes
 * it the current tenant. Helper classes are resolved by name and cached in static fields on first
 * use.
 */
package org.zeroturnaround.javarebel.integration.hybris;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

@SuppressWarnings("restriction")
public class RegistryCBP extends JavassistClassBytecodeProcessor {
  static Class hybrisVersionUtilClass;
  
  static Class requestListenerClass;
  
  private static final Logger log = LoggerFactory.getLogger("Hybris");
  
  public RegistryCBP() {
  }
  
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // These imports let the injected source use short names such as Registry, LoggerFactory,
    // RequestIntegrationFactory and ClassEventListener.
    cp.importPackage("de.hybris.platform.core");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.hybris");
    cp.importPackage("org.springframework.beans.JrBeanReloader");
    
    // add private static flag field
    CtField isVersionReportedField = CtField.make("private static boolean _isVersionReported = false;", cc);
    cc.addField(isVersionReportedField);
    
    // report the Hybris version once when startup is called
    try {
      // If Registry has no startup method, the version check is skipped with a warning and the
      // rest of the patching still runs.
      CtMethod contructor = cc.getDeclaredMethod("startup");
      contructor.insertBefore("" + //
        "{" + //
        "if (!_isVersionReported) {" + //
        hybrisVersionUtilClass(cc).getName() + ".reportHybrisVersion(Registry.class);" +//
        "  _isVersionReported = true;" + //
        "  }" + //
        "}");
    } catch (NotFoundException nfe) {
      log.warn("Unknown version of Hybris encountered, version tracking not available");
    }
    
    CtClass requestListenerCtClass = generateRequestListenerClass(cc, cp, cl);
    
    CtConstructor staticInitializer = cc.getClassInitializer();
    
    // insertAfter runs the registration at the end of class initialization, once per loaded
    // Registry class, after generateRequestListenerClass has already defined the listener class.
    staticInitializer.insertAfter("RequestIntegrationFactory.getInstance().addRequestListener(new " + requestListenerCtClass.getName() + "());");
    
  }
  
  private CtClass generateRequestListenerClass(CtClass enclosingCtClass, ClassPool cp, ClassLoader cl)
    throws CannotCompileException, NotFoundException {
    // The class is made static so the static initializer can instantiate it without an enclosing
    // Registry instance.
    CtClass requestListenerCtClass = enclosingCtClass.makeNestedClass("JrRegistryRequestListener", true);
    requestListenerCtClass.addInterface(cp.get(requestListenerClass().getName()));
    // rawRequest acts only when the context is a ServletContext and the looked-up tenant ID is
    // non-null. It returns false in every case, and the other listener hooks are empty.
    requestListenerCtClass.addMethod(CtNewMethod.make("public boolean rawRequest(Object context, Object request, Object response) {  "
      + "if (context instanceof javax.servlet.ServletContext) {"
      + "    String tenantIDFromContext = de.hybris.platform.spring.HybrisContextLoaderListener.getTenantIDForWebapp((javax.servlet.ServletContext) context);"
      + "    LoggerFactory.getLogger(\"Hybris\").trace(\"Got tenant ID: {}\", tenantIDFromContext);"
      + "    if (tenantIDFromContext != null) {"
      + "      Registry.setCurrentTenantByID(tenantIDFromContext);"
      + "    }" //
      + "  }"
      + "  return false;"
      + "}", requestListenerCtClass));
    requestListenerCtClass.addMethod(CtNewMethod.make("public void beforeRequest() {}", requestListenerCtClass));
    requestListenerCtClass.addMethod(CtNewMethod.make("public void requestFinally() {}", requestListenerCtClass));
    requestListenerCtClass.addMethod(CtNewMethod
      .make("public int priority() {" + "  return ClassEventListener.PRIORITY_DEFAULT;" + //
      "}", requestListenerCtClass));
    // The class is defined in the target loader now, before Registry's static initializer runs and
    // names it.
    cp.toClass(requestListenerCtClass, cl, null);
    return requestListenerCtClass;
  }
  
  private static Class hybrisVersionUtilClass(CtClass ctClass) {
    return (hybrisVersionUtilClass == null) ?
      (hybrisVersionUtilClass = classForName("org.zeroturnaround.javarebel.integration.hybris.HybrisVersionUtil")) :
      hybrisVersionUtilClass;
  }
  
  private static Class requestListenerClass() {
    return (requestListenerClass == null) ?
      (requestListenerClass = classForName("org.zeroturnaround.javarebel.RequestListener")) : requestListenerClass;
  }
  
  // loads a class, turning ClassNotFoundException into NoClassDefFoundError
  static Class classForName(String n) {
    try {
      try {
        return Class.forName(n);
      } catch (ClassNotFoundException e) {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
    } catch (Throwable t) {
      // sneakyThrow rethrows any Throwable without declaring it. Its RuntimeException return type
      // only lets the caller write throw, so the compiler sees the method end.
      throw sneakyThrow(t);
    }
  }
  
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
