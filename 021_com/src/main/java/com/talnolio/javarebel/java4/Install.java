/*
 * Writes a JAR into the directory of the JavaRebel JAR with rewritten copies of every class in
 * HandlerRegistry.classHandlers plus java.lang.ClassLoader, then a properties entry recording the
 * Java runtime version and the package implementation version. main picks the output file and
 * reports its path; writeJava4IntegrationJar writes the entries in that order; transformClass
 * reads each class from the system class loader's resources, runs it through its factory's visitor
 * and stores the result under the same path.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.HandlerRegistry;
import com.talnolio.javarebel.RebelRuntimeException2;
import com.talnolio.javarebel.RebelUtils;
import com.talnolio.javarebel.RuntimeFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Generates the JavaRebel bootstrap JAR containing the instrumented classes for the running Java version.
 */
public class Install {
  public static final String REBEL_JAVA4_INTEGRATION_FILE_NAME = "javarebel-bootstrap.jar";
  public static final String REBEL_BOOTSTRAP_PROPERTIES = "javarebel-bootstrap.properties";

  public static void main(final String[] args) {
    try {
      File jarFile = new File(RebelUtils.getJavaRebelJar().getParentFile(), REBEL_JAVA4_INTEGRATION_FILE_NAME);
      try {
        writeJava4IntegrationJar(jarFile);
      } catch (IOException e) {
        throw new RebelRuntimeException2(e);
      }
      System.out.println("JavaRebel: Generated boostrap JAR for Java version '" + System.getProperty("java.runtime.version") +
        "' and JavaRebel version '" + Install.class.getPackage().getImplementationVersion() + "': " + jarFile.getAbsolutePath());
    } catch (Throwable t) {
      // Any failure, including the IOException wrapped above, goes through echoAndWrap and is
      // rethrown.
      throw RebelUtils.echoAndWrap(t);
    }
  }

  public static void writeJava4IntegrationJar(final File jarFile) throws IOException {
    JarOutputStream jarOut = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(jarFile)));
    try {
      // registered class handlers
      for (Map.Entry entry : (Set<Map.Entry>) HandlerRegistry.classHandlers.entrySet()) {
        transformClass(jarOut, (Class) entry.getKey(), (RuntimeFactory) entry.getValue());
      }

      // classloader class
      transformClass(jarOut, ClassLoader.class, new Java4VisitorFactory());

      Properties properties = new Properties();
      properties.setProperty("java.runtime.version", System.getProperty("java.runtime.version"));
      properties.setProperty("rebel.version", Install.class.getPackage().getImplementationVersion());

      jarOut.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
      properties.store(jarOut, null);

      jarOut.flush();        
    } finally {
      // The stream is closed even if a transform fails; an error while closing is wrapped and
      // thrown, replacing any exception already in flight.
      try {
        jarOut.close();
      } catch (Throwable t) {
        throw RebelUtils.echoAndWrap(t);
      }
    }
  }

  private static void transformClass(final JarOutputStream jarOut, final Class clazz, final RuntimeFactory factory)
  throws IOException {

    // e.g. java.lang.ClassLoader gives java/lang/ClassLoader.class, used both as the resource name
    // and as the JAR entry name.
    String relativeClassName = clazz.getName().replace('.', '/') + ".class";
    ClassReader classReader = new ClassReader(new BufferedInputStream(ClassLoader.getSystemResourceAsStream(relativeClassName)));
    ClassSource classSource = new ClassSource(1);

    // transform class
    classReader.accept(factory.create(classSource), 8);

    // write result to jar
    jarOut.putNextEntry(new JarEntry(relativeClassName));
    // The rewritten bytes are taken from classSource only after accept has run the whole class
    // through the visitor.
    jarOut.write(classSource.toByteArray());
    jarOut.flush();
  }
  
}
