/*
 * Inserts a check at the start of ignoreFile so the poller ignores any file modified within the
 * last 15 seconds whose canonical path is not already a key of lastRunFileMap. Each file skipped
 * this way is reported with its modification time.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GenericAppPollerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // These imports let the inserted source use IOException and LoggerFactory without
    // qualification.
    pool.importPackage("java.io");
    pool.importPackage("org.zeroturnaround.javarebel");

    // Skip files modified within the last 15 seconds that the poller has not seen yet.
    ctClass.getDeclaredMethod("ignoreFile").insertBefore(
        "String path = $1.getAbsolutePath();" +
        "try {  path = $1.getCanonicalPath();} catch (IOException ioe) {}" +
        "if ($1.lastModified() + 15 * 1000 > System.currentTimeMillis() && (lastRunFileMap == null || !lastRunFileMap.containsKey(path))) {" +
        "  LoggerFactory.getInstance().echo(\"Delay deploy a little for \" + $1 + \" created at \" + " +
        "    (new java.text.SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss.SSS\")).format(new java.util.Date($1.lastModified())));" +
        "  return true;" +
        "}");

  }
}
