/*
 * Builds a temporary JAR holding rewritten copies of four Resin classes, and prints a warning
 * banner when a static flag has not been set. createResinPatch reads each class's bytecode through
 * the given class loader, passes it through its bytecode processor and writes the result as a JAR
 * entry, and the file is deleted when the JVM exits. setEnabled and checkEnabled share the flag,
 * so setEnabled has to run before checkEnabled for the banner to stay silent.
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

/**
 * Support for the integration with Resin.
 */
public class ResinPatchHelper {

  /**
   * Starts false, and nothing in this class resets it once setEnabled has run.
   */
  private static boolean enabled;

  public static void setEnabled() {
    ResinPatchHelper.enabled = true;
  }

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
    System.out.println("              JRebel Resin installation problem!");
    System.out.println();
    System.out.println(" Consult with the installation manual for correct");
    System.out.println(" JRebel installation with Resin server.");
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
  }

  public static File createResinPatch(ClassLoader cl) throws IOException {
    // Each call creates a new uniquely named file, so repeated calls produce separate patches.
    File f = File.createTempFile("jrebel-resin-patch", ".jar");
    JarOutputStream jos = new JarOutputStream(new FileOutputStream(f));
    transformAndZip(jos, cl, "com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
    transformAndZip(jos, cl, "com.caucho.loader.EnvironmentClassLoader", new ResinEnvironmentClassLoaderCBP());
    transformAndZip(jos, cl, "com.caucho.loader.SystemClassLoader", new ResinSystemClassLoaderCBP());
    transformAndZip(jos, cl, "com.caucho.server.webapp.WebApp", new ResinWebAppCBP());
    jos.close();
    Logger log = LoggerFactory.getInstance();
    if (log.isEnabled()) {
      log.log("Resin patch created: " + f);
    }
    // The file stays readable for the rest of the JVM's life, and callers need not delete it.
    f.deleteOnExit();
    return f;
  }

  private static void transformAndZip(JarOutputStream jos, ClassLoader cl, String cls, ClassBytecodeProcessor cbp) throws IOException {
    // The original bytecode is loaded from the same class loader that the processor receives, so
    // both see the same class version.
    byte[] bc = cbp.process(cl, cls, ClassUtil.getBytecode(cl, cls));
    Logger log = LoggerFactory.getInstance();
    if (log.isEnabled()) {
      log.log("Class '" + cls + "' processed by '" + cbp.getClass().getName() + "' into JAR.");
    }
    // The entry name is derived from the class name through ClassUtil, so each rewritten class
    // sits under its own resource path.
    jos.putNextEntry(new ZipEntry(ClassUtil.getResourecName(cls)));
    IoUtil.write(bc, jos);
    jos.closeEntry();
  }
}
