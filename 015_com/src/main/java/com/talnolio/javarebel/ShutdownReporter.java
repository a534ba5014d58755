/*
 * Builds a bootstrap jar of boot classes and decides whether an existing jar can be reused. The
 * constructor resolves the path from system properties, a -Xbootclasspath/p: VM argument or the
 * temp directory. It then sets needsRebuild by comparing the jar's recorded VM id and versions
 * with the running ones. When a rebuild is needed, generate cleans old jars and calls
 * writeBootstrap. writeBootstrap writes a properties entry first, then every loaded class that
 * passes the filter, reading and writing their bytes on a thread pool through BootClassTask.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.HashSet;
import java.util.Arrays;
import java.util.Objects;

import org.zeroturnaround.javarebel.integration.util.AgentUtil;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public final class ShutdownReporter {

    public static final String BOOTSTRAP_JAR_NAME = "rebelboot.jar"; //target file name in tmpdir when built on demand

    private final Instrumentation instrumentation;
    /**
     * The full "-Xbootclasspath/p:" option for the chosen path, shown to the user when no path was
     * configured.
     */
    private String bootClassPathArg; //VMArgument
    private File bootstrapFile; //target file name in tmpdir when built on demand

    /**
     * Fixed in the constructor; generate does nothing when it is false.
     */
    private final boolean needsRebuild;

    /**
     * The fields are assigned before mkdirs, so an exception while creating parent directories is
     * swallowed but still leaves the path set; directories are created only when the jar does not
     * exist yet.
     */
    private void setBootstrapPath(String bootstrapPath) {
        try {
            File file = new File(bootstrapPath);
            bootClassPathArg = "-Xbootclasspath/p:" + bootstrapPath;
            bootstrapFile = file;
            if (!file.exists()) file.getParentFile().mkdirs();
        } catch (Exception e) {
            // Ignore.
        }
    }

    public ShutdownReporter(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
        String bootstrapPath = System.getProperty("rebel.griffin.bootstrap_path");
        String bootstrapRelPath = System.getProperty("rebel.griffin.bootstrap_path_rel");
        // The relative property, when set, wins over the absolute one and is resolved under
        // user.home.
        if(bootstrapRelPath != null) {
            bootstrapPath = new File(System.getProperty("user.home"), bootstrapRelPath).getAbsolutePath();
        }
        if (bootstrapPath == null) {
            for (String vmArgument : MiscUtil.getVmArguments()) {
                if (vmArgument.startsWith("-Xbootclasspath/p:")) {
                    // Only the first such option whose lowercased text contains rebelboot.jar is
                    // used; 18 is the length of "-Xbootclasspath/p:", so the trimmed rest is the
                    // path.
                    if (!vmArgument.toLowerCase().contains(BOOTSTRAP_JAR_NAME)) continue;
                    setBootstrapPath(vmArgument.substring(18).trim());
                    break;
                }
            }
            // With no configured path, the code falls back to rebelboot.jar in java.io.tmpdir with
            // backslashes turned into forward slashes. It prints start instructions that depend on
            // whether the agent's native library is found.
            if (bootstrapFile == null) {
                setBootstrapPath(System.getProperty("java.io.tmpdir").replace('\\', '/') + "/" + BOOTSTRAP_JAR_NAME);
                File agentLib = findAgentNativeLib();
                if (agentLib != null) {
                    log("To run with JRebel Agent, use: -agentpath:" + agentLib);;
                    log("For more information, please read https://docs.example/agent-upgrade-cli/");;
                    log("");
                    log("JRebel Agent is building a bootclass cache to " + bootstrapFile);;
                    log("");
                    log("Check the instructions above to start using JRebel. The JVM will now exit.");;
                } else {
                    log("JRebel Agent is building a bootclass cache to " + bootstrapFile);
                    log("Add " + bootClassPathArg + " to your JVM argument to start.");
                    log("");
                    log("For more information, please read https://docs.example/agent-upgrade-cli/");
                    log("");
                    log("Check the instructions above to start using JRebel. The JVM will now exit.");
                }
            }
        } else {
            setBootstrapPath(bootstrapPath);
        }

        // Staleness is checked once, after the path is final.
        needsRebuild = isBootstrapStale();
        if (!needsRebuild) {
            BootLogs.getInstance("BootBuild").info("Bootstrap is up to date, skipping regeneration");
        }
    }

    /**
     * Each message goes both to the BootBuild log and to standard output.
     */
    private void log(String msg) {
        BootLogs.getInstance("BootBuild").info(msg);
        System.out.println(msg);
    }

    /**
     * Looks for the library named by AgentUtil first in a lib folder beside the jar that
     * AgentUtil.getRebelJarPath returns, then beside that jar; returns null when the jar path, the
     * library name or the file is missing.
     */
    private File findAgentNativeLib() {
        File jarPath = AgentUtil.getRebelJarPath();
        if (jarPath == null) return null;
        String lib = AgentUtil.getNativeLibName();
        if (lib == null) return null;
        File libFile = new File(jarPath.getParent(), "lib/" + lib);
        if (!libFile.exists()) libFile = new File(jarPath.getParent(), lib);
        return libFile.exists() ? libFile : null;
    }

    /**
     * Returns true, meaning rebuild, when the jar is absent, lacks jrebel-bootstrap.properties,
     * cannot be read, or records a different VM id, specification version or implementation
     * version; Objects.equals treats two missing versions as a match.
     */
    private boolean isBootstrapStale() {
        if (bootstrapFile == null) return true;
        if (!bootstrapFile.exists()) return true;

        JarFile jar = null;
        InputStream in = null;
        try {
            jar = new JarFile(bootstrapFile);
            JarEntry properties = jar.getJarEntry("jrebel-bootstrap.properties");
            if (properties == null) return true; // JAR seems incomplete/corrupted.

            in = jar.getInputStream(properties);

            final Properties prop = new Properties();
            prop.load(in);

            /* The bootstrap must have been built for the same VM */
            String bootJvmId = getVmId(prop);
            String curJvmId = getVmId(BootstrapProperties.getVersionProperties());
            // The current id comes from BootstrapProperties.getVersionProperties(), the same
            // source that writeVersionProperties stores, so a jar built on another VM build or
            // architecture is rebuilt.
            if (!curJvmId.equals(bootJvmId)) {return true;}

            if (! Objects.equals(ShutdownReporter.class.getPackage().getSpecificationVersion(), prop.get("jrebel.version"))) return true;
            if (! Objects.equals(ShutdownReporter.class.getPackage().getImplementationVersion(), prop.get("jrebel.implementation.version"))) return true;

            return false;
        } catch (IOException e) {
            return true;
        } finally {
            try { if (jar != null) jar.close(); } catch (IOException ignore) {}
            StreamUtil.closeQuietly(in);
        }
    }

    /**
     * Runs the cleaner, then StartupFinalizer.finish(true), then writeBootstrap, and only when the
     * constructor found the jar stale.
     */
    public void generate() {
        if (!needsRebuild) return;

        new OldBootstrapCleaner(bootstrapFile).cleanOldBootstraps();
        StartupFinalizer.finish(true);
        writeBootstrap();
    }

    /**
     * Skips null values, so package metadata that the runtime lacks is left out of the manifest.
     */
    private static void putAttribute(Manifest manifest, Attributes.Name name, String value) {
        if (value != null)
            manifest.getMainAttributes().put(name, value);
    }

    /**
     * Any exception while writing is logged and ends the JVM with status 1 from the finally block.
     */
    private void writeBootstrap() {
        /* If the bootstrap cannot be written, the JVM exits. */

        boolean doExit = false;
        try {
            // From Java 9 the classes go straight to DiskClassWriter. Before that, a jar is
            // assembled whose manifest copies the specification and implementation attributes of
            // the java.lang package.
            if (RebelFlags.getJavaVersion() >= 9) {
                ClassSink sink = new DiskClassWriter(bootstrapFile);
                writeVersionProperties(sink);
                writeAllClasses(sink);
            } else {
                /* The jar is built in memory first and then written to bootstrapFile in one go. */
                ByteArrayOutputStream temp = new ByteArrayOutputStream(); {
                    Manifest manifest = new Manifest();
                    Package stdLib = Object.class.getPackage();
                    putAttribute(manifest, Attributes.Name.MANIFEST_VERSION, "1.0");
                    if (stdLib != null) {
                        putAttribute(manifest, Attributes.Name.SPECIFICATION_TITLE, stdLib.getSpecificationTitle());
                        putAttribute(manifest, Attributes.Name.SPECIFICATION_VERSION, stdLib.getSpecificationVersion());
                        putAttribute(manifest, Attributes.Name.SPECIFICATION_VENDOR, stdLib.getSpecificationVendor());
                        putAttribute(manifest, Attributes.Name.IMPLEMENTATION_TITLE, stdLib.getImplementationTitle());
                        putAttribute(manifest, Attributes.Name.IMPLEMENTATION_VERSION, stdLib.getImplementationVersion());
                        putAttribute(manifest, Attributes.Name.IMPLEMENTATION_VENDOR, stdLib.getImplementationVendor());
                    }

                    JarOutputStream jar = new JarOutputStream(temp, manifest);
                    ClassSink sink = new JarClassSink(jar);

                    writeVersionProperties(sink);
                    writeAllClasses(sink);

                    StreamUtil.closeQuietly(jar);
                }

                // The file is opened only after the whole jar has been built in memory, so a
                // failure while writing classes leaves an existing bootstrapFile untouched.
                FileOutputStream fout = new FileOutputStream(bootstrapFile); {
                    try {
                        temp.writeTo(fout);
                    }
                    finally {
                        StreamUtil.closeQuietly(fout);
                    }
                }
            }
        } catch (Exception e) {
            BootLogs.getInstance("BootBuild").errorEcho("Failed during writing bootstrap to " + bootstrapFile.toString(), e);
            doExit = true;
        } finally {
            if (doExit) System.exit(1);
        }
    }

    /**
     * Writes the entry that isBootstrapStale and OldBootstrapCleaner read: the version properties
     * plus both version attributes of the found manifest. FileClassSink and JarClassSink add no
     * loader prefix for a null class, so the entry keeps its plain name.
     */
    private void writeVersionProperties(ClassSink sink) throws IOException {
        Manifest rebelManifest = findRebelManifest();
        Properties properties = BootstrapProperties.getVersionProperties();
        properties.put("jrebel.version", rebelManifest.getMainAttributes().get(Attributes.Name.SPECIFICATION_VERSION));
        properties.put("jrebel.implementation.version", rebelManifest.getMainAttributes().get(Attributes.Name.IMPLEMENTATION_VERSION));

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        properties.store(b, "Version of this bootstrap");
        sink.write(null, "jrebel-bootstrap.properties", b.toByteArray());
    }

    /**
     * Returns the first manifest on the system class path that readManifest accepts. If none is
     * found or the lookup fails, it builds one from this package's versions, using empty strings
     * for missing ones.
     */
    private Manifest findRebelManifest() {
        try {
            Enumeration<URL> e = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
            while (e.hasMoreElements()) {
                URL u = e.nextElement();
                Manifest m = readManifest(u);
                if (m != null) return m;
            }
        } catch (Exception e) {
            // ignore, check below.
        }

        Manifest m = new Manifest();
        String jrebelVersion = ShutdownReporter.class.getPackage().getSpecificationVersion();
        String jrebelImplVersion = ShutdownReporter.class.getPackage().getImplementationVersion();
        m.getMainAttributes().put(Attributes.Name.SPECIFICATION_VERSION, jrebelVersion != null ? jrebelVersion : "");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, jrebelImplVersion != null ? jrebelImplVersion : "");

        return m;
    }

    /**
     * Returns null for a manifest with a different Implementation-Title, or one that cannot be
     * opened or parsed, so findRebelManifest moves on to the next URL.
     */
    private Manifest readManifest(URL u) {
        try {
            InputStream in = u.openStream();
            try {
                Manifest m = new Manifest(in);
                Attributes attributes = m.getMainAttributes();
                if ("JRebel".equals((String) attributes.get(Attributes.Name.IMPLEMENTATION_TITLE))) return m;
                return null;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Repeats rounds until a fresh getAllLoadedClasses snapshot holds no unseen class, so classes
     * loaded while a round runs are handled in a later round. Each round submits one task per
     * accepted class and waits for exactly that many completions before taking the next snapshot.
     */
    private void writeAllClasses(final ClassSink sink) {
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        CompletionService<Object> pool = new ExecutorCompletionService<>(executor);

        final BootClassWriter writer = new BootClassWriter(sink);
        
        // Holds every class considered, including skipped arrays and filtered classes, so none is
        // examined twice.
        Set<Class<?>> processed = new OrderedSet<>();

        for ( ; ; ) {
            int tasks = 0;
            Set<Class<?>> classes = new HashSet<>(); {
                classes.addAll(Arrays.<Class<?>>asList(instrumentation.getAllLoadedClasses()));
            }

            classes.removeAll(processed);
            if (classes.isEmpty()) break;
            BootLogs.getInstance("BootBuild").info("transforming classes: " + classes.size());

            for (final Class<?> c : classes) {
                processed.add(c);
                if (c.isArray()) continue;
                if (RebelFlags.getJavaVersion() < 8 && c.isInterface()) continue; // interfaces are skipped before Java 8

                c.getDeclaredClasses(); // called only for its side effects

                // Dots become slashes to give the internal name, so java.lang.String becomes
                // java/lang/String.
                final String className = c.getName().replace('.', '/');
                if (!ClassFilter2.isTransformable(c.getClassLoader(), className)) continue;
                tasks += 1;
                Runnable task = new BootClassTask(this, writer, c, className); 
                pool.submit(task, null);
            }
            for (int i=0; i<tasks; i++) {
                try {
                    pool.take();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before failing the build with a
                    // RuntimeException, which writeBootstrap's catch turns into an exit.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }
        executor.shutdown();
    }

    /* Called concurrently from the worker pool */
    static void transformClass(BootClassWriter sink, Class<?> c, String name) {
        // Every Throwable is caught per class, so one failing class is logged and the other tasks
        // still run.
        try {
            byte[] bytes = readClassBytes(c);
            if (bytes != null) {
                sink.write(c, name, bytes);
                BootLogs.getInstance("BootBuild").info("Transformed " + c);
            } else {
                String cn = c.getName();
                // Missing bytes are not logged for names that start with sun.reflect.Generated or
                // that contain both "/" and "Lambda".
                if (!cn.startsWith("sun.reflect.Generated") && !(cn.contains("/") && cn.contains("Lambda")))
                    BootLogs.getInstance("BootBuild").info("Failed finding bytes for " + c);
            }
        } catch (final Throwable e) {
            BootLogs.getInstance("BootBuild").errorEcho("Failed during boot class transformation " + e.toString() + " in " + name, e);
        }
    }

    /* Can be used in parallel */
    private static byte[] readClassBytes(Class<?> c) {
        return ClassBytes.getClassBytes(c);
    }

    /** Get pattern for matching the VM build Id in the VM info */
    private static final Pattern BUILD_ID_PATTERN = Pattern.compile("\\d{8}_\\d+");

    /**
     * Calculates the VM id from the given properties. It is used to check the bootstrap versions.
     */
    public String getVmId(Properties properties) {
        // Outside the vendor-specific case, a missing name, version or info becomes the text
        // "null" in the id, and a missing os.arch counts as "64".
        return buildVmId(
                (String) properties.get("java.vm.name"),
                (String) properties.get("java.vm.version"),
                (String) properties.get("java.vm.info"),
                (String) properties.get("java.vm.vendor"),
                (String) properties.get("os.arch"));
    }

    /**
     * Calculates the VM id. It is used to check the bootstrap versions.
     */
    public static String buildVmId(String javaVmName, String javaVmVersion, String javaVmInfo, String javaVmVendor, String osArch) {
        /* For IBM VMs only the build id found in the VM info is used: */
        if (javaVmVendor != null && javaVmVendor.contains("IBM")) {
            // Only the first match of eight digits, an underscore and more digits replaces the
            // info, so "abc 12345678_9 xyz" becomes "12345678_9"; without a match the info stays
            // whole.
            Matcher buildIdMatcher = BUILD_ID_PATTERN.matcher(javaVmInfo);
            if (buildIdMatcher.find()) {
                javaVmInfo = buildIdMatcher.group();
            }
        }

        // "amd64" gives "64" and "x86" gives "32".
        String arch = osArch == null || osArch.contains("64") ? "64" : "32";

        // For example, name "VM", version "1", info "i" and arch "amd64" give "VM_1_i_64".
        return javaVmName + "_" + javaVmVersion + "_" + javaVmInfo + "_" + arch;
    }
}
