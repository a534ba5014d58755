/*
 * Builds a JAR holding boot classes rewritten by the registered boot class processors, plus a
 * properties entry that records the Java runtime version and the product version, and checks that
 * record on a later start. main registers the processors and loads the boot plugins, passes the
 * arguments to the shared argument handler, and only then picks the output path and writes the
 * JAR. The output path comes from the rebel.bootstrap system property when it is set, otherwise
 * from the bootstrap directory, otherwise from the folder holding the rebel JAR. checkBootstrapJar
 * reads the same properties entry back from the system class path and compares its runtime version
 * with the running one, so both sides get that string from getJavaRuntimeVersion.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.BootstrapBuilder;
import com.talnolio.javarebel.RebelUtils;
import com.talnolio.javarebel.JavaRebelBootstrap;
import com.talnolio.javarebel.PluginConfig;
import com.talnolio.javarebel.PluginManager;
import com.talnolio.javarebel.RebelProductInfo;
import com.talnolio.javarebel.SDKIntegrationImpl;
import com.talnolio.javarebel.Logger2;
import com.talnolio.javarebel.RebelException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 *  Generates the bootstrap JAR next to the rebel JAR or in the bootstrap directory.
 */
public class Install {

  private static final Logger2 log = Logger2.getLogger("Core");
  /**
   * The JAR's file name is built from the product id when the class initializes, and the same name
   * is used at both default locations.
   */
  private static final String REBEL_BOOTSTRAP_FILE_NAME = PluginConfig.getProductId() + "-bootstrap.jar";
  private static final String REBEL_BOOTSTRAP_PROPERTIES = PluginConfig.getProductId() + "-bootstrap.properties";
  /**
   * This is read once at class initialization, so a later change to the property has no effect;
   * null selects a default location.
   */
  private static final String REBEL_BOOTSTRAP_FILE = System.getProperty("rebel.bootstrap"); // where to generate bootstrap file?
  private static final String JAVA_VENDOR_KEY = "java.vm.vendor";
  private static final String IBM_VENDOR_VALUE = "IBM Corporation";
  private static final String JAVA_FULLVERSION_KEY = "java.fullversion";
 
  // Entry point for bootstrap jar generation.
  public static void main(String[] args) throws Throwable {
    // The processors and boot plugins are set up first because writeBootstrapJar asks
    // SDKIntegrationImpl for boot class names and runs its boot class processors over each of
    // them.
    JavaRebelBootstrap.registerBootClassProcessors();
    PluginManager.loadBootPlugins();

    // A command that the argument handler knows ends the run (it exits) without generating the jar.
    com.talnolio.javarebel.Install.main(args);

    // This is reached only when the argument handler returns instead of exiting.
    handleBootstrapGeneration();
  }

  /**
   * Caches the Install class, found lazily as the component type of an empty Install array, so its
   * package's specification version can be read for the message and the properties entry.
   */
  static Class installClass;
  private static void handleBootstrapGeneration() {
    File redefOutput = null;
    try {
      // If the property is missing, redefOutput stays null and the branch below picks the default
      // location.
      redefOutput = REBEL_BOOTSTRAP_FILE == null ? null : new File(REBEL_BOOTSTRAP_FILE);
      if (redefOutput == null) {
        File libFile = RebelUtils.getRebelJarPath();
        File bootstrapRoot = RebelProductInfo.getBootstrapDir();
        // When both are available, the bootstrap directory takes precedence over the rebel JAR's
        // folder.
        if (bootstrapRoot != null) {
          redefOutput = new File(bootstrapRoot, REBEL_BOOTSTRAP_FILE_NAME);
        } else {
          redefOutput = new File(libFile.getParentFile(), REBEL_BOOTSTRAP_FILE_NAME);
        }
      } else {
        try {
          // If this fails the path is kept as given, and its parent directories are still created
          // below.
          redefOutput = redefOutput.getCanonicalFile();
        } catch (IOException e) {
          // There is no need to stop working if canonical file is not available
        }
        redefOutput.getParentFile().mkdirs();
      }
      // The string that is written into the JAR is also the one printed, so the console shows what
      // checkBootstrapJar will later compare.
      String javaRuntimeVersion = getJavaRuntimeVersion();
      try {
        writeBootstrapJar(redefOutput, javaRuntimeVersion);
      } catch (IOException e) {
        // Wraps the I/O failure so the outer handler logs it and rethrows it like any other
        // failure.
        throw new RebelException(e);
      }
      System.out.println(PluginConfig.getProductName() + ": Generated boostrap JAR for Java version '" + 
          javaRuntimeVersion + "' and " + PluginConfig.getProductName() + " version '" + 
          (installClass == null ? (installClass = new Install[0].getClass().getComponentType()) : installClass).getPackage().getSpecificationVersion() + 
          "': " + redefOutput.getAbsolutePath());
    } catch(Throwable t) {
      // Every failure, including the wrapped IOException, goes through logAndRethrow, and what it
      // returns propagates out of main.
      throw RebelUtils.logAndRethrow(t);
    }
  }

