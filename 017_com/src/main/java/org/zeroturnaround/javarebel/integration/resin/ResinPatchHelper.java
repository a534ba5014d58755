/*
 * Keeps a static flag that setEnabled turns on and never turns off; checkEnabled prints an
 * installation-problem banner to standard output whenever the flag is still off. It also builds a
 * temporary JAR that holds four Resin classes, the loaders and WebApp, each rewritten by its own
 * bytecode processor.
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

  private static boolean enabled = false;
  
  public static void setEnabled() {
    enabled = true;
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
    System.out.println(" See http://www.product-vendor.example/resin-problem/");
    System.out.println(" or consult with the installation manual for correct");        
    System.out.println(" JRebel installation with Resin server.");
    System.out.println();
    System.out.println("#############################################################");
    System.out.println();
  }
  
  /**
   * The four classes are read through cl, transformed and written one after another. The JAR is
   * closed before its path is logged and returned, and it is marked for deletion when the JVM
   * exits.
   */
  public static File createResinPatch(ClassLoader cl) throws IOException {
    File patch = File.createTempFile("jrebel-resin-patch", ".jar");
    JarOutputStream os = new JarOutputStream(new FileOutputStream(patch));

    transformAndZip(os, cl, "com.caucho.loader.DynamicClassLoader", new ResinDynamicClassLoaderCBP());
    transformAndZip(os, cl, "com.caucho.loader.EnvironmentClassLoader", new ResinEnvironmentClassLoaderCBP());
    transformAndZip(os, cl, "com.caucho.loader.SystemClassLoader", new ResinSystemClassLoaderCBP());
    transformAndZip(os, cl, "com.caucho.server.webapp.WebApp", new ResinWebAppCBP());

    os.close();

    Logger log = LoggerFactory.getInstance();

    if (log.isEnabled()) {
      log.log("Resin patch created: " + patch);
    }

    patch.deleteOnExit();

    return patch;
  }

  private static void transformAndZip(JarOutputStream os, ClassLoader cl, String clName, ClassBytecodeProcessor cbp) throws IOException {
    // The class's current bytecode is read through cl with ClassUtil.getBytecode and passed to the
    // processor, and the processed bytes are what go into the JAR.
    byte[] bytecode = cbp.process(cl, clName, ClassUtil.getBytecode(cl, clName));
    Logger log = LoggerFactory.getInstance();

    if (log.isEnabled()) {
      log.log("Class '" + clName + "' processed by '" + cbp.getClass().getName() + "' into JAR.");
    }

    // The entry name comes from ClassUtil.getResourecName, so each class is stored under the path
    // derived from its class name.
    os.putNextEntry(new ZipEntry(ClassUtil.getResourecName(clName)));
    IoUtil.write(bytecode, os);
    os.closeEntry();
  }
}
