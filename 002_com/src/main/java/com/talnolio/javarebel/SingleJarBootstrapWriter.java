/*
 * Writes boot classes in one of two layouts chosen at construction. With singleJar set, every
 * entry goes into one jar at the output path, and finish appends a class list ordered by the class
 * graph. Otherwise the output path is a directory holding one jar per module name, a
 * boot-class-path.jar for classes with no module name, and a patches.txt of launcher options.
 * finish copies patch entries from the rebel jar, but each module keeps only the first entry of a
 * name, so bytes given earlier to writeEntry win over those copies.
 */
package com.talnolio.javarebel;

import java.lang.Module;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.zeroturnaround.javarebel.integration.util.IoUtil;

import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.util.BootstrapClasses;

class SingleJarBootstrapWriter implements BootstrapWriter {

  private static final String BASE_MODULE = "java.base";
  private static final String PATCHES_FILE = "patches.txt";
  private static final String BOOT_CLASS_PATH_JAR = "boot-class-path.jar";

  private final Path outputDir;
  private final boolean singleJar;
  private JarOutputStream singleJarStream;
  /**
   * Keyed by module name, with the null key mapping to boot-class-path.jar; used only in directory
   * mode.
   */
  private final Map<String, JarOutputStream> moduleStreams = new HashMap<String, JarOutputStream>();
  /**
   * Holds the entry names already written for each module name; putEntry drops a repeated name for
   * the same module without a word.
   */
  private final Map<String, Set<String>> moduleEntries = new HashMap<String, Set<String>>();
  /**
   * Filled only in single-jar mode, with an edge from each superclass and interface to the class
   * that extends or implements it.
   */
  private final DependencyGraph<String> classGraph = new DependencyGraph<String>();
  private final Set<String> interfaceNames = new HashSet<String>();
  /**
   * Internal names, without ".class", of classes copied from module patches and from
   * java/lang/reflect; writeClassList keeps these plus com/talnolio/jrebelbase classes.
   */
  private final Set<String> includedClasses = new HashSet<String>();

  SingleJarBootstrapWriter(File outputPath, boolean singleJar) throws IOException {
    this.outputDir = outputPath.toPath();
    this.singleJar = singleJar;
    // Any earlier output, whether file or directory, is removed so entries from a previous run
    // cannot survive.
    if (Files.isDirectory(outputDir)) {
      FileHelper.deleteDirectory(outputPath, false);
    } else if (Files.exists(outputDir)) {
      Files.delete(outputDir);
    }
    if (this.singleJar) {
      singleJarStream = new JarOutputStream(new FileOutputStream(outputPath));
    } else {
      Files.createDirectories(outputDir);
    }
  }

  @Override
  public String getBootArgument() {
    // The leading @ makes this a launcher argument-file reference, e.g. "@/tmp/boot/patches.txt";
    // only directory mode writes that file.
    return "@" + outputDir.resolve(PATCHES_FILE);
  }

  private void copyPatchEntries() throws IOException {
    try (JarFile jrebel = new JarFile(ClassPathUtil.getRebelJarPath())) {

      Module base = String.class.getModule();
      Iterator<JarEntry> files = jrebel.stream().filter(it -> !it.isDirectory()).iterator();
      while (files.hasNext()) {
        JarEntry entry = files.next();
        String name = entry.getName();
        if (name.startsWith("META-INF/module_patches/")) {
          // Example: "META-INF/module_patches/java.base/java/lang/Foo.class" splits into module
          // "java.base" and entry "java/lang/Foo.class", and "java/lang/Foo" is recorded as
          // included. A module not found in java.base's layer is passed as null, while its name
          // still picks the target jar.
          String[] moduleFile = name.substring("META-INF/module_patches/".length()).split("/", 2);
          Optional<Module> module = base.getLayer().findModule(moduleFile[0]);
          copyJarEntry(module.isPresent() ? module.get() : null, moduleFile[0], moduleFile[1], jrebel, entry);
          if (moduleFile[1].endsWith(".class")) {
            includedClasses.add(moduleFile[1].substring(0, moduleFile[1].length() - 6));
          }
        } else if (isRebelbaseClass(name) || name.startsWith("java/lang/reflect/")) {
          copyJarEntry(base, BASE_MODULE, name, jrebel, entry);
          if (name.startsWith("java/lang/reflect/")) {
            includedClasses.add(name.substring(0, name.length() - 6));
          }
        }
      }
    }
  }

