/*
 * Rewrites a resource class with Javassist so that, after a reload notification, its next call
 * drops the cached API listing. process first logs the class's shape. It stops for classes whose
 * direct superclass is BaseApiListingResource. Otherwise it adds a static ApiListingResourceCEL
 * field and an invalidateCache method that sets initialized to false. If the class declares
 * process, the check runs at the start of that method and the paths of each getSwagger result are
 * cleared while initialized is false; otherwise the check runs at the start of every declared
 * method that returns Response.
 */
package org.zeroturnaround.javarebel.integration.swagger;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ApiListingResourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ct) throws Exception {
    logClassInfo(ct, cl);

    // The superclass name is read from the class file as a string, so the parent class never has
    // to be loaded from the pool.
    String superName = ct.getClassFile().getSuperclass();

    if ("io.swagger.jaxrs.listing.BaseApiListingResource".equals(superName)) {
      // if it's BaseApiListingResource, no need to add CEL registration
      return;
    }

    // These imports let the injected source strings name ApiListingResourceCEL and similar types
    // without package prefixes.
    pool.importPackage("java.lang.ref");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.swagger");

    // The static initializer creates one listener per processed class, and the listener registers
    // itself for reload checks when it is constructed.
    ct.addField(CtField.make("private static final ApiListingResourceCEL jrCel = new ApiListingResourceCEL();", ct));

    // An invalidateCache the class already declares is kept and called as is; adding a second one
    // would clash with it. The added body needs a field named initialized in the target class.
    if (!JavassistUtil.hasDeclaredMethod(ct, "invalidateCache")) {
      ct.addMethod(CtNewMethod.make("private void invalidateCache() {  initialized = false;}", ct));
    }

    if (JavassistUtil.hasDeclaredMethod(ct, "process")) {
      final CtMethod m = ct.getDeclaredMethod("process");
      // getAndReset clears the flag, so one reload leads to one invalidation.
      m.insertBefore("if (jrCel.getAndReset()) {  invalidateCache();}");

      m.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall mc) throws CannotCompileException {
          // After the original getSwagger call, while the resource is not initialized and the
          // result has paths, the path collection is emptied before process goes on.
          if ("getSwagger".equals(mc.getMethodName())) {
            mc.replace("$_ = $proceed($$);"
                + "if (!initialized && $_.getPaths() != null) {"
                + "  $_.getPaths().clear();"
                + "}");
          }
        }
      });
    } else {
      // without a process method, invalidate the cache before every method returning a Response
      String code = "if (jrCel.getAndReset()) {  invalidateCache();}";
      CtMethod[] methods = ct.getDeclaredMethods();
      // Return types are compared by reference against the pool's CtClass for Response.
      CtClass ctResponse = pool.get("javax.ws.rs.core.Response");
      for (CtMethod m : methods) {
        if (m.getReturnType() == ctResponse) {
          m.insertBefore(code);
        }
      }
    }
  }
  
  /**
   * Logs at info level under the Swagger logger the class name, its direct superclass, and the
   * classloader with its identity hash in hex, followed by every declared field and method, one
   * per line.
   */
  private void logClassInfo(CtClass ct, ClassLoader cl) {
    Logger log = LoggerFactory.getLogger("Swagger");
    StringBuilder classInfo = new StringBuilder("");
    String className = ct.getName();
    String superClassName = ct.getClassFile().getSuperclass();
    classInfo.append("Class '" + className + "' extends '" + superClassName + "' in classloader " + cl + " (" + Integer.toHexString(System.identityHashCode(cl)) + ")").append("\n");
    classInfo.append("Fields:").append("\n");
    CtField[] fields = ct.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      classInfo.append(fields[i]).append("\n");
    }
    classInfo.append("Methods:").append("\n");
    CtMethod[] methods = ct.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      classInfo.append(methods[i]).append("\n");
    }
    log.info(classInfo.toString());
  }
}
