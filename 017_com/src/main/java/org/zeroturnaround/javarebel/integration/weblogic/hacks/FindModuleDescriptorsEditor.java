/*
 * ExprEditor that wraps each call to a method named findModuleDescriptors in a retry loop. The
 * call is repeated up to 20 times, one second apart, until it returns a non-empty array, and each
 * wait is logged. The last result is returned even if it is still null or empty.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class FindModuleDescriptorsEditor extends ExprEditor {
  private final J2EEUtilsCBP cbp;

  FindModuleDescriptorsEditor(J2EEUtilsCBP cbp) {
    this.cbp = cbp;
  }

  public void edit(MethodCall m) throws CannotCompileException {
    // Matches on the method name only, whatever the owning class or overload.
    if ("findModuleDescriptors".equals(m.getMethodName())) {
      // Setting countdown to 0 ends the loop; with countdown at 1 an empty result still sleeps, so
      // a target that never becomes ready is called 20 times with about 20 seconds of sleep.
      m.replace(
        "{" +
        "  for (int countdown = 20; countdown > 0; countdown--) {" +
        "    $_ = $proceed($$);" +
        "    if ($_ != null && ((Object[])$_).length > 0)" +
        "      countdown = 0;" +
        "    try {" +
        "      if (countdown > 0) {" +
        "        LoggerFactory.getInstance().log(\"Dir not ready, waiting for next try for: \" + $1);" +
        "        Thread.sleep(1000L);" +
        "      }" +
        "    } catch (Exception es) {}" +
        "  }" +
        "}");
    }
  }
}