  private void writePatchesFile() throws IOException {
    StringBuilder patches = new StringBuilder();
    // Each line is one launcher option, and the system property tells the launched VM where the
    // patch directory is. A module line reads like "--patch-module java.base=<dir>/java.base.jar".
    // The null key is skipped because those classes go on the boot class path through the
    // -Xbootclasspath/a line, followed by the rebel jar itself.
    patches.append("-D").append("rebel.module_patch_dir").append('=').append(outputDir).append('\n');
    for (String module : moduleStreams.keySet()) {
      if (module != null) {
        patches.append("--patch-module ").append(module).append('=').append(outputDir).append('/').append(module).append(".jar").append('\n');
      }
    }
    patches.append("-Xbootclasspath/a:").append(outputDir).append('/').append(BOOT_CLASS_PATH_JAR).append(File.pathSeparator)
            .append(ClassPathUtil.getRebelJarPath().getAbsolutePath()).append('\n');
    writeFile(PATCHES_FILE, patches.toString().getBytes(StandardCharsets.UTF_8));
  }

  private boolean isRebelbaseClass(String name) {
    return name.startsWith("com/talnolio/jrebelbase/");
  }

  private void copyJarEntry(Module module, String moduleName, String entryName, JarFile jarFile, JarEntry e)
          throws IOException {
    try (InputStream in = jarFile.getInputStream(e)) {
      copyStreamEntry(module, moduleName, entryName, in);
    }
  }

  private void copyStreamEntry(Module module, String moduleName, String entryName, InputStream in)
          throws IOException {
    putEntry(module, moduleName, entryName, IoUtil.getBytes(in), true);
  }

  private void putBytesEntry(Module module, String moduleName, String entryName, byte[] bytes) throws IOException {
    putEntry(module, moduleName, entryName, bytes, false);
  }

  /**
   * The duplicate set is updated before any write, so the first bytes for a name in a module are
   * kept and later ones are ignored. When the flag is true (copies from the rebel jar), the bytes
   * also pass through transformBytes; bytes from writeEntry are stored as given.
   */
  private void putEntry(Module module, String moduleName, String entryName, byte[] bytes, boolean skipDupes) throws IOException {
    Set<String> dupes = moduleEntries.computeIfAbsent(moduleName, s -> new HashSet<String>());
    if (!dupes.add(entryName)) {
      return;
    }
    if (skipDupes) {
      bytes = transformBytes(module, entryName, bytes);
    }
    if (!singleJar) {
      // A module's jar is opened on its first entry. openModuleStream wraps the checked
      // IOException in UncheckedIOException because the computeIfAbsent function cannot throw it.
      JarOutputStream moduleStream = moduleStreams.computeIfAbsent(moduleName, this::openModuleStream);
      moduleStream.putNextEntry(new JarEntry(entryName));
      moduleStream.write(bytes);
    } else {
      singleJarStream.putNextEntry(new JarEntry(entryName));
      singleJarStream.write(bytes);
      // Only single-jar mode feeds the class graph, which covers both writeEntry classes and
      // copied ones.
      if (entryName.endsWith(".class")) {
        recordClassNames(bytes);
      }
    }
  }

  private void writeFile(String fileName, byte[] data) throws IOException {
    // In directory mode the name becomes a path under outputDir, with its parent directories
    // created; in single-jar mode it becomes a jar entry. Nothing is deduplicated or transformed
    // here.
    if (!singleJar) {
      Path filePath = outputDir.resolve(fileName);
      Files.createDirectories(filePath.getParent());
      try (FileOutputStream fileOutput = new FileOutputStream(filePath.toFile())) {
        fileOutput.write(data);
      }
    } else {
      singleJarStream.putNextEntry(new JarEntry(fileName));
      singleJarStream.write(data);
    }
  }

