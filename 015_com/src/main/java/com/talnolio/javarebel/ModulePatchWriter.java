/*
 * Builds the class patches needed to start a JDK 9+ VM with rewritten classes. The output is
 * either one jar per module plus a boot-class-path jar in an output directory, or a single jar.
 * Classes arrive through writeClass and are grouped and deduplicated per module, with a null
 * module standing for the boot class path. finish must be called last: it copies patch entries
 * from the rebel jar, writes either the patches.txt argument file or the jrebelbase-classes.txt
 * load order, and closes the open streams.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.util.BootstrapClasses;

/**
 * Patches the JDK modules, or writes everything into a single jar.
 */
class ModulePatchWriter implements ClassSink {

  private final Path outputDir;
  private final boolean singleJar;

  private final Map<String, JarOutputStream> moduleJars = new HashMap<>();
  private final Map<String, Set<String>> moduleClasses = new HashMap<>();

  private JarOutputStream jarStream;
  private final DependencyGraph<String> classGraph = new DependencyGraph<>();
  private final Set<String> rebelClassNames = new HashSet<>();
  private final Set<String> patchedClassNames = new HashSet<>();

  private static final String javaBase = "java.base";
  private static final String patchesFileName = "patches.txt";
  private static final String bootClassPathJarName = "boot-class-path.jar";

  /**
   * Earlier output at the path is removed first, a directory cleared through FileUtil and a plain
   * file deleted, so writing starts from an empty location.
   */
  ModulePatchWriter(File file, boolean singleJar) throws IOException {
    this.outputDir = file.toPath();
    this.singleJar = singleJar;

    if (Files.isDirectory(outputDir)) {
      FileUtil.deleteDirectory(file, false);
    } else if (Files.exists(outputDir)) {
      Files.delete(outputDir);
    }

    if (this.singleJar) {
      jarStream = new JarOutputStream(new FileOutputStream(file));
    } else {
      Files.createDirectories(outputDir);
    }
  }

  @Override
  public String getVmArgument() {
    // The @ prefix makes the JVM read further options from the argument file that
    // writeModuleOptions writes in directory mode.
    return "@" + outputDir.resolve(patchesFileName);
  }

  private void collectPatches() throws IOException {
    try (JarFile jarFile = new JarFile(ClassPathUtils.getRebelJarPath())) {
      // Entries under META-INF/versions/9/ are keyed by their name with that 20-character prefix
      // stripped, so they can be compared with plain entry names below.
      Map<String, JarEntry> versionEntries = jarFile.stream()
          .filter(jarEntry -> !jarEntry.isDirectory())
          .filter(jarEntry -> jarEntry.getName().startsWith("META-INF/versions/9/"))
          .collect(Collectors.toMap(jarEntry -> jarEntry.getName().substring(20), jarEntry -> jarEntry));
      // module patch entries, and jrebelbase classes without a versions/9 variant go to java.base
      for (JarEntry entry : jarFile.stream().filter(jarEntry -> !jarEntry.isDirectory()).collect(Collectors.toList())) {
        String name = entry.getName();
        if (name.startsWith("META-INF/module_patches/")) {
          // Strips the 24-character META-INF/module_patches/ prefix and splits once. For example,
          // java.base/java/lang/Foo.class gives module java.base and entry java/lang/Foo.class.
          String[] parts = name.substring(24).split("/", 2);
          copyPatchEntry(parts[0], parts[1], jarFile, entry);
          if (parts[1].endsWith(".class")) {
            // Drops the six-character .class suffix, recording java/lang/Foo so that isIncluded
            // accepts it later.
            patchedClassNames.add(parts[1].substring(0, parts[1].length() - 6));
          }
        } else if (isRebelClass(name) && !versionEntries.containsKey(name)) {
          copyPatchEntry(javaBase, name, jarFile, entry);
        }
      }
      // versions/9 entries go to java.base if they are jrebelbase classes, otherwise to the boot class path
      for (Map.Entry<String, JarEntry> entry : versionEntries.entrySet()) {
        String name = entry.getKey();
        // A null module sends version 9 entries outside jrebelbase to boot-class-path.jar.
        copyPatchEntry(isRebelClass(name) ? javaBase : null, name, jarFile, entry.getValue());
      }
    }
  }

  private void writeModuleOptions() throws IOException {
    StringBuilder patches = new StringBuilder();
    // One option per line: a property naming the patch directory, a --patch-module for each named
    // module jar, and a boot class path append of boot-class-path.jar followed by the rebel jar.
    patches.append("-D").append("rebel.module_patch_dir").append('=').append(outputDir).append('\n');
    for (String module : moduleJars.keySet()) {
      if (module != null) {
        patches.append("--patch-module ").append(module).append('=').append(outputDir).append('/').append(module).append(".jar").append('\n');
      }
    }
    patches.append("-Xbootclasspath/a:").append(outputDir).append('/').append(bootClassPathJarName)
        .append(File.pathSeparator).append(ClassPathUtils.getRebelJarPath().getAbsolutePath()).append('\n');
    writeFile(patchesFileName, patches.toString().getBytes(StandardCharsets.UTF_8));
  }

  private boolean isRebelClass(String name) {
    return name.startsWith("com/talnolio/jrebelbase/");
  }

  private void copyPatchEntry(String module, String name, JarFile jarFile, JarEntry entry) throws IOException {
    try (InputStream stream = jarFile.getInputStream(entry)) {
      copyPatchStream(module, name, stream);
    }
  }

  private void copyPatchStream(String module, String name, InputStream stream) throws IOException {
    // Entries copied from the rebel jar pass through BytecodeTransformer, unlike bytes handed to
    // writeClass.
    addPatchEntry(module, name, StreamUtil.readFully(stream), true);
  }

