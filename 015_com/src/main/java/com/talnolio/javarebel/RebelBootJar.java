/*
 * Assembles rebelboot.jar in memory. writeClass appends entries to a buffered jar whose manifest
 * copies java.lang's package attributes. finish adds the jrebelbase and sun/reflect classes from
 * the rebel jar that were not yet written, closes the jar, and only then writes the buffer to the
 * target file, which getVmArgument prepends to the boot class path.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes.Name;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.talnolio.jrebelbase.util.BootstrapClasses;

/**
 * Writes rebelboot.jar.
 */
class RebelBootJar implements ClassSink {

  private final File file;
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private final JarOutputStream jarOutput;
  /**
   * Names already written, so finish skips rebel jar classes with the same name; JarOutputStream
   * rejects duplicate entry names.
   */
  private final Set<String> writtenNames = new HashSet<>();

  public RebelBootJar(File file) throws IOException {
    this.file = file;
    jarOutput = new JarOutputStream(buffer, createManifest());
  }

  @Override
  public String getVmArgument() {
    return "-Xbootclasspath/p:" + file;
  }

  @Override
  public synchronized void writeClass(Class<?> clazz, String name, byte[] classBytes) throws IOException {
    // A null class also skips prefixing, so the entry keeps the name as given.
    if (clazz != null && clazz.getClassLoader() != null) {
      // Classes from a non-null loader get a loader-specific prefix from BootstrapClasses. Bootstrap
      // classes keep their plain names.
      name = BootstrapClasses.getPrefixedName(clazz.getClassLoader(), name);
    }
    jarOutput.putNextEntry(new JarEntry(name));
    jarOutput.write(classBytes);
    jarOutput.flush();
    writtenNames.add(name);
  }

  @Override
  public void finish() throws IOException {
    try (JarFile javareibelJarFile = new JarFile(ClassPathUtils.getRebelJarPath())) {
      Enumeration<JarEntry> javareibelJarEntries = javareibelJarFile.entries();
      while (javareibelJarEntries.hasMoreElements()) {
        JarEntry jarEntry = javareibelJarEntries.nextElement();
        String name = jarEntry.getName();
        if (writtenNames.contains(name)) continue;
        if ((name.startsWith("com/talnolio/jrebelbase/") ||
                name.startsWith("sun/reflect/")) && name.endsWith(".class")) {
          // adds required classes from rebel.jar if not yet present
          JarEntry entry = new JarEntry(name);
          jarOutput.putNextEntry(entry);
          jarOutput.write(StreamUtil.readFully(javareibelJarFile.getInputStream(jarEntry)));
          jarOutput.closeEntry();
        }
      }
    }
    // Closing writes the jar's central directory into the buffer. The target file is opened only
    // after this, so a failure earlier leaves any existing file as it was.
    jarOutput.close();
    // A directory at the target path is cleared through FileUtil before the file is written.
    if (file.isDirectory()) {
      FileUtil.deleteDirectory(file, false);
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      buffer.writeTo(out);
    }
  }

  private Manifest createManifest() {
    Manifest manifest = new Manifest();

    // Attributes come from java.lang's Package, which may be null. Each missing value is skipped
    // because manifest attributes must hold strings.
    Package javaPackage = Object.class.getPackage();
    putAttribute(manifest, Name.MANIFEST_VERSION, "1.0");
    if (javaPackage != null) {
      putAttribute(manifest, Name.SPECIFICATION_TITLE, javaPackage.getSpecificationTitle());
      putAttribute(manifest, Name.SPECIFICATION_VERSION, javaPackage.getSpecificationVersion());
      putAttribute(manifest, Name.SPECIFICATION_VENDOR, javaPackage.getSpecificationVendor());
      putAttribute(manifest, Name.IMPLEMENTATION_TITLE, javaPackage.getImplementationTitle());
      putAttribute(manifest, Name.IMPLEMENTATION_VERSION, javaPackage.getImplementationVersion());
      putAttribute(manifest, Name.IMPLEMENTATION_VENDOR, javaPackage.getImplementationVendor());
    }
    return manifest;
  }

  private static void putAttribute(Manifest manifest, Name name, String value) {
    if (value != null) {
      manifest.getMainAttributes().put(name, value);
    }
  }

}
