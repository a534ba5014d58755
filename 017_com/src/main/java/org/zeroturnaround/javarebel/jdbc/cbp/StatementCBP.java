/*
 * Makes every declared overload of execute, executeQuery, executeUpdate and executeBatch call
 * JdbcRequestListener.getInstance().incCount() before its own body runs. Failures are logged as
 * warnings and skipped, both for each method name in process and for each overload in patch. One
 * failing method therefore does not stop the others from being patched.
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

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    classPool.importPackage("org.zeroturnaround.javarebel");

    String[] methodsArr = { "execute", "executeQuery", "executeUpdate", "executeBatch" };

    for (int i = 0; i < methodsArr.length; i++) {
      try {
        CtMethod[] methodList = ctClass.getDeclaredMethods(methodsArr[i]);
        for (int j = 0; j < methodList.length; j++) {
          patch(methodList[j]);
        }
      } catch (Exception e) {
        log.warn(e.getMessage(), e);
      }
    }
  }

  private void patch(CtMethod method) {
    try {      
      // insertBefore puts the counter call at the start of the method, so the call is counted even
      // if the statement later throws.
      method.insertBefore("org.zeroturnaround.javarebel.jdbc.JdbcRequestListener.getInstance().incCount();");
    } catch (Exception e) {
      log.warn(e.getMessage(), e);
    }
  }
}
