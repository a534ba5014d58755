/*
 * Makes WebLogic deployment code retry while an archive or exploded directory is still being
 * written. Each new JarFile in getArchiveEarInfo and getArchiveModuleInfo is retried on
 * IOException. The findModuleDescriptors call in getDeploymentInfo(File) is repeated while it
 * returns null or an empty array. Both retries make up to 20 attempts, one second apart, and log
 * each wait at debug level.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import java.io.File;
import java.util.jar.JarFile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class J2EEUtilsCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util.jar");
    cp.importPackage("org.zeroturnaround.javarebel");
    // The steps run in order, so a NotFoundException stops the steps after it, and methods already
    // instrumented keep their changes.
    try {
      waitForZipToBeReady(ctClass.getDeclaredMethod("getArchiveEarInfo"));
      waitForZipToBeReady(ctClass.getDeclaredMethod("getArchiveModuleInfo"));
      CtMethod getDeploymentInfo = ctClass.getDeclaredMethod("getDeploymentInfo", cp.get(new String[] { File.class.getName() }));
      getDeploymentInfo.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("findModuleDescriptors".equals(m.getMethodName())) {
            StringBuilder code = new StringBuilder();
            // There are up to 20 calls with a one-second sleep after each unsuccessful one. A
            // non-empty result sets countdown to 0, which also skips the sleep. After the last
            // attempt, the last result is returned as is, even if null or empty, without an
            // exception. The cast assumes an array result.
            code.append(""
                + "{  "
                + "for (int countdown = 20; countdown > 0; countdown--) { "
                + "  $_ = $proceed($$); "
                + "  if ($_ != null && ((Object[])$_).length > 0) "
                + "      countdown = 0; "
                + "  try { "
                + "   if (countdown > 0) { "
                + "    LoggerFactory.getLogger(\"WebLogic\").debug(\"Dir not ready, waiting for next try for: \" + $1); "
                + "    Thread.sleep(1000L);"
                + "   }"
                + "  } catch (Exception es) { } "
                + " } "
                + "}"
            );
            m.replace(code.toString());
          }
        }
      });
    } catch (NotFoundException e) {
      // methods not present, class is left unchanged
    }
  }
     
  /**
   * Replaces each new JarFile in the method. Example: failures at countdown 20 down to 2 each log
   * and sleep, and a failure at countdown 1 rethrows the IOException, so the wait is bounded at
   * about 20 seconds.
   */
  public void waitForZipToBeReady(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException { 
        if (JarFile.class.getName().equals(e.getClassName())) {
          StringBuilder code = new StringBuilder();
          code.append(""
              + "{  "
              + "for (int countdown = 20; countdown > 0; countdown--) { "
              + "  try { "
              + "    $_ = $proceed($$); "
              + "    countdown = 0; "
              + "  } catch (IOException e) { "
              + "   LoggerFactory.getLogger(\"WebLogic\").debug(\"Zip not ready, waiting for next try for: \" + $1); "
              + "   try { "
              + "    Thread.sleep(1000L); "
              + "   } catch (Exception es) { } "
              + "   if (countdown <= 1) throw e;  "
              + "  } "
              + " } "
              + "}"
          );
          e.replace(code.toString());
        }
      }
    });
  }
}
