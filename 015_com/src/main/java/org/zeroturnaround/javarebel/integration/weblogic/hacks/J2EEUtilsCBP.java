/*
 * Adds retry loops to the class's deployment-info reading. In getArchiveEarInfo and
 * getArchiveModuleInfo, every new JarFile construction is retried while it throws IOException. In
 * getDeploymentInfo(File), every findModuleDescriptors call is repeated while it yields null or an
 * empty array. Both loops make up to 20 attempts with one-second sleeps between them. A
 * NotFoundException from any of the three lookups ends processing quietly.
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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class J2EEUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("java.util.jar");
    cp.importPackage("org.zeroturnaround.javarebel");

    try {
      waitForZipToBeReady(cc.getDeclaredMethod("getArchiveEarInfo"));
      waitForZipToBeReady(cc.getDeclaredMethod("getArchiveModuleInfo"));

      cc.getDeclaredMethod("getDeploymentInfo", cp.get(new String[]{File.class.getName()})).instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall call) throws CannotCompileException {
          String mname = call.getMethodName();

          // A non-empty result sets countdown to 0 to leave the loop. After 20 empty attempts, $_
          // keeps the last null or empty result and the method carries on with it rather than
          // failing. On the 20th attempt countdown is still 1, so it logs and sleeps once more
          // before exiting. The cast assumes an array return, and interrupted sleeps are
          // swallowed.
          if ("findModuleDescriptors".equals(mname)) {
            String edit =
                "{" +
                "  for (int countdown = 20; countdown > 0; countdown--) {" +
                "    $_ = $proceed($$);" +
                "    if ($_ != null && ((Object[])$_).length > 0)" +
                "      countdown = 0;" +
                "    try {" +
                "      if (countdown > 0) {" +
                "        LoggerFactory.getLogger(\"WebLogic\").debug(\"Dir not ready, waiting for next try for: \" + $1);" +
                "        Thread.sleep(1000);" +
                "      }" +
                "    } catch (Exception es) {" +
                "    }" +
                "  }" +
                "}";

            call.replace(edit);
          }
        }
      });
    } catch (NotFoundException e) {
      // do nothing if one of the methods is not available
    }
  }

  /**
   * Each new JarFile(...) in the given method becomes a loop. A successful open exits by zeroing
   * countdown; an IOException logs, sleeps one second and retries. On the 20th failure (countdown
   * 1) the exception is rethrown after the final sleep, so callers see the original error after
   * about 20 seconds.
   */
  public void waitForZipToBeReady(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr call) throws CannotCompileException {
        String mname = call.getClassName();
        if (JarFile.class.getName().equals(mname)) {
          String edit =
              "{" +
              "  for (int countdown = 20; countdown > 0; countdown--) {" +
              "    try {" +
              "      $_ = $proceed($$);" +
              "      countdown = 0;" +
              "    } catch (IOException e) {" +
              "      LoggerFactory.getLogger(\"WebLogic\").debug(\"Zip not ready, waiting for next try for: \" + $1);" +
              "      try {" +
              "        Thread.sleep(1000);" +
              "      } catch (Exception es) {" +
              "      }" +
              "      if (countdown <= 1)" +
              "        throw e;" +
              "    }" +
              "  }" +
              "}";

          call.replace(edit);
        }
      }
    });
  }
}
