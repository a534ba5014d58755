/*
 * Rewrites a Swagger listing resource class as it loads so that it rebuilds its cached listing
 * after a class reload. A static listener field records reload events, and a check is injected at
 * the start of the entry method or methods. The check calls getAndReset, so only the first call
 * after a reload resets the initialized field through invalidateCache. Later calls see a cleared
 * flag and skip the reset. Class details are logged before any change is made.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ApiListingResourceCBP extends JavassistClassBytecodeProcessor {

  @SuppressWarnings("unchecked")
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    logClassInfo(ctClass, classLoader);
    String superClassName = ctClass.getSuperclass().getName();

    // Only the direct superclass name is compared, so direct subclasses of BaseApiListingResource
    // are left unchanged.
    if ("io.swagger.jaxrs.listing.BaseApiListingResource".equals(superClassName)) return;

    // These imports let the injected source strings name ApiListingResourceCEL and other types
    // without package prefixes.
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.swagger");

    // The static initializer builds one listener per class initialization, and the listener's
    // constructor registers it for reload events.
    ctClass.addField(CtField.make("private static ApiListingResourceCEL jrCel" + " = new " + ApiListingResourceCEL.class.getSimpleName() + "();", ctClass));

    if (!JavassistUtil.hasDeclaredMethod(ctClass, "invalidateCache")) {
      // This body compiles only if a field named initialized is visible to the class. An existing
      // invalidateCache is reused as is.
      ctClass.addMethod(CtNewMethod.make("private void invalidateCache() {" +" initialized = false;" + "}", ctClass));
    }
    if (JavassistUtil.hasDeclaredMethod(ctClass, "process")) {
      final CtMethod method = ctClass.getDeclaredMethod("process");
      // Lookup is by name alone, so only the one process method that Javassist returns gets the
      // check.
      method.insertBefore("if (jrCel.getAndReset()) invalidateCache();");
    } else {
      // without a process method, every method returning a Response checks for reinitialization
      final String jrReinitializeMethod = "if (jrCel.getAndReset()) invalidateCache();";
      final CtMethod[] methods = ctClass.getDeclaredMethods();
      CtClass object = cp.get("javax.ws.rs.core.Response");

      for (int i = 0; i < methods.length; i++) {
        final CtMethod method = methods[i];
        // Return types are matched by reference against the CtClass the pool returned for
        // Response. For example, a method returning String gets no check.
        if (method.getReturnType() == object) {
          method.insertBefore(jrReinitializeMethod);
        }
      }
    }
  }

  /**
   * Builds one info message listing the class, its superclass, the loader with its identity hash
   * in hex, and then each declared field and method on its own line.
   */
  private void logClassInfo(CtClass ctClass, ClassLoader classLoader) {
    Logger jrLogger = LoggerFactory.getLogger("Swagger");
    StringBuffer buf = new StringBuffer();
    buf.append("");

    String className = ctClass.getName();
    String superclassName = null;
    try {
      // An unresolvable superclass is logged as null instead of stopping processing.
      superclassName = ctClass.getSuperclass().getName();
    } catch (NotFoundException ignore) {
    }
    buf.append("Class '" + className + "' extends '" + superclassName + "' in classloader " + classLoader + " ("
        + Integer.toHexString(System.identityHashCode(classLoader)) + ")").append("\n");

    buf.append("Fields:").append("\n");
    CtField fields[] = ctClass.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      buf.append(fields[i]).append("\n");
    }
    buf.append("Methods:").append("\n");
    CtMethod methods[] = ctClass.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      buf.append(methods[i]).append("\n");
    }
    jrLogger.info(buf.toString());
  }


}
