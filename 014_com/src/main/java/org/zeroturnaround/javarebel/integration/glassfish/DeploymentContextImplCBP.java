/*
 * Patches the deployment context so that class loaders built for a temporary deployment get
 * plugins and reloading turned off. It wraps the deployment-loader factory method in a monitor
 * section keyed by the context's identity hash. It also rewrites the general loader factory so
 * that its parent loaders are disabled only while that section is active for the same context.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class DeploymentContextImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws Exception
  {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod createDeploymentClassLoader = ctClass.getDeclaredMethod("createDeploymentClassLoader");
    // This block is inserted without the finally flag, so it runs only when the method returns
    // normally, and then it acts on the sharableTemp field.
    createDeploymentClassLoader
        .insertAfter("{" +
            "  IntegrationFactory.getInstance().disablePlugins(this.sharableTemp);" +
            "  IntegrationFactory.getInstance().disableReloading(this.sharableTemp);" +
            "}");

    // Marks the time span in which the temporary deployment loader is being created
    createDeploymentClassLoader.insertBefore("" +
        MonitorUtil.class.getName() + ".enter(\"gf-tmp-loader-\" + System.identityHashCode(this));");
    // The true flag places the exit in a finally block, so the key is cleared even if loader
    // creation throws; otherwise later createClassLoader calls would still see the section as
    // active.
    createDeploymentClassLoader.insertAfter("" +
        MonitorUtil.class.getName() + ".exit(\"gf-tmp-loader-\" + System.identityHashCode(this));", true);

    // Loaders created while the temporary loader is being set up get plugins and reloading disabled
    CtMethod createClassLoader = ctClass.getDeclaredMethod("createClassLoader");
    createClassLoader.instrument(new ExprEditor() {
      public void edit(MethodCall methodCall) throws CannotCompileException {
        String methodName = methodCall.getMethodName();
        // Only the two loader-producing calls are rewritten. The key string is built the same way
        // as in the enter and exit calls above, so it matches only the same context instance.
        if ("getAppLibClassLoader".equals(methodName) || "createApplicationParentCL".equals(methodName)) {
          methodCall.replace("" +
              "$_ = $proceed($$);" +
              "if (" + MonitorUtil.class.getName() + ".isActive(\"gf-tmp-loader-\" + System.identityHashCode(this))) {" +
                "  IntegrationFactory.getInstance().disablePlugins($_);" +
                "  IntegrationFactory.getInstance().disableReloading($_);" +
              "}");
        }
      }
    });
  }

}
