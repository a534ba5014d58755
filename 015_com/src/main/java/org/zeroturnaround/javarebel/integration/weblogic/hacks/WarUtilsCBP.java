/*
 * Makes existsInWar retry opening a ZipFile while construction fails with ZipException, using the
 * same 20-attempt, one-second countdown as the JarFile retry in J2EEUtilsCBP.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class WarUtilsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.util.zip");
    cp.importPackage("org.zeroturnaround.javarebel");

    waitForZipToBeReady(cc.getDeclaredMethod("existsInWar"));
  }

  /**
   * Only constructions whose class name is exactly java.util.zip.ZipFile are matched. Only
   * ZipException is caught, so any other IOException propagates on the first attempt. On the 20th
   * ZipException (countdown 1) the exception is rethrown after the final sleep.
   */
  public void waitForZipToBeReady(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr call) throws CannotCompileException {
        String mname = call.getClassName();
        if (ZipFile.class.getName().equals(mname)) {
          String edit =
              "{" +
              "  for (int countdown = 20; countdown > 0; countdown--) {" +
              "    try {" +
              "      $_ = $proceed($$);" +
              "      countdown = 0;" +
              "    } catch (ZipException e) {" +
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
