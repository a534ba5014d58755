/*
 * Rewrites a class's bytecode so that each declared method named execute, executeQuery,
 * executeUpdate or executeBatch first calls JdbcRequestListener.getInstance().incCount(). Errors
 * are logged and skipped, both for a method name and for a single method, so one failure does not
 * stop the remaining methods from being patched.
 */
package org.zeroturnaround.javarebel.jdbc.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class StatementCBP extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("JDBC");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    String[] methodNames = new String[] { "execute", "executeQuery", "executeUpdate", "executeBatch" };

    for (int i = 0; i < methodNames.length; i++) {
      try {
        // Returns every overload with this name declared directly in the class, and an empty array
        // when there is none.
        CtMethod[] methods = ctClass.getDeclaredMethods(methodNames[i]);

        for (int j = 0; j < methods.length; j++)
          patch(methods[j]);
      } catch (Exception e) {
        log.warn(e.getMessage(), e);
      }
    }
  }

  private void patch(CtMethod ctMethod) {
    try {
      // The inserted call runs at method entry, so an execution is counted even if the statement
      // later throws.
      ctMethod.insertBefore("org.zeroturnaround.javarebel.jdbc.JdbcRequestListener.getInstance().incCount();");
    } catch (Exception e) {
      log.warn(e.getMessage(), e);
    }
  }
}
