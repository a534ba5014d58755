/*
 * Builds a boot class path jar in memory and writes it to the output file only in finish.
 * writeEntry adds classes as they arrive and records each entry name. finish then copies selected
 * classes from the rebel jar, skipping names already written, closes the jar and replaces the
 * output file with the buffered bytes. The file is named by a -Xbootclasspath/p: argument.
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

import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.jrebelbase.util.BootstrapClasses;

class MultiFileBootstrapWriter implements BootstrapWriter {

  private final File outputFile;
  /**
   * The whole jar is held here until finish, so nothing reaches the disk before then, and a writer
   * that never finishes leaves the output file as it was.
   */
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private final JarOutputStream jarStream;
  /**
   * Names are stored after any loader prefix is applied, so finish skips only copies whose names
   * exactly match what writeEntry stored.
   */
  private final Set<String> writtenEntries = new HashSet<String>();

  public MultiFileBootstrapWriter(File outputFile) throws IOException {
    this.outputFile = outputFile;
    this.jarStream = new JarOutputStream(buffer, createManifest());
  }

  @Override
  public String getBootArgument() {
    return "-Xbootclasspath/p:" + outputFile;
  }

  @Override
  public synchronized void writeEntry(Class<?> loadedClass, String relativeName, byte[] bytes) throws IOException {
    // Classes with a null (bootstrap) loader keep their plain name; all others get the name
    // BootstrapClasses prefixes for their loader. The method is synchronized so entries from
    // concurrent callers do not interleave.
    if (loadedClass != null && loadedClass.getClassLoader() != null) {
      relativeName = BootstrapClasses.getPrefixedName(loadedClass.getClassLoader(), relativeName);
    }
    JarEntry entry = new JarEntry(relativeName);
    // putNextEntry closes any entry still open, so no closeEntry is needed here; a repeated entry
    // name makes the zip stream throw.
    jarStream.putNextEntry(entry);
    jarStream.write(bytes);
    jarStream.flush();
    writtenEntries.add(relativeName);
  }

  @Override
  public void finish() throws IOException {
    try (JarFile jrebel = new JarFile(ClassPathUtil.getRebelJarPath())) {
      Enumeration<JarEntry> entries = jrebel.entries();
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        String name = entry.getName();
        if (writtenEntries.contains(name)) {
          continue; // already written
        }
        // Only .class files under com/talnolio/jrebelbase/, sun/reflect/ or
        // java/lang/reflect/ are copied, each passed through transformBytes.
        if (!name.startsWith("com/talnolio/jrebelbase/") && !name.startsWith("sun/reflect/") &&
                !name.startsWith("java/lang/reflect/") || !name.endsWith(".class")) {
          continue;
        }
        JarEntry newEntry = new JarEntry(name);
        jarStream.putNextEntry(newEntry);
        byte[] bytes = IoUtil.getBytes(jrebel.getInputStream(entry));
        // Copied classes pass through transformBytes with no module, while bytes given to
        // writeEntry are stored unchanged.
        bytes = transformBytes(null, name, bytes);
        jarStream.write(bytes);
        jarStream.closeEntry();
      }
    }
    // Closing the jar stream writes the jar's closing directory into the buffer, so it must come
    // before writeTo, or the file would be an incomplete jar.
    jarStream.close();
    // A directory at the output path is removed first, because FileOutputStream cannot open a
    // directory.
    if (outputFile.isDirectory()) {
      FileUtil.forceDelete(outputFile);
    }
    try (FileOutputStream out = new FileOutputStream(outputFile)) {
      buffer.writeTo(out);
    }
  }

  private Manifest createManifest() {
    // The manifest copies the specification and implementation attributes of java.lang's package
    // and skips any that are null; the manifest version is always set.
    Manifest m = new Manifest();
    Package p = Object.class.getPackage();
    putAttribute(m, Name.MANIFEST_VERSION, "1.0");
    if (p != null) {
      putAttribute(m, Name.SPECIFICATION_TITLE, p.getSpecificationTitle());
      putAttribute(m, Name.SPECIFICATION_VERSION, p.getSpecificationVersion());
      putAttribute(m, Name.SPECIFICATION_VENDOR, p.getSpecificationVendor());
      putAttribute(m, Name.IMPLEMENTATION_TITLE, p.getImplementationTitle());
      putAttribute(m, Name.IMPLEMENTATION_VERSION, p.getImplementationVersion());
      putAttribute(m, Name.IMPLEMENTATION_VENDOR, p.getImplementationVendor());
    }
    return m;
  }

  private static void putAttribute(Manifest m, Name name, String value) {
    if (value != null) {
      m.getMainAttributes().put(name, value);
    }
  }

}
