/*
 * Locates a bootstrap jar of transformed boot and extension classes, decides once at construction
 * whether it must be rebuilt, and rebuilds it on regenerateIfNeeded. The path comes from system
 * properties, then from a -Xbootclasspath/p: JVM argument naming the jar, and otherwise from the
 * temp directory, with warnings. A properties entry inside the jar stores a VM key and two package
 * versions, and any mismatch marks the jar stale. Rebuilding writes that entry and then each
 * reloadable loaded class, transformed in parallel by ClassTransformTask through one shared
 * BootClassTransformer2 and JarClassWriter.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BootstrapManager {
  public static final String BOOTSTRAP_JAR_NAME = "rebelboot.jar";

  private final Instrumentation instrumentation;
  private final boolean needsRegeneration;
  /**
   * Full JVM option that would prepend the jar to the boot class path; the fallback warning prints
   * it.
   */
  private String bootclasspathArg;
  private File bootstrapFile;

  /**
   * Sets the option text and the file before creating missing parent directories, so an exception
   * thrown here is dropped with both fields already set.
   */
  private void setBootstrapPath(String path) {
    try {
      File f = new File(path);
      bootclasspathArg = "-Xbootclasspath/p:" + path;
      bootstrapFile = f;
      if (!f.exists()) {
        f.getParentFile().mkdirs();
      }
    } catch (Exception e) {}
  }

  public BootstrapManager(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;

    String bootstrapPath = System.getProperty("rebel.griffin.bootstrap_path");
    String bootstrapPathRel = System.getProperty("rebel.griffin.bootstrap_path_rel");
    // A path relative to the user's home takes precedence over the absolute path property.
    if (bootstrapPathRel != null) {
      bootstrapPath = new File(System.getProperty("user.home"), bootstrapPathRel).getAbsolutePath();
    }

    if (bootstrapPath == null) {
      for (String arg : getJvmInputArguments()) {
        // 18 is the length of the -Xbootclasspath/p: prefix, so
        // -Xbootclasspath/p:/opt/x/RebelBoot.jar yields /opt/x/RebelBoot.jar; the jar-name check
        // ignores case.
        if (arg.startsWith("-Xbootclasspath/p:") && arg.toLowerCase().contains(BOOTSTRAP_JAR_NAME)) {
          setBootstrapPath(arg.substring(18).trim());
          break;
        }
      }

      if (bootstrapFile == null) {
        // Backslashes become slashes so the formatted path uses one separator, for example C:\Temp
        // gives C:/Temp/rebelboot.jar.
        String tmpDir = System.getProperty("java.io.tmpdir").replace('\\', '/');
        setBootstrapPath(String.format("%s/" + BOOTSTRAP_JAR_NAME, tmpDir));

        RebelLog.warningFormatted("JRebel bootclasspath not specified!", new Object[0]);
        RebelLog.warningFormatted("Make sure to add %s to jvm arguments", bootclasspathArg);
        RebelLog.warningFormatted("Otherwise this warning will appear again, and you won't be able to start your application", new Object[0]);
      }
    } else {
      setBootstrapPath(bootstrapPath);
    }

    // Computed once here; regenerateIfNeeded relies on this value and does not check the file
    // again.
    needsRegeneration = isBootstrapStale();
    if (!needsRegeneration) {
      RebelLog.info("Bootstrap is up to date, skipping regeneration");
    }
  }

  /**
   * Treats a missing file, a missing properties entry, an unreadable jar, or any differing key or
   * version as stale.
   */
  private boolean isBootstrapStale() {
    if (bootstrapFile == null) {
      return true;
    }
    if (!bootstrapFile.exists()) {
      return true;
    }

    JarFile jar = null;
    InputStream is = null;
    try {
      jar = new JarFile(bootstrapFile);
      JarEntry entry = jar.getJarEntry("jrebel-bootstrap.properties");
      if (entry == null) {
        return true; // no entry, need to re-generate
      }
      is = jar.getInputStream(entry);
      Properties props = new Properties();
      props.load(is);

      // Both keys go through versionKey, so stored and current properties are reduced the same way
      // before comparing.
      String currentKey = versionKey(props);
      String requiredKey = versionKey(VmProperties.collectVmProperties());
      if (!requiredKey.equals(currentKey)) {
        return true;
      }

      // Compared against this package's specification and implementation versions, the same values
      // writeBootstrap stores.
      if (!BootstrapManager.class.getPackage().getSpecificationVersion().equals(props.get("jrebel.version"))) {
        return true;
      }

      if (!BootstrapManager.class.getPackage().getImplementationVersion().equals(props.get("jrebel.implementation.version"))) {
        return true;
      }
    } catch (IOException e) {
      return true;
    } finally {
      try {
        if (jar != null) {
          jar.close();
        }
      } catch (IOException e) {}
      StreamUtil.closeQuietly(is);
    }
    return false;
  }

  public void regenerateIfNeeded() {
    if (!needsRegeneration) {
      return;
    }
    writeBootstrap();
  }

  /**
   * Overwrites the jar from scratch, writing the properties entry first and then the transformed
   * classes.
   */
  private void writeBootstrap() {
    JarOutputStream jar = null;
    boolean failed = false;
    try {
      jar = new JarOutputStream(new FileOutputStream(bootstrapFile));
      JarClassWriter writer = new JarClassWriter(jar);
      Properties props = VmProperties.collectVmProperties(); 
      props.put("jrebel.version", BootstrapManager.class.getPackage().getSpecificationVersion());
      props.put("jrebel.implementation.version", BootstrapManager.class.getPackage().getImplementationVersion());
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      props.store(os, "Version of this bootstrap");
      writer.write("jrebel-bootstrap.properties", os.toByteArray());
      transformBootClasses(writer);
    } catch (Exception e) {
      RebelLog.severeFormatted("Failed during writing bootstrap to %s\n", bootstrapFile.toString());
      e.printStackTrace();
      failed = true;
    } finally {
      StreamUtil.closeQuietly(jar);
      // Any failure logs the path and ends the JVM with status 1, but only after the jar stream
      // has been closed.
      if (failed) {
        System.exit(1);
      }
    }
  }

  private void transformBootClasses(ClassOutput output) {
    // Pool threads transform independent classes, and JarClassWriter.write is synchronized so
    // their entries do not interleave.
    ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    ExecutorCompletionService<Object> service = new ExecutorCompletionService<Object>(executor);
    BootClassTransformer2 transformer = new BootClassTransformer2(output);
    @SuppressWarnings("unchecked")
    Set<Class> done = new HashSetBase<Class>();
    // Repeats because transforming can load more classes: each round snapshots the loaded classes
    // not yet seen, and the loop ends on the first round with nothing new.
    for (;;) {
      int submitted = 0;
      @SuppressWarnings("unchecked")
      Set<Class> allLoaded = new HashSetBase<Class>();
      allLoaded.addAll(java.util.Arrays.asList(instrumentation.getAllLoadedClasses()));
      allLoaded.removeAll(done);
      if (allLoaded.isEmpty()) {
        break;
      }
      RebelLog.info("transforming classes: " + allLoaded.size());
      for (Class clazz : allLoaded) {
        // Skipped classes are marked done as well, so later rounds do not reconsider them.
        done.add(clazz);
        if (clazz.isArray() || clazz.isInterface()) {
          continue;
        }
        String className = clazz.getName().replace('.', '/');
        if (!SystemClasses.isReloadable(clazz.getClassLoader(), className)) {
          continue;
        }
        submitted++;
        service.submit(new ClassTransformTask(this, transformer, clazz, className), null);
      }
      // Waits for exactly as many completions as tasks submitted in this round before taking the
      // next snapshot.
      for (int i = 0; i < submitted; i++) {
        try {
          service.take();
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
    executor.shutdown();
  }

  /**
   * Reads the class file through the system loader and passes it to the transformer, ignoring the
   * return value because the output write is the result; a failure is logged so other classes
   * continue.
   */
  static void transformClass(BootClassTransformer2 transformer, Class<?> clazz, String className) {
    try {
      byte[] classBytes = readClassBytes(clazz);
      if (classBytes != null) {
        transformer.transform(clazz.getClassLoader(), className, classBytes);
      }
    } catch (Throwable e) {
      RebelLog.severeFormatted("Failed during boot class transformation %s in %s\n", e.toString(), className);
      e.printStackTrace();
    }
  }

  private static byte[] readClassBytes(Class<?> clazz) throws IOException {
    return readResourceBytes(clazz.getName().replace('.', '/') + ".class");
  }

  /**
   * Returns null when the system loader cannot find the resource, which transformClass treats as a
   * skip.
   */
  private static byte[] readResourceBytes(String resource) throws IOException {
    InputStream is = ClassLoader.getSystemResourceAsStream(resource);
    if (is == null) {
      return null;
    }
    try {
      byte[] bytes = StreamUtil.readFully(is);
      return bytes;
    } finally {
      StreamUtil.closeQuietly(is);
    }
  }

  /**
   * Rebuilds options whose values contain spaces: "-Xbootclasspath/p:C:/Program" followed by
   * "Files/rebelboot.jar" becomes "-Xbootclasspath/p:C:/Program Files/rebelboot.jar".
   */
  private static List<String> getJvmInputArguments() {
    final List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
    ArrayCollection<String> grouped = new ArrayCollection<String>();
    String nextArg = "";
    for (String jvmArg : jvmArgs) {
      // arguments not starting with '-' are joined to the preceding one
      if (jvmArg.startsWith("-")) {
        if (!nextArg.isEmpty()) {
          grouped.add(nextArg);
        }
        nextArg = jvmArg;
      } else {
        nextArg += " " + jvmArg;
      }
    }
    // Adds the last pending argument, which the loop only adds when a later dash argument arrives.
    if (!nextArg.isEmpty()) {
      grouped.add(nextArg);
    }
    return grouped;
  }

  private static final Pattern IBM_BUILD_ID_PATTERN = Pattern.compile("\\d{8}_\\d+");

  public String versionKey(Properties props) {
    return buildVersionKey(
      (String)props.get(VmProperties.VM_NAME_PROPERTY),
      (String)props.get(VmProperties.VM_VERSION_PROPERTY),
      (String)props.get(VmProperties.VM_INFO_PROPERTY),
      (String)props.get(VmProperties.VM_VENDOR_PROPERTY),
      (String)props.get(VmProperties.OS_ARCH_PROPERTY)
    );
  }

  /**
   * Builds name_version_buildId_bits, for example VM, 1.0, info and arch amd64 give
   * VM_1.0_info_64; arch x86 gives 32, and a null arch counts as 64.
   */
  public static String buildVersionKey(String vmName, String vmVersion, String jdkBuildId, String vendor, String arch) {
    // For IBM vendors only the first digits_digits token of the info string is kept, so "abc
    // 12345678_42 xyz" keys as 12345678_42; with no match the whole string stays.
    if (vendor != null && vendor.contains("IBM")) {
      Matcher m = IBM_BUILD_ID_PATTERN.matcher(jdkBuildId);
      if (m.find()) {
        jdkBuildId = m.group();
      }
    }
    String bits = arch == null || arch.contains("64") ? "64" : "32";
    return vmName + "_" + vmVersion + "_" + jdkBuildId + "_" + bits;
  }

}
