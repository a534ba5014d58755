/*
 * Patches Resin's watchdog calculateClassPath so that the classpath it returns starts with a
 * freshly built Resin patch JAR. The method is looked up with an (ArrayList, Path) signature
 * first, then with a single Path. If the running JVM's classpath already contains
 * "jrebel-resin-patch", which is also the prefix ResinPatchHelper gives its temporary JAR, nothing
 * is patched.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.util.ArrayList;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WatchdogArgsCBP extends JavassistClassBytecodeProcessor {
  
  /**
   * File.pathSeparatorChar is ':' on Unix-like systems and ';' on Windows.
   */
  private static final char CLASSPATH_SEPARATOR = File.pathSeparatorChar;

  public void process(ClassPool pool, ClassLoader cl, CtClass ctClass) throws Exception {
    String cp = System.getProperty("java.class.path");
    
    // nothing to do when the patch is already on the classpath
    if (cp != null && cp.indexOf("jrebel-resin-patch") > -1) {
      return;
    }
    
    pool.importPackage("java.io");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.resin");

    CtMethod method = null;

    try {
      method = ctClass.getDeclaredMethod("calculateClassPath", pool.get(new String[]{ArrayList.class.getName(), "com.caucho.vfs.Path"}));
    }
    catch (NotFoundException ex) {
    }

    if (method == null) {
      try {
        method = ctClass.getDeclaredMethod("calculateClassPath", pool.get(new String[]{"com.caucho.vfs.Path"}));
      }
      catch (NotFoundException ex) {}
    }

    if (method != null) {
      // The patch JAR is built only once a calculateClassPath method has been found.
      File patch = ResinPatchHelper.createResinPatch(cl);
      
      // The path is placed inside a string literal of the compiled source, so it goes through
      // ResinArgsHelper.escape first.
      CharSequence jrPathEscaped = ResinArgsHelper.escape(patch.getPath());      
      // On Unix, a patch at /tmp/jrebel-resin-patch1.jar and an original result "lib/resin.jar"
      // give "/tmp/jrebel-resin-patch1.jar:lib/resin.jar".
      method.insertAfter("{" +
        "  String result = $_;" +
        "  Logger log = LoggerFactory.getInstance().productPrefix(\"Resin\");" +
        "  if (log.isEnabled())" +
        "    log.log(\"Resin original classpath: \" + result);" +
        "  result = \"" + jrPathEscaped + CLASSPATH_SEPARATOR + "\" + result;" +
        "  if (log.isEnabled())" +
        "    log.log(\"Resin modified classpath: \" + result);" +
        "  $_ = result;" +
        "}");
    }
  }

}
