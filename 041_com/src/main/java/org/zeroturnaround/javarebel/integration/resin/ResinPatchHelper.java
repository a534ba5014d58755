/*
 * Builds a temporary JAR of patched copies of the server's class loader and web application
 * classes, and tracks whether the patching step has been turned on. setEnabled records that the
 * step ran, and checkEnabled prints an installation banner to standard output if it has not.
 * createResinPatch reads four classes from the given loader, passes each through its processor
 * wrapped in AvoidDuplicatePatchingCBP, and writes the results as JAR entries.
 */
package org.zeroturnaround.javarebel.integration.resin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.AvoidDuplicatePatchingCBP;
import org.zeroturnaround.javarebel.integration.util.ClassUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class ResinPatchHelper {

  /**
   * This stays false until setEnabled is called; nothing in the shown code sets it back to false.
   */
  private static boolean enabled;

  public static void setEnabled() {
    enabled = true;
  }

  /**
   * This only prints a warning and does not throw, so the caller carries on either way.
   */
  public static void checkEnabled() {
    if (!isEnabled())
      error();
  }

  private static boolean isEnabled() {
    return enabled;
  }

  private static void error() {
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
    System.out.println("              JRebel Resin installation problem!");
    System.out.println();
    System.out.println(" Consult with the installation manual for correct");
    System.out.println(" JRebel installation with Resin server.");
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
  }

  public static File createResinPatch(ClassLoader cl) throws IOException {
    // The temporary file is marked for deletion when the JVM exits, so its contents are only good
    // for the lifetime of this process.
    File f = File.createTempFile("jrebel-resin-patch", ".jar");
    JarOutputStream os = new JarOutputStream(new FileOutputStream(f));

    transformAndZip(os, cl,
        "com.caucho.loader.DynamicClassLoader",
        new AvoidDuplicatePatchingCBP(new ResinDynamicClassLoaderCBP())
        );

    transformAndZip(os, cl,
        "com.caucho.loader.EnvironmentClassLoader",
        new AvoidDuplicatePatchingCBP(new ResinEnvironmentClassLoaderCBP())
        );

    transformAndZip(os, cl,
        "com.caucho.loader.SystemClassLoader",
        new AvoidDuplicatePatchingCBP(new ResinSystemClassLoaderCBP())
        );

    transformAndZip(os, cl,
        "com.caucho.server.webapp.WebApp",
        new AvoidDuplicatePatchingCBP(new ResinWebAppCBP(), "ResinWebAppCBP")
        );

    // The stream is closed only after all four entries are written; an IOException thrown earlier
    // goes straight to the caller.
    os.close();

    Logger log = LoggerFactory.getLogger("Resin");
    if (log.isEnabled()) {
      log.log("Resin patch created: " + f);
    }

    f.deleteOnExit();

    return f;
  }

  /**
   * The class bytes are read through cl, the processor's output is written under the class's
   * resource name, and the entry is closed before the next one starts.
   */
  private static void transformAndZip(JarOutputStream to, ClassLoader cl, String className, ClassBytecodeProcessor cbp) throws IOException {
    byte[] input = ClassUtil.getBytecode(cl, className);

    byte[] output = cbp.process(cl, className, input);

    Logger log = LoggerFactory.getLogger("Resin");
    if (log.isEnabled()) {
      log.log("Class '" + className + "' processed by '" + cbp.getClass().getName() + "' into JAR.");
    }

    ZipEntry entry = new ZipEntry(ClassUtil.getResourecName(className));
    to.putNextEntry(entry);
    IoUtil.write(output, to);
    to.closeEntry();
  }
}
