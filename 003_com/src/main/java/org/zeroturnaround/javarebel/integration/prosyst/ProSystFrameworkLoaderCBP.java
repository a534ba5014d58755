/*
 * Adds an early true return to fromBootDelegation for the listed package prefixes. Slashes are
 * first turned into dots, so "org/zeroturnaround/X" becomes "org.zeroturnaround.X" and matches. A
 * null argument, or a name with neither prefix, leaves the original check in charge.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProSystFrameworkLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.getDeclaredMethod("fromBootDelegation").insertBefore(
        "if ($1 != null) {"
            + "  String s = $1.replace('/', '.');"
            + "  if (s.startsWith(\"com.talnolio\") || s.startsWith(\"org.zeroturnaround\")) {"
            + "    return true;"
            + "  }"
            + "}");
  }
}
