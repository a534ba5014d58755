package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.AgentLocator;
import com.talnolio.javarebel.ByteSource;
import com.talnolio.javarebel.ClassByteWriter;
import com.talnolio.javarebel.ClassTransformer;
import com.talnolio.javarebel.ClassWriterAdapter;
import com.talnolio.javarebel.RebelInstallException;
import com.talnolio.javarebel.RebelLogger;
import com.talnolio.javarebel.TransformerRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class Install {

    public static final String REBEL_JAVA4_INTEGRATION_FILE_NAME = "jrebel-bootstrap.jar";
    public static final String REBEL_BOOTSTRAP_PROPERTIES = "jrebel-bootstrap.properties";
    public static final String JAVA_VENDOR_KEY = "java.vm.vendor";
    public static final String IBM_VENDOR_VALUE = "IBM Corporation";
    public static final String JAVA_FULLVERSION_KEY = "java.fullversion";

    /**
     * Writes the bootstrap jar next to the agent jar, then prints the Java and JRebel versions it
     * was built for.
     */
    public static void main(String[] args) throws Exception {
  // Decide where the file should end up
  try {
      File dir = AgentLocator.getAgentJar().getParentFile();
      File out = new File(dir, REBEL_JAVA4_INTEGRATION_FILE_NAME);
      try {
    writeJava4IntegrationJar(out);
      } catch (IOException e) {
    // IO failures are wrapped in RebelInstallException, so they report as an install error.
    throw new RebelInstallException(e);
      }
      String jrebelJavaVersion = System.getProperty("java.runtime.version");
      // On IBM Java the version is taken from 'java.fullversion'
      String vendor = System.getProperty(JAVA_VENDOR_KEY);
      // On IBM VMs the version comes from java.fullversion, with the words "enabled" and
      // "disabled" removed.
      if (vendor != null && vendor.indexOf(IBM_VENDOR_VALUE) != -1) {
    jrebelJavaVersion = System.getProperty(JAVA_FULLVERSION_KEY);
    jrebelJavaVersion = jrebelJavaVersion.replaceAll("enabled", "");
    jrebelJavaVersion = jrebelJavaVersion.replaceAll("disabled", "");
      }
      System.out.println("JRebel: Generated boostrap JAR for Java version '" + jrebelJavaVersion + "' " +
       "and JRebel version '" + Install.class.getPackage().getImplementationVersion() + "': " + out.getAbsolutePath());
  } catch (Throwable t) {
      throw AgentLocator.rethrow(t);
  }
    }

    /**
     * Writes one transformed copy of each class in TransformerRegistry.transformers, then a
     * properties file recording the runtime and JRebel versions.
     */
    public static void writeJava4IntegrationJar(File out) throws IOException {
  // Create the output JAR
  JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(out)));
  // Write all classes that require transformation
  try {
      // Each entry maps a class to the transformer that rewrites it.
      for (Iterator i = TransformerRegistry.transformers.entrySet().iterator(); i.hasNext();) {
    Map.Entry entry = (Map.Entry) i.next();
    transformClass(jos, (Class) entry.getKey(), (ClassTransformer) entry.getValue());
      }
      String jrebelJavaVersion = System.getProperty("java.runtime.version");
      // On IBM Java the version is taken from 'java.fullversion'
      String vendor = System.getProperty(JAVA_VENDOR_KEY);
      if (vendor != null && vendor.indexOf(IBM_VENDOR_VALUE) != -1) {
    jrebelJavaVersion = System.getProperty(JAVA_FULLVERSION_KEY);
    if (jrebelJavaVersion != null) {
        jrebelJavaVersion = jrebelJavaVersion.replaceAll("enabled", "");
        jrebelJavaVersion = jrebelJavaVersion.replaceAll("disabled", "");
    }
      }

      // Write properties file
      Properties props = new Properties();
      // The properties record the runtime version the jar was generated on.
      props.setProperty("java.runtime.version", jrebelJavaVersion);
      props.setProperty("rebel.version", Install.class.getPackage().getImplementationVersion());
      jos.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
      props.store(jos, null);
      jos.flush();
  } finally {
      // Close failures are only logged, so they cannot hide an exception thrown inside the try.
      try {
    jos.close();
      } catch (Throwable e) {
    RebelLogger.errorEcho(e);
      }
  }

    }

    /**
     * Reads the class's bytecode from the system class loader, rewrites it, and stores it under
     * the same resource path, e.g. a.B becomes a/B.class.
     */
    private static void transformClass(JarOutputStream jos, Class target, ClassTransformer transformer) throws IOException {
  String resourceName = target.getName().replace('.', '/') + ".class";
  ByteSource resource = new ByteSource(new BufferedInputStream(ClassLoader.getSystemResourceAsStream(resourceName)));
  ClassByteWriter writer = new ClassByteWriter(1);
  int flags = 4;
  resource.accept(transformer.wrap(new ClassWriterAdapter(writer)), flags);
  jos.putNextEntry(new JarEntry(resourceName));
  jos.write(writer.toByteArray());
  jos.flush();
    }
}