  private static void writeBootstrapJar(File bootresult, String javaRuntimeVersion) throws IOException {
    // Opening the stream creates the target file or truncates an existing one.
    JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(bootresult)));
    try {
      for (String className : SDKIntegrationImpl.getInstance().getProcessedBootClassNames()) {
        try {
          // Names arrive in slash form, e.g. java/lang/Thread becomes java.lang.Thread; the null
          // loader means the bootstrap loader, and false skips static initialization.
          transformClass(out, Class.forName(className.replace('/', '.'), false, null));
        } catch (ClassNotFoundException e) {
          // not in this JVM
        }
      }
      // store java runtime version
      Properties properties = new Properties();
      // checkBootstrapJar reads this key back and compares it with the running JVM's value.
      properties.setProperty("java.runtime.version", javaRuntimeVersion);
      // store rebel version
      properties.setProperty("rebel.version", (installClass == null ? (installClass = new Install[0].getClass().getComponentType()) : installClass).getPackage().getSpecificationVersion());
      // The properties entry is written after all class entries, under the same name that
      // checkBootstrapJar looks up as a system resource.
      out.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
      properties.store(out, null);
      out.flush();
    } finally {
      try {
        // A failure while closing is only logged, so it does not replace an exception already
        // thrown from the try block.
        out.close();
      } catch (Throwable e) {
        log.errorToConsole(null, e);
      }
    }
  }

  /**
   * Method checks jrebel bootstrap settings and warns if they are wrong.
   */
  public static void checkBootstrapJar() {
    // The resource is found only when a generated JAR is on the system class path; otherwise the
    // method checks nothing.
    InputStream stream = ClassLoader.getSystemResourceAsStream(REBEL_BOOTSTRAP_PROPERTIES);
    if (stream != null) {
      Properties properties = new Properties();
      try {
        properties.load(stream);
        String javaRuntimeProp = properties.getProperty("java.runtime.version");
        String javaRuntimeVersion = getJavaRuntimeVersion();
        // The comparison is an exact string match, so any difference, even in the normalized IBM
        // text, prints the warning block.
        if (!javaRuntimeProp.equals(javaRuntimeVersion)) {
          log.warnToConsole("");
          log.warnToConsole("'jrebel-bootstrap.jar' was generated with a different Java version!");
          log.warnToConsole("'jrebel-bootstrap.jar' Java version: '" + properties.getProperty("java.runtime.version") + "'!");
          log.warnToConsole("Running Java version: '" + javaRuntimeVersion + "'!");
          log.warnToConsole("Please regenerate the bootstrap JAR by running 'java -jar jrebel.jar'");
          log.warnToConsole("");
        }
      } catch (IOException e) {
        log.error(null, e);
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          log.error(null, e);
        }
      }
    }
  }

  private static void transformClass(JarOutputStream out, Class clazz) throws IOException {
    byte[] binaryClass = BootstrapBuilder.readClassBytes(clazz);
    byte[] transformed = SDKIntegrationImpl.getInstance().runBootClassProcessors(null, clazz.getName().replace('.', '/'), binaryClass);
    // This compares identity: the class goes into the JAR only when the processors return a
    // different array from the one read, so classes they leave untouched are skipped.
    if (transformed != binaryClass) {
      out.putNextEntry(new JarEntry(clazz.getName().replace('.', '/') + ".class"));
      out.write(transformed);
      out.flush();
    }
  }

  private static String getJavaRuntimeVersion(){
    // IBM's java.fullversion is normalized by dropping the enabled/disabled words and the GC line,
    // so two runs that differ only there still compare equal; other vendors report
    // java.runtime.version directly.
    if (isVendorIBM()) {
      // drop the option flags and the GC line from the full version
      return System.getProperty(JAVA_FULLVERSION_KEY)
          .replaceAll("enabled","")
          .replaceAll("disabled","")
          .replaceAll("Compressed References ", "")
          .replaceAll("\nGC.*(\n|$)", "\n");
    }
    return System.getProperty("java.runtime.version");
  }

  private static boolean isVendorIBM(){
    String vendor = System.getProperty(JAVA_VENDOR_KEY);
    // This is a substring match, so any vendor string that contains the IBM value counts, and a
    // missing property gives false.
    return (vendor != null) && (vendor.indexOf(IBM_VENDOR_VALUE) != -1);
  }
}
