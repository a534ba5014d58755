/*
 * Logs compiler output from every method named compile, so all overloads are covered, by rewriting
 * each write to a field named result.
 */
package org.zeroturnaround.javarebel.integration.weblogic.logging;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CompilerForJDTCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod[] methods = cc.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      CtMethod method = methods[i];
      if ("compile".equals(method.getName()))  {
        method.instrument(new ExprEditor() {
          @Override
          public void edit(FieldAccess call) throws CannotCompileException {
            String fname = call.getFieldName();
            // Only writes are replaced. The new value ($1) is logged at debug when it is neither
            // null nor empty, then stored through $proceed, so the field still ends up with
            // exactly the assigned value.
            if ("result".equals(fname) && call.isWriter())  {
              String edit =
                  "{" +
                      "  if ($1 != null && !\"\".equals($1))" +
                      "    LoggerFactory.getLogger(\"WebLogic\").debug(\"CompilerForJDT: \" + $1);" +
                      "  $proceed($1);" +
                      "}";

              call.replace(edit);
            }
          }
        });
      }
    }
  }
}
