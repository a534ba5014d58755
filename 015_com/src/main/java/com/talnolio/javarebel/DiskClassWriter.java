/*
 * Writes redefined class bytes into a directory tree laid out by module name, and prepares that
 * tree first. Construction copies selected class files from the agent jar into the java.base
 * subtree, then registers the directory as a module patch path through Jdk9Support. After that,
 * writeClass adds each redefined class under its module's name.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.Jdk9Support;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

class DiskClassWriter implements ClassSink {
  private final File outputDir;

  public DiskClassWriter(File outputDir) {
    this.outputDir = outputDir;
    extractBootstrapClasses();
    // Register the output directory as a module patch path
    Jdk9Support.addModulePatchPath(outputDir.toPath());
  }

  private void extractBootstrapClasses() {
    try {
      // Extracted classes are placed in the java.base subdirectory of the output tree.
      Path moduleOutputDir = outputDir.toPath().resolve("java.base");
      Files.createDirectories(moduleOutputDir);
      // Failures to open or read the jar are only printed, so construction still registers the
      // patch path with whatever was extracted.
      final JarFile jar = new JarFile(ClassPathUtil.getRebelJarPath());

      try {
        Enumeration<JarEntry> jarEntries = jar.entries();
        while (jarEntries.hasMoreElements()) {
          copyEntry(moduleOutputDir, jar, jarEntries.nextElement());
        }
      } finally {
        jar.close();
      }

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private void copyEntry(Path moduleOutputDir, JarFile jar, JarEntry entry) throws IOException {
    if (entry.isDirectory()) return;

    // Only entries under these two package prefixes are copied; directory entries were already
    // skipped above.
    if (!entry.getName().startsWith("com/talnolio/jrebelbase/") &&
            !entry.getName().startsWith("sun/reflect/")) {
      // Skip it
      return;
    }

    Path out = moduleOutputDir.resolve(entry.getName());
    // An IOException here is not caught locally, so it ends the whole extraction loop, while a
    // failed copy below only skips that one entry.
    Files.createDirectories(out.getParent());
    try {
      InputStream in = jar.getInputStream(entry);
      try {
        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void writeClass(Class<?> classBeingRedefined, String classsName, byte[] code) throws IOException {
    String base = Jdk9Support.getModuleName(classBeingRedefined);
    // The file path is outputDir/<module name>/<classsName>, with classsName used as given; parent
    // directories are created before writing.
    File fName = new File(outputDir, base + "/" + classsName);
    fName.getParentFile().mkdirs();
    FileOutputStream fos = new FileOutputStream(fName);
    fos.write(code);
    fos.close();
  }
}
