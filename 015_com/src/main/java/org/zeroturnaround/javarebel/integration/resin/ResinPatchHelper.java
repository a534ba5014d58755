/*
 * Builds a temporary JAR holding rewritten copies of four Resin classes, and reports whether the
 * patched system class loader has been initialized. createResinPatch reads each class's bytes
 * through the given loader, runs the matching processor and stores the result under the class's
 * resource name. The file is marked for deletion when the JVM exits. The enabled flag is set from
 * the static initializer that ResinSystemClassLoaderCBP injects into SystemClassLoader.
 * checkEnabled prints an installation banner to System.out when that flag has not been set.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ClassUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

/**
 * Patching helper for Resin.
 */
public class ResinPatchHelper {

  private static boolean enabled;

  /**
   * For internal use.
   */
  public static void setEnabled() {
    // The flag is never reset; once the patched SystemClassLoader class initializes, later
    // checkEnabled calls print nothing.
    enabled = true;
  }

  /**
   * For internal use.
   */
  public static void checkEnabled() {
    if (!isEnabled()) {
      error();
    }
  }

  private static boolean isEnabled() {
    return enabled;
  }

  private static void error() {
    PrintStream out = System.out;
    out.println();
    out.println("#############################################################");
    out.println();
    out.println("              JRebel Resin installation problem!");
    out.println();
    out.println(" Consult with the installation manual for correct");
    out.println(" JRebel installation with Resin server.");
    out.println();
    out.println("#############################################################");
    out.println();
  }

  /**
   * Each entry is processed and written in turn into the same open stream; the JAR is complete
   * only after jos.close().
   */
  public static File createResinPatch(ClassLoader cl) throws IOException {
    File jf = File.createTempFile("jrebel-resin-patch", ".jar");
    JarOutputStream jos = new JarOutputStream(new FileOutputStream(jf));
    transformAndZip(jos, cl, "com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP()
        .withDuplicatePatchingProtection());
    transformAndZip(jos, cl, "com.caucho.loader.EnvironmentClassLoader",new ResinEnvironmentClassLoaderCBP()
        .withDuplicatePatchingProtection());
    transformAndZip(jos, cl, "com.caucho.loader.SystemClassLoader", new ResinSystemClassLoaderCBP()
        .withDuplicatePatchingProtection());
    transformAndZip(jos, cl, "com.caucho.server.webapp.WebApp", new ResinWebAppCBP()
        .withDuplicatePatchingProtection());
    jos.close();
    Logger log = LoggerFactory.getLogger("Resin");
    if (log.isEnabled()) {
      log.log("Resin patch created: " + jf);
    }
    jf.deleteOnExit();
    return jf;
  }

  /**
   * The entry name comes from ClassUtil.getResourecName and the content is the processor's output.
   * Each entry is closed before the next putNextEntry.
   */
  private static void transformAndZip(JarOutputStream jos, ClassLoader loader, String className, ClassBytecodeProcessor cbp) throws IOException {
    byte[] bytecode = ClassUtil.getBytecode(loader, className);
    byte[] newBytecode = cbp.process(loader, className, bytecode);
    Logger log = LoggerFactory.getLogger("Resin");
    if (log.isEnabled()) {
      log.log("Class '" + className + "' processed by '" + cbp.getClass().getName() + "' into JAR.");
    }
    jos.putNextEntry(new ZipEntry(ClassUtil.getResourecName(className)));
    IoUtil.write(newBytecode, jos);
    jos.closeEntry();
  }
}
