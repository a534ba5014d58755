/*
 * Command-line step that writes an integration jar next to the agent jar from the
 * PolicyClassLoader class in pcl.jar. It first resolves the path to pcl.jar relative to the
 * working directory and asks the inherited isUpToDate whether any work is needed. If work is
 * needed, it reads the manifest and the class entry from pcl.jar. It passes both, with
 * Oc4j10VisitorFactory, to the inherited writeIntegration.
 */
package com.talnolio.javarebel.oc4j10;

import com.talnolio.javarebel.RebelUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Generates the Oracle 10 integration jar from the PolicyClassLoader class in pcl.jar
 * 
 */
public class Install extends com.talnolio.javarebel.oc4j9.Install {

  public static void main(String params[]) throws IOException {
    /* PCL */
    String classpath = ".."
      + File.separator
      + "j2ee"
      + File.separator
      + "home"
      + File.separator
      + "lib"
      + File.separator
      + "pcl.jar";
      
    
    /* agent jar path */
    File agentJar = RebelUtils.getRebelJarPath();

    /* Do not patch if the integration jar is up to date */ 
    classpath = resolveClasspath(new String[] {classpath});
    // The output jar is placed in the same directory as the agent jar.
    File integration = new File(agentJar.getParent(), "javarebel-oc4j10-integration.jar");
    if (isUpToDate(integration)) {
      System.out.println("JavaRebel: Integration is up to date!");
      return;
    } else {
      System.out.println("JavaRebel: Integration is NOT up to date. Updating ...!");
    }
    
    File pcl = new File(classpath);
    ZipFile pclFile = new ZipFile(pcl);

    ZipEntry manifestEntry = pclFile.getEntry("META-INF/MANIFEST.MF");
    // The manifest stream is closed before the class entry is opened.
    BufferedInputStream is = new BufferedInputStream(pclFile.getInputStream(manifestEntry));
    Manifest pclManifest = readManifest(is);
    is.close();

    // Resolves to the entry name "oracle/classloader/PolicyClassLoader.class".
    String policyCLResourceName = "oracle.classloader.PolicyClassLoader".replace('.', '/') + ".class";
    ZipEntry policyClassEntry = pclFile.getEntry(policyCLResourceName);
    is = new BufferedInputStream(pclFile.getInputStream(policyClassEntry));
    // The stream stays open during writeIntegration and is closed only after it returns.
    writeIntegration(integration, is, policyCLResourceName, pclManifest, new Oc4j10VisitorFactory());
    is.close();
    
    System.out.println("JavaRebel: Oracle integration updated!");
  }

}
