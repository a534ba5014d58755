/*
 * Rewrites the afterPropertiesSet method of the instrumented class so that each call to a method
 * named getResources inside it runs between enterResourceMonitor and exitResourceMonitor on the
 * misc integration instance, after which the returned value is logged together with the class's
 * destinationDirectory. The imported packages let the unqualified names in the injected source
 * compile.
 */
package org.zeroturnaround.javarebel.integration.openl;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class UnpackClasspathJarToDirectoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader loader, final CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // getDeclaredMethod throws NotFoundException when the class declares no afterPropertiesSet, so
    // process fails for such classes.
    CtMethod m = ctClass.getDeclaredMethod("afterPropertiesSet");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getResources".equals(m.getMethodName())) {
          // $proceed($$) makes the original call with its own arguments and $_ receives its
          // result; the finally block keeps enter and exit paired even if the call throws, in
          // which case the log line after it is skipped.
          m.replace("MiscIntegrationFactory.getInstance().enterResourceMonitor();" +
                    "try {" +
                    // call original method
                    "  $_ = $proceed($$);" +
                    "} finally {" +
                    "  MiscIntegrationFactory.getInstance().exitResourceMonitor();" +
                    "}" +
                    "LoggerFactory.getLogger(\"openl\").info(\"using transparent sources \" + MiscUtil.toString($_) + \" for \" + destinationDirectory);");
        }
      }
    });
  }
}
