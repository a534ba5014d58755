/*
 * Instruments a hot-deployment repository in two ways. Every constructor is extended to register
 * its second argument with DeployDirUtil after construction. In applyAddedDeployments, each call
 * to a method named add or put is rewritten to read the deployment name from its ModificationInfo
 * argument. The rewritten call is skipped when DeployUtil.unmarkDeploymentURL returns true for
 * that name. The DeployDirUtil class is looked up once by name and cached.
 */
package org.zeroturnaround.javarebel.integration.jbossdeploy.scan;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class HotDeploymentRepositoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtConstructor[] constructors = cc.getDeclaredConstructors(); 
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter( "{"
          + "  Logger log = LoggerFactory.getInstance();"
          + "  try {"
          + "    if (log.isTraceEnabled())"
          + "      log.trace(\"" + cc.getName() + " init() \" + $1 + \" \" + Arrays.asList($2));"
          + "    " + (deployDirUtilClass != null ? deployDirUtilClass : (deployDirUtilClass = loadClass("org.zeroturnaround.javarebel.integration.util.DeployDirUtil"))).getName() + ".register($2);"
          + "  }"
          + "  catch (Throwable t) {"
          + "    log.error(t);"
          + "  }"
          + "}");
      
    }

    CtMethod applyAddedDeployments = cc.getDeclaredMethod("applyAddedDeployments");
    
    // The ExprEditor visits each method call inside applyAddedDeployments. Calls are matched by
    // method name alone, whatever the receiver type.
    applyAddedDeployments.instrument(new ExprEditor() {

      public void edit(MethodCall mc) throws CannotCompileException {
        if ("add".equals(mc.getMethodName())) {

          // For add, the ModificationInfo is the first argument. A skipped call yields false, as
          // though nothing was added.
          mc.replace("boolean result = false;" +
                     "String path = ((org.jboss.profileservice.spi.ModificationInfo) $1).getDeployment().getName();" +
                     "if (!DeployUtil.unmarkDeploymentURL(path))" +
                     "  result = $proceed($$);" +
                     "$_ = result;");

        } else if ("put".equals(mc.getMethodName())) {

          // For put, the ModificationInfo is the second argument, as in put(key, info). A skipped
          // call yields null instead of the call's result.
          mc.replace("Object result = null;" +
                     "String path = ((org.jboss.profileservice.spi.ModificationInfo) $2).getDeployment().getName();" +
                     "if (!DeployUtil.unmarkDeploymentURL(path))" +
                     "  result = $proceed($$);" +
                     "$_ = result;");

        }
      }
      
    });
  }

  /**
   * Filled lazily on first use and reused by later process calls.
   */
  static Class deployDirUtilClass;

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
