/*
 * Prepends a check to the class's ignoreFile method that makes it return true for any file
 * modified within the last 60 seconds whose path is not a key in lastRunFileMap, logging the file
 * and its modification time at debug level.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class GenericAppPollerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod method = cc.getDeclaredMethod("ignoreFile");
      // The canonical path is the lookup key when available, with the absolute path kept if
      // getCanonicalPath throws. Example: a file modified 30 seconds ago gives lastModified +
      // 60000 > now, so ignoreFile returns true unless lastRunFileMap already holds its path.
      method.insertBefore(
          "String path = $1.getAbsolutePath();" +
          "try {" +
          "  path = $1.getCanonicalPath();" +
          "} catch (IOException ioe) {" +
          "}" +
          "if ($1.lastModified() + (1000 * 60) > System.currentTimeMillis()" +
          " && (lastRunFileMap == null || !lastRunFileMap.containsKey(path))) {" +
          "  LoggerFactory.getLogger(\"WebLogic\").debug(\"Delay deploy a little for \" + $1 + \" created at \" +" +
          "    (new java.text.SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss.SSS\")).format(new java.util.Date($1.lastModified())));" +
          "  return true;" +
          "}");
   }
}