  private JarOutputStream openModuleStream(String module) {
    String jar = (module == null) ? BOOT_CLASS_PATH_JAR : (module + ".jar");
    try {
      return new JarOutputStream(new FileOutputStream(outputDir.resolve(jar).toFile()));
    } catch (IOException ioe) {
      throw new UncheckedIOException(ioe);
    }
  }

  @Override
  public synchronized void writeEntry(Class<?> loadedClass, String relativeName, byte[] bytes) throws IOException {
    // Without a loaded class, the bytes are written as a plain file or entry, which skips module
    // routing, prefixing and the duplicate check.
    if (loadedClass == null) {
      writeFile(relativeName, bytes);
      return;
    }

    String moduleName;
    // These names go to java.base whatever module the loaded class reports; other classes use
    // their module's name, which is null for an unnamed module.
    if (isRebelbaseClass(relativeName) || relativeName.startsWith("java/lang/reflect/")) {
      moduleName = BASE_MODULE;
    } else {
      moduleName = loadedClass.getModule().getName();
    }

    // classes of unnamed modules, and in the single jar all but java.security.jgss, get the loader prefix
    if ((singleJar && !"java.security.jgss".equals(moduleName)) || moduleName == null) {
      ClassLoader loader = loadedClass.getClassLoader();
      if (loader != null) {
        relativeName = BootstrapClasses.getPrefixedName(loader, relativeName);
      }
    }

    putBytesEntry(loadedClass.getModule(), moduleName, relativeName, bytes);
  }

  private void recordClassNames(byte[] classBytes) {
    ClassChange cfr = new ClassFileReader(classBytes);
    String className = cfr.getClassName();
    classGraph.addNode(className);
    String superName = cfr.getSuperName();
    if (superName != null) {
      // Edges run from each supertype to the class, so a supertype outside the written set, such
      // as java/lang/Object, still enters the graph as a node.
      classGraph.addEdge(superName, className);
    }
    for (String iface : cfr.getInterfaces()) {
      classGraph.addEdge(iface, className);
    }
    // 512 is the interface access flag
    if (AccessFlags.hasFlag(cfr.getAccess(), 512)) {
      interfaceNames.add(className);
    }
  }

  private void writeClassList() throws IOException {
    List<String> list = new ArrayList<String>(classGraph.topologicalSort());
    // VersionedBase's internal name is always treated as an interface, so it lands in the first
    // section whenever it is in the graph.
    interfaceNames.add(VersionedBase.class.getName().replace('.', '/'));
    // The output lists interfaces, then a "-" line, then the remaining classes, each section in
    // the graph's sort order and filtered by isIncluded. For example, java/lang/Object, present
    // only as a supertype, is dropped.
    List<String> interfaces = new ArrayList<String>(list);
    interfaces.retainAll(interfaceNames);
    list.removeAll(interfaceNames);
    StringBuilder f = new StringBuilder();
    for (String className : interfaces) {
      if (isIncluded(className)) {
        f.append(className).append('\n');
      }
    }
    f.append("-").append('\n');
    for (String className : list) {
      if (isIncluded(className)) {
        f.append(className).append('\n');
      }
    }
    writeFile("jrebelbase-classes.txt", f.toString().getBytes(StandardCharsets.UTF_8));
  }

  private boolean isIncluded(String className) {
    return isRebelbaseClass(className) || includedClasses.contains(className);
  }

  @Override
  public void finish() throws IOException {
    // Copying comes after every writeEntry, so written bytes take precedence. It also comes before
    // writeClassList, which needs the graph and includedClasses that copying fills. The class list
    // is an entry of the single jar, so it must be written before that stream is closed.
    copyPatchEntries();
    if (singleJar) {
      writeClassList();
    } else {
      writePatchesFile();
    }
    moduleStreams.forEach((m, s) -> IoUtil.closeStream(s));
    moduleStreams.clear();
    if (singleJarStream != null) {
      singleJarStream.close();
    }
  }

}
