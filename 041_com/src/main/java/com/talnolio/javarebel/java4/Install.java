/*
 * Builds a bootstrap JAR and later checks it against the running JVM. After option handling, main
 * picks an output file, runs each class-to-processor entry of pV.a over that class's current
 * bytecode, and stores the changed class files plus a properties entry. That entry records the
 * runtime version and this package's specification version. checkBootstrapJar reads the same
 * properties entry from the system class path and warns when its recorded runtime version differs
 * from the current one. Both sides use getJavaRuntimeVersion, so the check only matches when that
 * normalisation produced identical strings.
 */
package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.Cq;
import com.talnolio.javarebel.Dp;
import com.talnolio.javarebel.pF;
import com.talnolio.javarebel.pN;
import com.talnolio.javarebel.pO;
import com.talnolio.javarebel.pV;
import com.talnolio.javarebel.qm;
import com.talnolio.javarebel.tU;
import com.talnolio.javarebel.zr;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class Install {
  private static final tU log = tU.getInstance("Core");

  private static final String REBEL_BOOTSTRAP_FILE_NAME = pN.f_2() + "-bootstrap.jar";
  private static final String REBEL_BOOTSTRAP_PROPERTIES = pN.f_2() + "-bootstrap.properties";

  private static final String REBEL_BOOTSTRAP_FILE = System.getProperty("rebel.bootstrap");
  private static final String JAVA_VENDOR_KEY = "java.vm.vendor";
  private static final String IBM_VENDOR_VALUE = "IBM Corporation";
  private static final String JAVA_FULLVERSION_KEY = "java.fullversion";

  public static void main(String[] args) throws Exception {
    qm.b();

    // handle options
    if (pF.a(args)) {
      // When pF.a returns true for the arguments, no JAR is generated.
      return;
    }

    handleBootstrapGeneration();
  }

  private static void handleBootstrapGeneration() {
    pO.a_2();
    try {
      // A rebel.bootstrap system property fixes the location; otherwise the directory from
      // pN.a_6() is used, or the rebel JAR's own directory when that is null.
      File bootstrapFile = REBEL_BOOTSTRAP_FILE == null ? null : new File(REBEL_BOOTSTRAP_FILE);
      if (bootstrapFile == null) {
        File rebelJar = Dp.getRebelJarPath();
        File jPath = pN.a_6();
        if (jPath != null) bootstrapFile = new File(jPath, REBEL_BOOTSTRAP_FILE_NAME);
        else bootstrapFile = new File(rebelJar.getParentFile(), REBEL_BOOTSTRAP_FILE_NAME);
      } else {
        try {
          // If canonicalisation fails, the path is used exactly as given.
          bootstrapFile = bootstrapFile.getCanonicalFile();
        } catch (IOException ioex) {
          // safe to ignore, just try to use the path as it is
        }
        // make sure the directory of the requested bootstrap file exists
        bootstrapFile.getParentFile().mkdirs(); 

      }

      String javaVersion = getJavaRuntimeVersion();

      try {
        writeBootstrapJar(bootstrapFile, javaVersion);
      } catch (IOException e) {
        // The IOException is wrapped so the outer catch passes it, like any other failure, to
        // Dp.logAndRethrow.
        throw new zr(e);
      }

      System.out.println(pN.c_2() + ": Generated boostrap JAR for Java version '" + javaVersion + "' and " + pN.c_2()
         + " version '" + Install.class.getPackage().getSpecificationVersion() + "': " + bootstrapFile.getAbsolutePath());
    } catch (Throwable t) {
      throw Dp.logAndRethrow(t);
    }
  }

  private static void writeBootstrapJar(File bootstrapFile, String javaVersion) throws IOException {
    // FileOutputStream truncates any existing file at this path, so the JAR is rebuilt from
    // scratch each run.
    JarOutputStream jos = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(bootstrapFile)));
    try {

      // loop over transformer classes and transform their bytecode
      Map m = pV.a;

      Iterator i = m.entrySet().iterator();
      while (i.hasNext()) {
        Entry e = (Entry) i.next();
        // Classes whose processor returns the same array are left out of the JAR.
        transformClass(jos, (Class) e.getKey(), (ClassBytecodeProcessor) e.getValue());
      }

      // write properties
      Properties p = new Properties();
      p.setProperty("java.runtime.version", javaVersion);
      p.setProperty("rebel.version", Install.class.getPackage().getSpecificationVersion());
      jos.putNextEntry(new JarEntry(REBEL_BOOTSTRAP_PROPERTIES));
      // Properties.store also writes a date comment line above the two keys.
      p.store(jos, null);

      jos.flush();

    } finally {
      try {
		// Close failures are logged rather than thrown, so they cannot replace an exception from
		// the writing loop.
		jos.close();
	} catch (Throwable e) {
		log.errorEcho(null, e);
    }
    }
  }

  public static void checkBootstrapJar() {
    // A null stream means the properties entry is not on the system class path, and no check is
    // done.
    InputStream resIn = ClassLoader.getSystemResourceAsStream(REBEL_BOOTSTRAP_PROPERTIES);
    if (resIn != null) {
      Properties props = new Properties();
      try {
        props.load(resIn);

        String juliaVersion = getJavaRuntimeVersion();
        if (!props.getProperty("java.runtime.version").equals(juliaVersion)) {
          log.warnEcho("");
          log.warnEcho("'jrebel-bootstrap.jar' was generated with a different Java version!");
          log.warnEcho(new StringBuffer().append("'jrebel-bootstrap.jar' Java version: '").append(props.getProperty("java.runtime.version")).append(
              "'!").toString());
          log.warnEcho(new StringBuffer().append("Running Java version: '").append(juliaVersion).append("'!").toString());
          log.warnEcho("Please regenerate the bootstrap JAR by running 'java -jar jrebel.jar'");
          log.warnEcho("");
        }
      } catch (IOException e) {
        log.error(null, e);
      } finally {
        try {
          resIn.close();
        } catch (IOException e) {
        	log.error(null, e);
        }
      }
    }
  }

  private static void transformClass(JarOutputStream jos, Class klass, ClassBytecodeProcessor transformer) throws
      IOException {
    // read class
    byte[] bytecode = Cq.a(klass);

    // ask transformer to transform class bytecode
    byte[] nb = transformer.process(klass.getClassLoader(), klass.getName(), bytecode);

    // if bytecode has changed then add it to the jar
    if (nb != bytecode) {
      // The comparison is by identity: a processor signals no change by returning the array it was
      // given, and any other array is written, even with equal content.
      jos.putNextEntry(new JarEntry(klass.getName().replace('.', '/') + ".class"));
      jos.write(nb);

      jos.flush();
    }
  }

  private static String getJavaRuntimeVersion() {
    if (isVendorIBM()) {
      // For the matched vendor, the full version string is trimmed of the listed words, and each
      // line starting with GC is dropped; for example "A\nGC x\nB" becomes "A\nB".
      return System.getProperty(JAVA_FULLVERSION_KEY)
          .replaceAll("enabled", "")
          .replaceAll("disabled", "")
          .replaceAll("Compressed References ", "")
          .replaceAll("\nGC.*(\n|$)", "\n");
    } else {
      return System.getProperty("java.runtime.version");
    }
  }

  private static boolean isVendorIBM() {
    String vmVendor = System.getProperty(JAVA_VENDOR_KEY);
    // This is a substring match, and a missing vendor property gives false.
    return vmVendor != null && vmVendor.indexOf(IBM_VENDOR_VALUE) != -1;
  }
}
