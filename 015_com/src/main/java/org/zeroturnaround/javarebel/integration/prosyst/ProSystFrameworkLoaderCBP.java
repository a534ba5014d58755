/*
 * Patches the framework loader so fromBootDelegation answers true for any name under com.talnolio
 * or org.zeroturnaround before its own logic runs, and removes printStackTrace calls from
 * getOwnResource.
 */
package org.zeroturnaround.javarebel.integration.prosyst;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Ensures that JRebel classes are loaded through boot delegation.
 */
public class ProSystFrameworkLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(final ClassPool cp, final ClassLoader loader, final CtClass ctClass) throws Exception {

    // Slashes are turned into dots first, so a path such as org/zeroturnaround/X.class matches the
    // dotted prefix as well; a null name skips the check and goes to the original code.
    ctClass.getDeclaredMethod("fromBootDelegation")
           .insertBefore("if ($1 != null) {" +
                         "  String s = $1.replace('/', '.');" +
                         "  if (s.startsWith(\"com.talnolio\") || s.startsWith(\"org.zeroturnaround\")) {" +
                         "    return true;" +
                         "  }" +
                         "}");
    ctClass.getDeclaredMethod("getOwnResource").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Suppress stack trace printing in getOwnResource.
        if ("printStackTrace".equals(m.getMethodName())) {
          // The empty block drops each printStackTrace call made in getOwnResource while leaving
          // the rest of the method unchanged.
          m.replace("{}");
        }
      }
    });
  }
}
