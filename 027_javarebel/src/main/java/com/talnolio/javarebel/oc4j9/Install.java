package com.talnolio.javarebel.oc4j9;

import com.talnolio.javarebel.ClassReader;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.RebelClassProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes an Oracle integration jar: the patched class loader class, the manifest of the jar it
 * came from and a properties entry with the version that wrote it.
 */
public class Install {

  private static final String PROPERTIES_ENTRY = "rebel-oc4j-integration.properties";

  /**
   * Returns the first candidate path that exists.
   */
  protected static String resolveClasspath(String[] candidates) throws FileNotFoundException {
    for (int i = 0; i < candidates.length; i++) {
      if (new File(candidates[i]).isFile()) {
        return candidates[i];
      }
    }
    throw new FileNotFoundException("JavaRebel: Oracle class loader jar not found: " + String.join(", ", candidates));
  }

  /**
   * True when the integration jar exists and was written by this version.
   */
  protected static boolean isUpToDate(File integration) throws IOException {
    if (!integration.isFile()) {
      return false;
    }
    JarFile jar = new JarFile(integration);
    try {
      JarEntry entry = jar.getJarEntry(PROPERTIES_ENTRY);
      if (entry == null) {
        return false;
      }
      Properties p = new Properties();
      p.load(jar.getInputStream(entry));
      return version().equals(p.getProperty("version"));
    } finally {
      jar.close();
    }
  }

  protected static Manifest readManifest(InputStream in) throws IOException {
    return new Manifest(in);
  }

  /**
   * Rewrites the class read from classBytes with the factory's visitor and stores it under
   * entryName in a new jar with the given manifest.
   */
  protected static void writeIntegration(File integration, InputStream classBytes, String entryName, Manifest manifest,
      Oc4j9VisitorFactory factory) throws IOException {
    ClassReader cr = new ClassReader(classBytes);
    // Java 7 and later class files need stack map frames: computed for those, as RebelClassProcessor does
    ClassWriter cw = new ClassWriter(RebelClassProcessor.isJava7OrLater(cr.readInt(4)) ? 3 : 1);
    cr.accept(factory.newVisitor(cw), ClassReader.EXPAND_FRAMES);

    JarOutputStream out = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(integration)), manifest);
    try {
      out.putNextEntry(new JarEntry(entryName));
      out.write(cw.toByteArray());
      Properties p = new Properties();
      p.setProperty("version", version());
      out.putNextEntry(new JarEntry(PROPERTIES_ENTRY));
      p.store(out, null);
    } finally {
      out.close();
    }
  }

  private static String version() {
    return String.valueOf(Install.class.getPackage().getImplementationVersion());
  }
}