  private byte[] transformClass(String name, byte[] classBytes) {
    if (!name.endsWith(".class")) {
      return classBytes;
    }
    return BytecodeTransformer.transform(null, org.apache.commons.lang3.StringUtils.removeEnd(name, ".class"), classBytes);
  }

  private void addPatch(String module, String name, byte[] classBytes) throws IOException {
    addPatchEntry(module, name, classBytes, false);
  }

  private void addPatchEntry(String module, String name, byte[] classBytes, boolean transform) throws IOException {
    // The first entry with a given name in a module wins. Later duplicates, such as the rebel
    // jar's copy of a class already written through writeClass, are dropped before any transform
    // or write.
    if (!moduleClasses.computeIfAbsent(module, k -> new HashSet<>()).add(name)) {
      return;
    }
    if (transform) {
      classBytes = transformClass(name, classBytes);
    }
    if (!singleJar) {
      // Module jars open lazily on their first entry; openModuleJar wraps IOException as unchecked
      // because computeIfAbsent takes a plain function.
      JarOutputStream jar = moduleJars.computeIfAbsent(module, this::openModuleJar);
      jar.putNextEntry(new JarEntry(name));
      jar.write(classBytes);
    } else {
      jarStream.putNextEntry(new JarEntry(name));
      jarStream.write(classBytes);
      if (name.endsWith(".class")) {
        indexClass(classBytes);
      }
    }
  }

  private void writeFile(String name, byte[] bytes) throws IOException {
    if (!singleJar) {
      Path file = outputDir.resolve(name);
      Files.createDirectories(file.getParent());
      try (FileOutputStream out = new FileOutputStream(file.toFile())) {
        out.write(bytes);
      }
    } else {
      jarStream.putNextEntry(new JarEntry(name));
      jarStream.write(bytes);
    }
  }

  private JarOutputStream openModuleJar(String module) {
    boolean bootClassPath = module == null;
    String jarName = bootClassPath ? bootClassPathJarName : module + ".jar";
    try {
      return new JarOutputStream(new FileOutputStream(outputDir.resolve(jarName).toFile()));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public synchronized void writeClass(Class<?> clazz, String name, byte[] classBytes) throws IOException {
    // A null class means a plain resource, written by writeFile without module routing or
    // deduplication.
    if (clazz == null) {
      writeFile(name, classBytes);
      return;
    }
    // jrebelbase classes always go to java.base; other classes follow their runtime module, whose
    // name is null for an unnamed module.
    String module = isRebelClass(name) ? javaBase : clazz.getModule().getName();
    // Parsed as (singleJar and not java.security.jgss) or module == null. Those classes get a
    // loader-specific prefix from BootstrapClasses unless their loader is the bootstrap loader.
    if (singleJar && !"java.security.jgss".equals(module) || module == null) {
      ClassLoader loader = clazz.getClassLoader();
      if (loader != null) {
        name = BootstrapClasses.getPrefixedName(loader, name);
      }
    }
    addPatch(module, name, classBytes);
  }

  private void indexClass(byte[] classBytes) {
    ClassReader classReader = new ClassReader(classBytes);
    String name = classReader.getClassName();
    // Adds an edge from the superclass and from each interface to the class;
    // writeJrebelbaseClasses orders names by this graph.
    classGraph.addNode(name);
    String superClass = classReader.getSuperName();
    if (superClass != null) {
      classGraph.addEdge(superClass, name);
    }
    for (String intf : classReader.getInterfaces()) {
      classGraph.addEdge(intf, name);
    }
    // 512 is ACC_INTERFACE
    if (AccessFlags.hasFlag(classReader.getAccess(), 512)) {
      rebelClassNames.add(name);
    }
  }

  private void writeJrebelbaseClasses() throws IOException {
    // Output has flagged names (interfaces and VersionedBase) first, then a '-' line, then the
    // remaining classes. Each section keeps the topological order and lists only names that
    // isIncluded accepts.
    List<String> classes = new ArrayList<>(classGraph.topologicalSort());
    // VersionedBase always goes into the first section. Its name uses '/' to match the graph's
    // internal names.
    rebelClassNames.add(VersionedBase.class.getName().replace('.', '/'));

    List<String> rebelClasses = new ArrayList<>(classes);
    rebelClasses.retainAll(rebelClassNames);
    classes.removeAll(rebelClassNames);

    StringBuilder output = new StringBuilder();
    for (String name : rebelClasses) {
      if (isIncluded(name)) {
        output.append(name).append('\n');
      }
    }
    output.append("-\n");
    for (String name : classes) {
      if (isIncluded(name)) {
        output.append(name).append('\n');
      }
    }
    writeFile("jrebelbase-classes.txt", output.toString().getBytes(StandardCharsets.UTF_8));
  }

  private boolean isIncluded(String name) {
    // Names qualify by the jrebelbase package prefix, or by having been recorded from
    // module_patches entries in collectPatches.
    return isRebelClass(name) || patchedClassNames.contains(name);
  }

  @Override
  public void finish() throws IOException {
    // collectPatches runs after all writeClass calls, so classes written earlier take precedence
    // over the rebel jar's copies.
    collectPatches();
    if (singleJar) {
      writeJrebelbaseClasses();
    } else {
      writeModuleOptions();
    }
    // Module jars are closed only here, so the entries that finish itself adds land in them first.
    moduleJars.forEach((k, v) -> StreamUtil.closeQuietly(v));
    moduleJars.clear();
    if (jarStream != null) {
      jarStream.close();
    }
  }
}
