/*
 * Adds a prologue to ignoreFile so that the poller skips a file modified in the last 15 seconds
 * unless lastRunFileMap is non-null and already holds its path. Otherwise the original body
 * decides.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Bytecode processor that hacks in a delay in deployment of newly created files in WebLogic. 
 */
public class GenericAppPollerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // The canonical path is the map key, with the absolute path used if canonicalisation throws.
    // Example: a file modified 5000 ms ago passes the 15000 ms test and is skipped for about 10
    // more seconds.
    ctClass.getDeclaredMethod("ignoreFile").insertBefore(""
        + "String path = $1.getAbsolutePath();"
        + "try { "
        +   " path = $1.getCanonicalPath(); "
        + "} catch (IOException ioe) {}"
        + "if ($1.lastModified() + 15 * 1000 > System.currentTimeMillis() "
        +        "&& (lastRunFileMap == null || !lastRunFileMap.containsKey(path))) { "
        + "  LoggerFactory.getLogger(\"WebLogic\").debug(\"Delay deploy a little for \" + $1 + \" created at \" "
        + "    + (new java.text.SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss.SSS\")).format(new java.util.Date($1.lastModified()))); "
        + "  return true;"
        + "}"
    );
  }
}
