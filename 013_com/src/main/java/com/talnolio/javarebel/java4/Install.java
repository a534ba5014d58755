/*
 * Builds a bootstrap JAR in the same directory as the file that ReloadException.locate() returns.
 * writeJava4IntegrationJar rewrites each class registered in
 * BuiltInIntegrations.processorsByClass, and then java.lang.ClassLoader, through its visitor
 * factory. Each result is stored under its resource name, and a properties entry is added last
 * with the runtime version and this package's implementation version. main builds the same runtime
 * version string and prints it with the output path. installClass and classLoaderClass are caches
 * shared by both methods and filled through classForName the first time each is needed.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.BuiltInIntegrations;
import com.talnolio.javarebel.RebelLog;
import com.talnolio.javarebel.ClassWriterFactory;
import com.talnolio.javarebel.RebelException3;
import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ReloadException;
import com.talnolio.javarebel.ByteCodeWriter;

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

/**
 * Application utility which generates a boostrap JAR for Java 4 environment.
 */
public class Install {

  /**
   * Name of the generated JAR, resolved against the parent directory of the located file.
   */
  public static final String REBEL_JAVA4_INTEGRATION_FILE_NAME = "javarebel-bootstrap.jar";

  /**
   * Name of the properties entry written after all class entries.
   */
  public static final String REBEL_BOOTSTRAP_PROPERTIES = "javarebel-bootstrap.properties";

  /**
   * When this vendor property contains IBM_VENDOR_VALUE, the version is read from
   * JAVA_FULLVERSION_KEY instead of java.runtime.version.
   */
  public static final String JAVA_VENDOR_KEY = "java.vm.vendor";
  
  public static final String IBM_VENDOR_VALUE = "IBM Corporation";

  public static final String JAVA_FULLVERSION_KEY = "java.fullversion";

  public static void main(String[] args) throws Exception {
    try {
      // --------------------------------------------------------------------------------------------
      //  create JAR with processed bytecode
      // --------------------------------------------------------------------------------------------
  
      File file = new File(ReloadException.locate().getParentFile(), REBEL_JAVA4_INTEGRATION_FILE_NAME);
      // An IOException is wrapped in RebelException3, and the outer catch then wraps it again
      // through ReloadException.wrap.
      try {
        writeJava4IntegrationJar(file);
      } catch (IOException _e) {
        throw new RebelException3(_e);
      }
  
      String sdkVersion;
      String vendor = System.getProperty(JAVA_VENDOR_KEY);
      // indexOf is a substring test, so any vendor string that contains IBM_VENDOR_VALUE takes
      // this branch.
      if(vendor != null && vendor.indexOf(IBM_VENDOR_VALUE) != -1) {
        // Every occurrence of the words "enabled" and "disabled" is removed, so a full version
        // ending in "JIT enabled" keeps "JIT " with the word gone.
        sdkVersion = System.getProperty(JAVA_FULLVERSION_KEY).
          replaceAll("enabled", "").
          replaceAll("disabled", "");
      } else {
        sdkVersion = System.getProperty("java.runtime.version");
      }

      // The version is the implementation version from the package of the cached Install class.
      System.out.println("JavaRebel: Generated boostrap JAR for Java version '" + sdkVersion + "'" +
          " and JavaRebel version '" + (installClass != null ? installClass : (installClass = classForName("com.talnolio.javarebel.java4.Install"))).getPackage().getImplementationVersion() + "': " + file.getAbsolutePath());
    } catch (Throwable _e) {
      // Every Throwable, including the RebelException3 thrown above, leaves main through
      // ReloadException.wrap.
      throw ReloadException.wrap(_e);
    }
  }
  
 
  /**
   * Transforms all JavaRebel runtime classes and writes them out (including JavaRebel properties).
   * @param file File where to output Jar
   * @throws IOException 
   */  
  public static void writeJava4IntegrationJar(File file) throws IOException {
    // The stream is opened before the try, so the finally block always has a stream to close.
    JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try {
      // Each entry maps a Class key to the ClassWriterFactory that rewrites it, and entries are
      // written in the map's iteration order.
      Iterator i = BuiltInIntegrations.processorsByClass.entrySet().iterator();
      while(i.hasNext()) {
        Map.Entry entry = (Map.Entry)i.next();
        transformClass(out, (Class)entry.getKey(), (ClassWriterFactory)entry.getValue());
      }
      // ClassLoader is added after the registered classes and gets its methods wrapped through
      // RebelClassVisitorFactory.
      transformClass(out, (classLoaderClass != null ? classLoaderClass : (classLoaderClass = classForName("java.lang.ClassLoader"))), new RebelClassVisitorFactory());
      
      String sdkVersion;
      String vendor = System.getProperty(JAVA_VENDOR_KEY);
      if(vendor != null && vendor.indexOf(IBM_VENDOR_VALUE) != -1) {
        sdkVersion = System.getProperty(JAVA_FULLVERSION_KEY);
        // The null check keeps the replaceAll calls from running on an absent property.
        if(sdkVersion != null) {
          sdkVersion = sdkVersion.
            replaceAll("enabled", "").
            replaceAll("disabled", "");
        }
      } else {
        sdkVersion = System.getProperty("java.runtime.version");
      }
        
      // The JAR records two keys: java.runtime.version and rebel.version.
      Properties properties = new Properties();
      properties.setProperty("java.runtime.version", sdkVersion);
      properties.setProperty("rebel.version", (installClass != null ? installClass : (installClass = classForName("com.talnolio.javarebel.java4.Install"))).getPackage().getImplementationVersion());
      // Properties.store writes into the current JAR entry and does not close the JAR stream, so
      // the finally block still closes it.
      out.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
      properties.store(out, null);
      out.flush();
    } finally {
      // An error during close is logged rather than thrown, so an exception from the try body is
      // not replaced.
      try{out.close();}catch(Throwable _e){RebelLog.errorEcho(_e);}
    }
  }
  
  private static void transformClass(JarOutputStream out, Class clazz, ClassWriterFactory factory) throws IOException {
    // For example, java.lang.ClassLoader becomes "java/lang/ClassLoader.class", and this string is
    // used both for the resource lookup and as the JAR entry name.
    String name = clazz.getName().replace('.', '/') + ".class";
    ClassReader reader = new ClassReader(new BufferedInputStream(ClassLoader.getSystemResourceAsStream(name)));
    // Uses the same writer argument and accept flag as AgentInstall.generateClassBytes, so both
    // paths build their bytes the same way.
    ByteCodeWriter writer = new ByteCodeWriter(1);
    reader.accept(factory.create(writer), 8);
    // The entry is opened only after the visitor pass has finished, so a failed transform adds no
    // entry for this class.
    out.putNextEntry(new JarEntry(name));
    out.write(writer.toByteArray());
    out.flush();
  }
  
  /**
   * Each field is filled by its first use, through the conditional assignments in main and
   * writeJava4IntegrationJar.
   */
  static Class installClass,
               classLoaderClass;
  
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError with the same message, so
   * callers can use it inside an expression.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
