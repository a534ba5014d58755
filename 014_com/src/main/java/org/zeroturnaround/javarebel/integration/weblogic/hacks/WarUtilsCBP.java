/*
 * Makes existsInWar retry opening a ZipFile while the WAR is still being written. Each new ZipFile
 * is attempted up to 20 times, one second apart, and only a ZipException triggers a retry.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WarUtilsCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util.zip");
    cp.importPackage("org.zeroturnaround.javarebel");
    // A missing existsInWar makes getDeclaredMethod throw NotFoundException, which is not caught
    // here.
    waitForZipToBeReady(ctClass.getDeclaredMethod("existsInWar"));
  }
     
  /**
   * Only ZipException is caught, so other IOExceptions propagate at once. The last ZipException,
   * from countdown 1, is rethrown after its sleep.
   */
  public void waitForZipToBeReady(CtMethod method) throws CannotCompileException {
    method.instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException { 
        if (ZipFile.class.getName().equals(e.getClassName())) {
          StringBuilder code = new StringBuilder();
          code.append(""
              + "{  "
              + "for (int countdown = 20; countdown > 0; countdown--) { "
              + "  try { "
              + "    $_ = $proceed($$); "
              + "    countdown = 0; "
              + "  } catch (ZipException e) { "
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
