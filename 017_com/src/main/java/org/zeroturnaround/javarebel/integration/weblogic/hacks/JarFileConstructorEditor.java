/*
 * ExprEditor that wraps each `new JarFile(...)` in a retry loop. The constructor is attempted up
 * to 20 times, with a one-second sleep after each IOException, and success sets countdown to 0 to
 * leave the loop.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import java.util.jar.JarFile;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class JarFileConstructorEditor extends ExprEditor {
  private final J2EEUtilsCBP cbp;

  JarFileConstructorEditor(J2EEUtilsCBP cbp) {
    this.cbp = cbp;
  }

  public void edit(NewExpr e) throws CannotCompileException {
    // Matches the exact class name, so only direct java.util.jar.JarFile constructions are
    // wrapped.
    if (JarFile.class.getName().equals(e.getClassName())) {
      // The rethrow happens in the pass where countdown is 1, after that pass's sleep, so a file
      // that never opens costs 20 attempts and about 20 seconds before the last IOException
      // escapes.
      e.replace(
          "{" +
          "  for (int countdown = 20; countdown > 0; countdown--) {" +
          "    try {" +
          "      $_ = $proceed($$);" +
          "      countdown = 0;" +
          "    } catch (IOException e) {" +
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
