/*
 * Puts a check at the front of the poller's ignoreFile method; when the check returns true, the
 * original body is skipped.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GenericAppPollerCBP  extends JavassistClassBytecodeProcessor {

  // Ignores files modified within the last minute that the poller has not seen yet, delaying their deployment
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
  throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = ctClass.getDeclaredMethod("ignoreFile");
    // The path is canonical where possible and falls back to the absolute path on IOException,
    // then is looked up in lastRunFileMap. The window is 60 * 1000 ms: a file modified 30 s ago
    // and absent from the map is ignored and logged, while one modified 90 s ago is left to the
    // original logic.
    method.insertBefore("String path = $1.getAbsolutePath();try {  path = $1.getCanonicalPath();} catch (IOException ioe) {}if ($1.lastModified() + 60 * 1000 > System.currentTimeMillis() && (lastRunFileMap == null || !lastRunFileMap.containsKey(path))) {  LoggerFactory.getLogger(\"WebLogic\").debug(\"Delay deploy a little for \" + $1 + \" created at \" +     (new java.text.SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss.SSS\")).format(new java.util.Date($1.lastModified())));  return true;}");
  }
}
