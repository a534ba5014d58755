/*
 * Rewrites a deployment context class so that the temporary class loader it creates, and the
 * loaders made while that creation is running, have plugins and reloading switched off. process
 * first appends disabling code to createDeploymentClassLoader. It then wraps that method in
 * monitor enter and exit calls keyed on the instance. Finally it edits createClassLoader so that
 * two of its calls check that monitor.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor.CachingPolicy;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

public class DeploymentContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {


   public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
      cp.importPackage("org.zeroturnaround.javarebel");
      CtMethod createDeploymentClassLoader = ctClass.getDeclaredMethod("createDeploymentClassLoader");
      CtField shareableTempField = ctClass.getDeclaredField("sharableTemp");
      // When sharableTemp is declared as a ClassLoader it is disabled directly; for any other type
      // it is treated as a java.lang.ref.Reference and unwrapped with get().
      if(ClassLoader.class.getName().equals(shareableTempField.getType().getName())) {
         createDeploymentClassLoader.insertAfter("{  IntegrationFactory.getInstance().disablePlugins(this.sharableTemp);  IntegrationFactory.getInstance().disableReloading(this.sharableTemp);}");
      } else {
         cp.importPackage("java.lang.ref");
         if(ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
            // With test hacks on, an added strong field keeps the referenced loader reachable
            // after creation. The field is cleared when getClassLoader(boolean) finds sharableTemp
            // null, and again in preDestroy.
            ctClass.addField(CtField.make("private ClassLoader __jrStrongTempLoader;", ctClass));
            createDeploymentClassLoader.insertAfter("this.__jrStrongTempLoader = (ClassLoader)((Reference) this.sharableTemp).get();");
            ctClass.getDeclaredMethod("getClassLoader", new CtClass[]{CtClass.booleanType}).insertAfter("if (this.sharableTemp == null) {  this.__jrStrongTempLoader = null;}");
            ctClass.getDeclaredMethod("preDestroy").insertAfter("this.__jrStrongTempLoader = null;");
         }

         createDeploymentClassLoader.insertAfter("{  IntegrationFactory.getInstance().disablePlugins((ClassLoader)((Reference) this.sharableTemp).get());  IntegrationFactory.getInstance().disableReloading((ClassLoader)((Reference) this.sharableTemp).get());}");
      }

      // The key joins a fixed prefix with System.identityHashCode(this), for example
      // gf-tmp-loader-12345, so each context instance is tracked on its own. Passing true inserts
      // the exit as a finally block, so it also runs when creation throws.
      createDeploymentClassLoader.insertBefore(MonitorUtil.class.getName() + ".enter(\"gf-tmp-loader-\" + System.identityHashCode(this));");
      createDeploymentClassLoader.insertAfter(MonitorUtil.class.getName() + ".exit(\"gf-tmp-loader-\" + System.identityHashCode(this));", true);
      CtMethod createClassLoaderMethod = ctClass.getDeclaredMethod("createClassLoader");
      createClassLoaderMethod.instrument(new ExprEditor() {
         public void edit(MethodCall m) throws CannotCompileException {
            String methodName = m.getMethodName();
            // Loaders returned by these calls lose plugins and reloading only while
            // createDeploymentClassLoader on the same instance is in progress.
            if ("getAppLibClassLoader".equals(methodName) || "createApplicationParentCL".equals(methodName)) {
               m.replace("$_ = $proceed($$);" +
                   "if (" + MonitorUtil.class.getName() + ".isActive(\"gf-tmp-loader-\" + System.identityHashCode(this))) {" +
                   "  IntegrationFactory.getInstance().disablePlugins($_);" +
                   "  IntegrationFactory.getInstance().disableReloading($_);" +
                   "}");
            }
         }
      });
   }

   /**
    * The cache key depends on rebel.enable_test_hacks, because process adds the extra field and
    * code only when that flag is set.
    */
   protected CacheAwareJavassistClassBytecodeProcessor.CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classLoader) {
      return CacheAwareJavassistClassBytecodeProcessor.CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks"));
   }
}
