/*
 * Builds a temporary JAR that holds patched copies of three Resin classes, and tracks whether the
 * patched system class loader has been initialized. createResinPatch reads each class's bytecode
 * through the given loader, runs it through its processor and writes the result as a JAR entry.
 * The patched SystemClassLoader's static initializer calls setEnabled. Until that happens,
 * checkEnabled prints an installation warning banner to standard output.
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
import org.zeroturnaround.javarebel.integration.util.ClassUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class ResinPatchHelper {

  /**
   * Set only by setEnabled and never reset to false.
   */
  private static boolean enabled;

  public static void setEnabled() {
    enabled = true;
  }

  /**
   * The patch is marked as enabled only when the patched classes have been loaded.
   * If it is not enabled, a message is printed on the STDOUT.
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
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
    System.out.println("              JavaRebel Resin installation problem!");
    System.out.println();
    System.out.println(" See http://www.vendor.example/resin-problem/");
    System.out.println(" or consult with the installation manual for correct");
    System.out.println(" JavaRebel installation with Resin server.");
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
  }

  public static File createResinPatch(ClassLoader cl) throws IOException {
    // Each call creates a new temporary file, and that File is returned to the caller.
    File tempFile = File.createTempFile("javarebel-resin-patch", ".jar");
    JarOutputStream os = new JarOutputStream(new FileOutputStream(tempFile));
    // Entries are written in this order. Any IOException from reading, processing or writing
    // propagates to the caller.
    transformAndZip(os, cl, "com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
    transformAndZip(os, cl, "com.caucho.loader.SystemClassLoader", new ResinSystemClassLoaderCBP());
    transformAndZip(os, cl, "com.caucho.server.webapp.WebApp", new ResinWebAppCBP());
    os.close();
    Logger log = LoggerFactory.getInstance();
    if (log.isEnabled()) {
      log.log("Resin patch created: " + tempFile);
    }

    return tempFile;
  }

  private static void transformAndZip(JarOutputStream os, ClassLoader cl, String name, ClassBytecodeProcessor proc) throws IOException {
    byte[] bytecode = ClassUtil.getBytecode(cl, name);
    byte[] newBytecode = proc.process(cl, name, bytecode);
    Logger log = LoggerFactory.getInstance();
    if (log.isEnabled()) {
      log.log("Class '" + name + "' processed by '" + proc.getClass().getName() + "' into JAR.");
    }
    // The entry name is the resource path derived from the class name, which is the path a class
    // loader looks up for that class.
    os.putNextEntry(new ZipEntry(ClassUtil.getResourecName(name)));
    IoUtil.write(newBytecode, os);
    os.closeEntry();
  }

}
