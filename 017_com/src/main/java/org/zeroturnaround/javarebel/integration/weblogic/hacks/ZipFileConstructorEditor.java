/*
 * ExprEditor that wraps each `new ZipFile(...)` in a retry loop. The constructor is attempted up
 * to 20 times, with a one-second sleep after each ZipException, and success sets countdown to 0 to
 * leave the loop.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import java.util.zip.ZipFile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class ZipFileConstructorEditor extends ExprEditor {
  private final WarUtilsCBP cbp;

  ZipFileConstructorEditor(WarUtilsCBP cbp) {
    this.cbp = cbp;
  }

  public void edit(NewExpr e) throws CannotCompileException {
    // Matches the exact class name, so only direct java.util.zip.ZipFile constructions are
    // wrapped.
    if (ZipFile.class.getName().equals(e.getClassName())) {
      // Only ZipException is retried, so other IOExceptions propagate at once. After the 20th
      // failure, which also sleeps, the last ZipException is rethrown.
      e.replace(
          "{" +
          "  for (int countdown = 20; countdown > 0; countdown--) {" +
          "    try {" +
          "      $_ = $proceed($$);" +
          "      countdown = 0;" +
          "    } catch (ZipException e) {" +
          "      LoggerFactory.getInstance().log(\"Zip not ready, waiting for next try for: \" + $1);" +
          "      try {" +
          "        Thread.sleep(1000L);" +
          "      } catch (Exception es) {}" +
          "      if (countdown <= 1)" +
          "        throw e;" +
          "    }" +
          "  }" +
          "}");

    }
  }
}
