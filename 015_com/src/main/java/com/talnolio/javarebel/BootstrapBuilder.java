/*
 * Builds the cache of transformed boot classes that a later JVM start loads as its bootstrap. The
 * constructor locates the target file, picks a ClassSink for the running Java version, prints
 * start instructions when the location is a fallback, and decides once whether a rebuild is needed
 * by comparing the cached properties entry with the running VM and this package's versions.
 * build() does nothing when the cache is current. Otherwise it clears old caches, preloads the
 * boot classes that SDK processors name, writes the version properties, and transforms loaded
 * classes in rounds until a round finds no new class. A failure while creating or writing the sink
 * ends the JVM with status 1.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmAccess;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.zeroturnaround.javarebel.integration.util.AgentUtil;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public final class BootstrapBuilder {

  private final Instrumentation instrumentation;
  private final ClassSink       writer;
  private final File            bootstrapFile;
  /**
   * Fixed in the constructor; build() returns at once when it is false.
   */
  private final boolean         needsRebuild;

  /**
   * bootstrapFile has to be assigned before createWriter and isStale read it. The sink is created
   * even when the cache turns out to be current.
   */
  public BootstrapBuilder(Instrumentation instrumentation) {
    this.instrumentation = instrumentation;
    BootstrapPath path = BootstrapPath.locate();
    this.bootstrapFile = path.getFile();

    writer = createWriter(this.bootstrapFile);

    // A fallback location means the agent was not started in its usual way, so the user is told on
    // the console how to start it and which VM argument points at the cache being built.
    if (path.isFallback()) {
      File agentPath = findAgentPath();
      if (agentPath != null) {
        log("To run with JRebel Agent, use: -agentpath:" + agentPath);
      }
      log("For more information, please read https://docs.example/agent-upgrade-cli/");
      log("");
      log("JRebel Agent is building a bootclass cache to " + this.bootstrapFile);
      log("Add " + writer.getVmArgument() + " to your JVM argument to start.");
      log("");
      log("Check the instructions above to start using JRebel. The JVM will now exit.");
    }


    needsRebuild = isStale();
    if (!needsRebuild) {
      Logger2.getLogger("BootBuild").info("Bootstrap is up to date, skipping regeneration");
    }
  }

  /**
   * Java 9 and later write through ModulePatchWriter and older VMs through RebelBootJar.
   * Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
   */
  private ClassSink createWriter(File bootstrapFile) {
    try {
      if (RebelFlags.getJavaVersion() >= 9) {
        boolean multiRelease = Boolean.getBoolean("rebel.griffin.bootstrap_single_jar");
        return new ModulePatchWriter(bootstrapFile, multiRelease);
      } else {
        return new RebelBootJar(bootstrapFile);
      }

    } catch (Exception e) {
      Logger2.getLogger("BootBuild").error("Failed during writing bootstrap to " + bootstrapFile, e);
      // The return is never reached at runtime and only satisfies the compiler.
      System.exit(1);
      return null;
    }
  }

  /**
   * Writes to both the log and standard output so the instructions reach a user who does not read
   * the log.
   */
  private void log(String s) {
    Logger2.getLogger("BootBuild").info(s);
    System.out.println(s);
  }

  /**
   * With the agent jar in directory D and library name N, tries D/lib/N first, then D/N. Returns
   * null if either piece is unknown or neither file exists.
   */
  private File findAgentPath() {
    File rebelJar = AgentUtil.getRebelJarPath();
    if (rebelJar == null) return null;
    String lib = AgentUtil.getNativeLibName();
    if (lib == null) return null;

    File libFile = new File(rebelJar.getParent(), "lib/" + lib);
    if (!libFile.exists()) libFile = new File(rebelJar.getParent(), lib);
    if (libFile.exists()) return libFile;
    return null;
  }

  /**
   * Any doubt means a rebuild: a missing file, a missing properties entry, an unreadable jar, or
   * any difference in VM key, specification version or implementation version. Null package
   * versions compare as "", the same value findRebelManifest writes in their place.
   */
  private boolean isStale() {
    if (bootstrapFile == null) return true;
    if (!bootstrapFile.exists()) return true;
    try {
      Properties p = new Properties();
      try (JarFile jf = new JarFile(bootstrapFile)) {
        JarEntry entry = jf.getJarEntry("jrebel-bootstrap.properties");
        if (entry == null) return true;
        p.load(jf.getInputStream(entry));
      }

      String vmKey = vmKeyOf(p);
      // The same key function runs on the cached and the live properties, so the keys match
      // exactly when the five VM properties agree.
      if (!vmKeyOf(JavaVersionInfo.getVersionProperties()).equals(vmKey)) return true;

      String specVersion = BootstrapBuilder.class.getPackage().getSpecificationVersion();
      String implVersion = BootstrapBuilder.class.getPackage().getImplementationVersion();
      if (!(specVersion != null ? specVersion : "").equals(p.get("jrebel.version"))) return true;
      if (!(implVersion != null ? implVersion : "").equals(p.get("jrebel.implementation.version"))) return true;

    } catch (IOException e) {
      return true;
    }

    return false;
  }

  public void build() {
    if (!needsRebuild) {
      return;
    }
    // Old caches are cleared before the new one is written.
    new BootstrapCacheReset(bootstrapFile).cleanOldBootstraps();


    new StartupGuard(true).activate();

    // Loading through the bootstrap loader without initializing puts these classes into
    // getAllLoadedClasses, so the first transformation round sees them.
    preloadClasses(SDKIntegrationImpl.getInstance().getProcessedBootClassNames());

    try {
      // The properties entry is written before any class, and finish() runs only after every round
      // has completed.
      writeVersionProperties(writer);
      transformLoadedClasses(writer);
      writer.finish();
    } catch (Exception e) {
      Logger2.getLogger("BootBuild").error("Failed during writing bootstrap to " + bootstrapFile, e);
      System.exit(1);
    }
  }

  /**
   * Names arrive slash-separated and are turned into dotted form. A missing class is skipped
   * silently, and any other failure is logged so that one class cannot stop the build.
   */
  private void preloadClasses(Collection<String> classNames) {
    for (String name : classNames) {
      try {
        Class.forName(name.replace('/', '.'), false, null);
      } catch (ClassNotFoundException ignored) {
      } catch (Throwable e) {
        Logger2.getLogger("BootBuild").warn("Failed to load boot class '{}'", name, e);
      }
    }
  }

  /**
   * Stores the live VM properties together with the two version keys that isStale later reads back
   * from this same entry.
   */
  private void writeVersionProperties(ClassSink writer) throws IOException {
    Manifest rebelManifest = findRebelManifest();
    Properties properties = JavaVersionInfo.getVersionProperties();
    properties.put("jrebel.version", rebelManifest.getMainAttributes().get(Attributes.Name.SPECIFICATION_VERSION));
    properties.put("jrebel.implementation.version", rebelManifest.getMainAttributes().get(Attributes.Name.IMPLEMENTATION_VERSION));

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    properties.store(baos, "Version of this bootstrap");
    writer.writeClass(null, "jrebel-bootstrap.properties", baos.toByteArray());
  }

  /**
   * The first manifest visible to the system loader whose Implementation-Title matches is used,
   * and lookup errors are ignored. Without one, a manifest is built from this package's versions,
   * with "" for null values.
   */
  @SuppressWarnings({"deprecation", "unchecked"})
  private Manifest findRebelManifest() {
    try {
      Enumeration e = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
      Manifest currect;
      while (e.hasMoreElements()) {
        URL url = (URL)e.nextElement();
        if ((currect = readRebelManifest(url)) != null) {
          return currect;
        }
      }

    } catch (Exception e) {
    }

    Manifest manifest = new Manifest();
    //read version from package
    String specVersion = BootstrapBuilder.class.getPackage().getSpecificationVersion();
    String implVersion = BootstrapBuilder.class.getPackage().getImplementationVersion();
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, specVersion != null ? specVersion : "");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implVersion != null ? implVersion : "");
    return manifest;
  }

  /**
   * Returns null when the title does not match or the manifest cannot be read.
   */
  @SuppressWarnings("deprecation")
  private Manifest readRebelManifest(URL url) {

    try (InputStream is = url.openStream()) {
      Manifest manifest = new Manifest(is);
      if ("JRebel".equals(manifest.getMainAttributes().get(Attributes.Name.IMPLEMENTATION_TITLE))) {
        return manifest;
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Transforming a class can load further classes through getDeclaredClasses and scanClassBytes,
   * so each round takes a fresh snapshot minus what is already processed. For example, if round
   * one handles 500 classes and they load 20 nested ones, round two sees only those 20, and round
   * three finds nothing and stops. The pool has one thread per available processor.
   */
  private void transformLoadedClasses(ClassSink transformer) throws ExecutionException {
    ExecutorService pool =
        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    try (JarFile jar = new JarFile(ClassPathUtils.getRebelJarPath())) {

      BootClassWriter booter = new BootClassWriter(transformer);

      Set<Class<?>> processed = new HashSet<>();

      for (;;) {
        List<Future> futures = new ArrayList<>(32);
        // The LinkedHashSet removes duplicates while keeping the order the VM reports.
        Set<Class<?>> classes = new LinkedHashSet<>(Arrays.<Class<?>>asList(instrumentation.getAllLoadedClasses()));

        classes.removeAll(processed);
        if (classes.isEmpty()) break;
        Logger2.getLogger("BootBuild").info("transforming classes: " + classes.size());

        for (final Class<?> clazz : classes) {
          // A class is marked processed before the array and filter checks, so skipped classes are
          // not reconsidered in later rounds.
          processed.add(clazz);
          final String className = clazz.getName().replace('.', '/');
          if (clazz.isArray()) continue;
          try {
            // Loads nested classes so the next snapshot includes them. A NoClassDefFoundError is
            // only logged, and the class itself is still handled.
            clazz.getDeclaredClasses();//force class loading
          } catch (NoClassDefFoundError e) {
            Logger2.getLogger("BootBuild").warn("Failed to load nested classes of " + clazz, e);
          }

          if (!BootstrapFilter.isAllowed(clazz.getClassLoader(), className)) continue;

          futures.add(pool.submit(() -> {
            SecurityController.doWithoutSecurityManager(() -> {
              transformClass(booter, clazz, className, jar);
              return null;
            });
          }));
        }

        // Waits for every task of the round before taking the next snapshot. A task failure leaves
        // the method as an ExecutionException, and an interrupt restores the flag and aborts the
        // build.
        for (Future future : futures) {
          try {
            future.get();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
          }
        }
      }
    } catch (IOException e){
      throw new IllegalStateException("JRebel JAR could not be opened", e);
    } finally {
      // The pool is shut down on every exit path, including failures.
      pool.shutdown();
    }
  }

  /**
   * Bytes come from the agent jar first and otherwise from the class's resources. Found bytes are
   * transformed, written, and then scanned so their inner classes get loaded. With no bytes,
   * generated reflection classes and names containing both '/' and "Lambda" stay silent, while
   * others are logged. Every Throwable is caught and logged, so one class cannot fail the round.
   */
  private static void transformClass(BootClassWriter booter, Class<?> clazz, String className, JarFile jar) {
    try {
      byte[] bytes = readClassBytesFromJar(clazz, jar);
      if (bytes == null) {
        bytes = readClassBytes(clazz);
      }

      if (bytes != null) {
        booter.transformAndWrite(clazz, className, bytes);
        scanClassBytes(clazz.getClassLoader(), bytes);
      } else {
        String name = clazz.getName();
        if (name.startsWith(RebelFlags.getReflectionPackage().replace('/', '.') + ".Generated") ||
            name.contains("/") && name.contains("Lambda")) {
          //silent
        } else{
          Logger2.getLogger("BootBuild").info("Failed finding bytes for " + clazz);
        }
      }
    } catch (Throwable e) {
      Logger2.getLogger("BootBuild").error("Failed during boot class transformation " + e.toString() +
                                    " in " + className, e);
    }
  }

  private static void scanClassBytes(ClassLoader loader, byte[] bytes) {

    ClassFileReader reader = new ClassFileReader(bytes);
    // Code is skipped because only the inner-class entries matter. The null delegate means nothing
    // is written.
    reader.accept(new ClassLoadingVisitor(null, loader), ClassReader.SKIP_CODE);
  }

  /**
   * Matches the versioned part of a multi-release jar URI. For example,
   * "jar:file:/a/b.jar!/META-INF/versions/11/x/Y.class" becomes "jar:file:/a/b.jar!/x/Y.class".
   */
  private static final Pattern VERSIONED_JAR_PATTERN = Pattern.compile("\\.jar!/META-INF/versions/[^/]+/");


  /**
   * Returns null for hidden classes and, before Java 15, for names containing '/'. Then tries
   * three sources in order: the base entry of a versioned jar for bootstrap classes on Java 9 and
   * later, the class's own loader, and finally the system resources.
   */
  public static byte[] readClassBytes(Class<?> clazz) {
    if (VmAccess.isHidden(clazz)) {
      return null;
    }
    if (EnvironmentUtil.getJavaVersion() < 15 && clazz.getName().indexOf('/') != -1) {
      return null;
    }
    String classFile = clazz.getName().replace('.', '/') + ".class";

    InputStream is = null;
    // A bootstrap class with no system resource returns null at once. If the resource is not
    // versioned, is stays null and the system resource stream below is used.
    if (EnvironmentUtil.hasJava9() && clazz.getClassLoader() == null) {
      URL resource = ClassLoader.getSystemResource(classFile);
      if (resource == null) {
        return null;
      }
      String uri = toUriString(resource);
      if (uri != null) {
        Matcher matcher = VERSIONED_JAR_PATTERN.matcher(uri);
        if (matcher.find()) {
          String jarUri = matcher.replaceFirst(".jar!/");
          try {
            is = new URI(jarUri).toURL().openStream();
          } catch (IOException | URISyntaxException ignore) {}
        }
      }
    }

    if (is == null && clazz.getClassLoader() != null) {
      is = clazz.getClassLoader().getResourceAsStream(classFile);
    }

    if (is == null) {
      is = ClassLoader.getSystemResourceAsStream(classFile);
    }

    if (is == null) {
      return null;
    }

    return IoUtil.getBytesAndClose(new BufferedInputStream(is));
  }

  @SuppressWarnings("JdkObsolete")
  private static byte[] readClassBytesFromJar(Class<?> clazz, JarFile jar) {
    String classFile = clazz.getName().replace('.', '/') + ".class";
    if (clazz.getClassLoader() == null) {
      ZipEntry entry = jar.getEntry(classFile);
      if (entry != null) {
        try {
          return IoUtil.getBytesAndClose(jar.getInputStream(entry));
        } catch (IOException ignored) {
        }
      }
    }
    return null;
  }

  /**
   * Returns null when the URL is not a valid URI, which skips the versioned-jar rewrite.
   */
  private static String toUriString(URL resource) {
    try {
      return resource.toURI().toString();
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * Eight digits, an underscore, then more digits, for example "12345678_90".
   */
  private static final Pattern IBM_DATE_PATTERN = Pattern.compile("\\d{8}_\\d+");

  /**
   * The values are cast to String, so the five properties must hold strings or be absent.
   */
  public String vmKeyOf(Properties props) {
    return buildVmKey((String)props.get("java.vm.name"),
                      (String)props.get("java.vm.version"),
                      (String)props.get("java.vm.info"),
                      (String)props.get("java.vm.vendor"),
                      (String)props.get("os.arch"));

  }

  /**
   * The full VM info string is used unless the vendor contains the checked name. In that case only
   * the first build-date match is kept, so other changes to the info string do not force a
   * rebuild. Bits is "32" only when the architecture is known and lacks "64". For example, ("VM",
   * "17", "mixed mode", vendor, "amd64") gives "VM_17_mixed mode_64". A null part appears as
   * "null".
   */
  public static String buildVmKey(String vmName, String version, String vmInfo, String vendor, String archBits) {
    String vmVersion = vmInfo;

    if (vendor != null && vendor.contains("IBM")) {
      // IBM VMs: keep only the build date part of the VM info
      Matcher matcher = IBM_DATE_PATTERN.matcher(vmInfo);
      if (matcher.find()) {
        vmVersion = matcher.group();
      }
    }

    String bits = archBits != null && !archBits.contains("64") ? "32" : "64";
    return vmName + "_" + version + "_" + vmVersion + "_" + bits;
  }



}
