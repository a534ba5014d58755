/*
 * Disables plugins and reloading through IntegrationFactory for the temporary class loaders that a
 * deployment context creates. After createDeploymentClassLoader returns, the loader in
 * sharableTemp is disabled, and that method is bracketed by MonitorUtil enter and exit calls keyed
 * by this instance. Inside createClassLoader, loaders returned by getAppLibClassLoader or
 * createApplicationParentCL are disabled only when isActive reports that same key.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class DeploymentContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader ucl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod createDeploymentClassLoaderMethod = ctClass.getDeclaredMethod("createDeploymentClassLoader");
    CtField sharableTemp = ctClass.getDeclaredField("sharableTemp");

    // The field's declared type picks the generated code: a plain ClassLoader field is passed as
    // is, and any other type is cast to Reference and unwrapped with get().
    if (ClassLoader.class.getName().equals(sharableTemp.getType().getName())) {
      createDeploymentClassLoaderMethod.insertAfter(
          "{" +
          "  IntegrationFactory.getInstance().disablePlugins(this.sharableTemp);" +
          "  IntegrationFactory.getInstance().disableReloading(this.sharableTemp);" +
          "}");
    } else {
      cp.importPackage("java.lang.ref");
      createDeploymentClassLoaderMethod.insertAfter(
          "{" +
          "  IntegrationFactory.getInstance().disablePlugins((ClassLoader)((Reference) this.sharableTemp).get());" +
          "  IntegrationFactory.getInstance().disableReloading((ClassLoader)((Reference) this.sharableTemp).get());" +
          "}");
    }
    // will track the scope of this ContextImpl instance.
    createDeploymentClassLoaderMethod.insertBefore(MonitorUtil.class.getName() + ".enter(\"gf-tmp-loader-\" + System.identityHashCode(this));");
    // The true flag places exit in a finally block, so every enter is matched even when the method
    // throws; identityHashCode makes the key per instance, for example gf-tmp-loader-12345.
    createDeploymentClassLoaderMethod.insertAfter(MonitorUtil.class.getName() + ".exit(\"gf-tmp-loader-\" + System.identityHashCode(this));", true);

    CtMethod createClassLoaderMethod = ctClass.getDeclaredMethod("createClassLoader");
    createClassLoaderMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if ("getAppLibClassLoader".equals(methodName) || "createApplicationParentCL".equals(methodName)) {
          // $proceed($$) keeps the original call and its result; when isActive is false for this
          // instance's key, the loader is returned without being disabled.
          m.replace("$_ = $proceed($$);" +
              "if (" + MonitorUtil.class.getName() + ".isActive(\"gf-tmp-loader-\" + System.identityHashCode(this))) {" +
              "  IntegrationFactory.getInstance().disablePlugins($_);" +
              "  IntegrationFactory.getInstance().disableReloading($_);" +
              "}");
        }
      }
    });

  }

}
