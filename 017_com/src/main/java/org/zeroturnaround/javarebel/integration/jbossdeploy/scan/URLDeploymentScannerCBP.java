/*
 * Instruments a URL deployment scanner in two ways. Each URL passed to addURL is registered with
 * DeployDirUtil afterwards. Calls named deploy inside its deploy method are skipped when
 * DeployUtil.unmarkDeploymentURL returns true for their first argument. Registration errors are
 * logged, not thrown. The DeployDirUtil class is looked up once by name and cached in a static
 * field.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy.scan;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class URLDeploymentScannerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    CtMethod addURL = cc.getDeclaredMethod("addURL");

    // The code is inserted after addURL's body, so it runs only when addURL returns normally. $1
    // is the URL argument.
    addURL.insertAfter("{"
          + "  Logger log = LoggerFactory.getInstance();"
          + "  try {"
          + "    if (log.isTraceEnabled())"
          + "      log.trace(\"" + cc.getName() + " addURL() \" + $1);"
          + "    " + (deployDirUtilClass != null ? deployDirUtilClass : (deployDirUtilClass = loadClass("org.zeroturnaround.javarebel.integration.util.DeployDirUtil"))).getName() + ".register($1);"
          + "  }"
          + "  catch (Throwable t) {"
          + "    log.error(t);"
          + "  }"
          + "}");

    CtMethod deploy = cc.getDeclaredMethod("deploy");
    
    deploy.instrument(new ExprEditor() {

      public void edit(MethodCall mc) throws CannotCompileException {
        // Only calls named deploy made inside the outer deploy method are rewritten, and all other
        // calls stay unchanged.
        if ("deploy".equals(mc.getMethodName())) {

          // Here $1 and $$ refer to the arguments of the inner deploy call, not of the outer
          // method. When unmarkDeploymentURL returns true, the call is dropped.
          mc.replace("if (!DeployUtil.unmarkDeploymentURL($1))"
                   + "  $proceed($$);");

        }
      }
      
    });

  }

  static Class deployDirUtilClass;

  /**
   * A missing class surfaces as NoClassDefFoundError, with the ClassNotFoundException kept as its
   * cause.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError error = new NoClassDefFoundError();
      error.initCause(e);
      throw error;
    }
  }
}
