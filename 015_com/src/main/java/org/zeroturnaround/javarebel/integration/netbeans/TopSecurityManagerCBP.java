/*
 * Rewrites the calls to getClassContext inside checkMemberAccess so that the array they return
 * leaves out classes whose names start with either of two prefixes, and keeps the rest in order.
 * If checkMemberAccess is not declared, the class is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class TopSecurityManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * These prefixes are matched with startsWith against fully qualified class names and pasted into
   * the injected source.
   */
  private static final String REBEL_ORG_PACKAGE = "org.zeroturnaround";
  private static final String REBEL_COM_PACKAGE = "com.talnolio";

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    // Lets the injected code use List and ArrayList without package names.
    cp.importPackage("java.util");
    // Hide JRebel classes from the class context checked in checkMemberAccess
    try {
      CtMethod checkMemberAccess = cc.getDeclaredMethod("checkMemberAccess");
      checkMemberAccess.instrument(new ExprEditor() {

        public void edit(MethodCall m) throws CannotCompileException {
          // Matched by method name only, so every getClassContext call in the method is rewritten.
          if (m.getMethodName().equals("getClassContext")) {
            // Example: [A, org.zeroturnaround.X, B] becomes [A, B]. When nothing is filtered out,
            // the original array is returned, not a copy.
            m.replace("{" +
                      "  Class[] classes = $proceed($$);"+
                      "  List result = new ArrayList(classes.length);" +
                      "  for (int i = 0; i < classes.length; i++) {" +
                      "    String s = classes[i].getName();" +
                      "    if (s.startsWith(\"" + REBEL_ORG_PACKAGE + "\") || s.startsWith(\"" + REBEL_COM_PACKAGE + "\"))      continue;" +
                      "    result.add(classes[i]);" +
                      "  }" +
                      "  if (classes.length == result.size()) $_ = classes;" +
                      "  else $_ = (Class[]) result.toArray(new Class[0]);" +
                      "}");
          }
        }
      });
    } catch (NotFoundException nfe) {
      // method is not there, nothing to patch
    }
  }

}
