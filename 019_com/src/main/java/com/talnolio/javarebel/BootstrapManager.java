/*
 * Builds a jar of rewritten boot-loader classes at a path chosen at startup, and keeps that path
 * and the matching -Xbootclasspath/p: option in static fields. The constructor picks the path in
 * this order: the rebel.griffin.bootstrap_path system properties, with the _rel variant resolved
 * under user.home and taking priority; then a JVM argument that names rebelboot.jar; and last the
 * temp directory, with a warning. writeBootstrap opens the jar and writes a properties entry of
 * version data. It then hands each newly loaded class that passes the filters to a thread pool,
 * where each TransformTask calls transformClass and changed boot classes go through the shared
 * JarClassWriter. The constructor must run first, because it stores the Instrumentation and sets
 * bootstrapFile.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;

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
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarOutputStream;

/**
 * Writes the bootstrap jar containing modified JDK classes
 */
public final class BootstrapManager {

    /**
     * Matched against lowercased JVM arguments, so this name must stay lowercase for the search to
     * find it.
     */
    public static final String BOOTSTRAP_JAR_NAME = "rebelboot.jar";

    /**
     * The option text the user should add, built from the chosen path; it is only shown in the
     * fallback warning.
     */
    private static String bootclasspathArg;

    /**
     * Target of writeBootstrapJar; the constructor checks it for null to tell whether a JVM
     * argument supplied a path.
     */
    public static File bootstrapFile;
    /**
     * Stored by the constructor and read by transformAllClasses to list the loaded classes.
     */
    private static Instrumentation instrumentation;

    /**
     * Sets both fields first, then creates missing parent directories so FileOutputStream can open
     * the jar later. Any exception, for example from a bare file name whose getParentFile is null,
     * is swallowed with the fields already set.
     */
    public static void setBootstrapPath(String path) {
        try {
            File bodyFile = new File(path);
            bootclasspathArg = "-Xbootclasspath/p:" + path;
            bootstrapFile = bodyFile;

            if (!bodyFile.exists()) {
                bodyFile.getParentFile().mkdirs();
            }
        } catch (Exception e) {
        }
    }

    public BootstrapManager(Instrumentation instrumentation) {
        BootstrapManager.instrumentation = instrumentation;

        String cmdlineBootPath = System.getProperty("rebel.griffin.bootstrap_path");
        String relativePath = System.getProperty("rebel.griffin.bootstrap_path_rel");
        // A relative path overrides the absolute property, e.g. a rel value of
        // .rebel/rebelboot.jar becomes <user.home>/.rebel/rebelboot.jar.
        if (relativePath != null) {
            File absolutePath = new File(System.getProperty("user.home"), relativePath);
            cmdlineBootPath = absolutePath.getAbsolutePath();
        }

        if (cmdlineBootPath == null) {

            // find the path argument
            for (String jvmArg : getJvmArguments()) {
                // Only a prepend boot class path whose value mentions rebelboot.jar counts, and
                // the first match wins.
                if (jvmArg.startsWith("-Xbootclasspath/p:") && jvmArg.toLowerCase().contains(BOOTSTRAP_JAR_NAME)) {
                    // The option prefix is cut off, and the remainder is trimmed because
                    // getJvmArguments may have joined space-separated parts.
                    setBootstrapPath(jvmArg.substring("-Xbootclasspath/p:".length()).trim());
                    break;
                }
            }

            if (bootstrapFile == null) {
                // no bootclasspath found, fall back to the temp directory

                String tmp = System.getProperty("java.io.tmpdir").replace('\\', '/');
                // Backslashes were already turned into slashes, so a Windows tmpdir still gives
                // one separator style in the formatted path.
                setBootstrapPath(String.format("%s/" + BOOTSTRAP_JAR_NAME, tmp));

                ErrorReporter.warn("JRebel bootclasspath not specified!", new Object[0]);
                // Relies on setBootstrapPath having just set bootclasspathArg to the
                // temp-directory path.
                ErrorReporter.warn("Make sure to add %s to jvm arguments", bootclasspathArg);
                ErrorReporter.warn("Otherwise this warning will appear again, and you won't be able to start your application", new Object[0]);
            }
        } else {
            setBootstrapPath(cmdlineBootPath);
        }
    }

    public void writeBootstrap() {
        writeBootstrapJar();
    }

    /**
     * Any failure is fatal: the error is reported, the stream is closed in finally, and only then
     * does the JVM exit with status 1.
     */
    private void writeBootstrapJar() {
        boolean exitOnError = false;
        JarOutputStream stream = null;
        try {
            stream = new JarOutputStream(new FileOutputStream(bootstrapFile));
            JarClassWriter writer = new JarClassWriter(stream);

            // The properties entry is written before transformAllClasses, so it precedes every
            // class entry in the jar.
            Properties props = SystemInfo.collectVersionProperties();
            props.put("jrebel.version", BootstrapManager.class.getPackage().getSpecificationVersion());
            props.put("jrebel.implementation.version", BootstrapManager.class.getPackage().getImplementationVersion());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Stored into memory because the writer takes the whole entry as a byte array.
            props.store(bos, "Version of this bootstrap");
            writer.writeEntry("jrebel-bootstrap.properties", bos.toByteArray());
            transformAllClasses(writer);
        } catch (Exception e) {
            ErrorReporter.error("Failed during writing bootstrap to %s\n", bootstrapFile.toString());
            e.printStackTrace();
            exitOnError = true;

        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }

            if (exitOnError) {
                System.exit(1);
            }
        }
    }

    /**
     * Loops until a pass finds no new classes, because classes loaded while earlier batches ran
     * must also be covered. Each pass snapshots the loaded classes, drops those seen before,
     * submits the rest that pass the filters, and waits for all of them before looking again. For
     * example, 3000 classes in pass one and 12 new ones in pass two lead to an empty third pass,
     * and the loop stops.
     */
    private void transformAllClasses(ClassOutput writer) {
        ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        CompletionService executorService = new ExecutorCompletionService(executor);
        ClassTransformer2 transformer = new ClassTransformer2(writer);

        // Holds every class considered in any pass, including skipped ones, so that no class is
        // submitted twice.
        Set<Class> transformedClasses = new ClassIdentitySet<Class>();
        while (true) {
            Class[] loadedClasses = instrumentation.getAllLoadedClasses();
            Set<Class> classes = new ClassSet<Class>();
            classes.addAll(ArrayUtil.asList(loadedClasses));
            classes.removeAll(transformedClasses);
            if (classes.isEmpty()) {
                break;
            }

            ErrorReporter.info("transforming classes: " + classes.size());
            int result = 0;
            for (Class c : classes) {
                // Marked before the filters so skipped arrays, interfaces and filtered classes are
                // not reconsidered later.
                transformedClasses.add(c);
                if (c.isArray() || c.isInterface()) {
                    continue; // arrays and interfaces are skipped
                }

                // Internal form, e.g. java.lang.String becomes java/lang/String, which is the form
                // the filter and transformer take.
                String className = c.getName().replace('.', '/');
                if (!ReloadClassFilter.shouldReloadClass(c.getClassLoader(), className)) {
                    continue;
                }

                // Counts submitted tasks so the wait loop below takes exactly that many
                // completions.
                ++result;
                executorService.submit(new TransformTask(this, transformer, c, className), null);
            }
            // transformClass catches every Throwable, so take only fails on interrupt, which
            // becomes a RuntimeException that writeBootstrapJar treats as fatal.
            for (int i = 0; i < result; ++i) {
                try {
                    executorService.take();
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
        }
        executor.shutdown();
    }

    /**
     * Runs on pool threads and catches everything, so one bad class is reported while the others
     * go on. A class whose bytes cannot be found is skipped, and the transformer's return value is
     * ignored because output happens inside transform.
     */
    static void transformClass(ClassTransformer2 transformer, Class<?> c, String className) {
        try {
            byte[] originalCode = readClassBytes(c);
            if (originalCode != null) {
                transformer.transform(c.getClassLoader(), className, originalCode);
            }
        } catch (Throwable t) {
            ErrorReporter.error("Failed during boot class transformation %s in %s\n", t.toString(), className);
            t.printStackTrace();
        }
    }

    public static byte[] readClassBytes(Class<?> c) throws IOException {
        // Always resolved through the system class loader, not c's own loader; null means no such
        // resource.
        return readResourceBytes(c.getName().replace('.', '/') + ".class");
    }

    private static byte[] readResourceBytes(String resourceName) throws IOException {
        InputStream byteCode = ClassLoader.getSystemResourceAsStream(resourceName);
        if (byteCode == null) {
            return null;
        }
        try {
            return StreamUtil.readFully(byteCode);
        } finally {
            // Closes the stream whether or not reading succeeds.
            StreamUtil.closeQuietly(byteCode);
        }
    }

    /**
     * Joins the JVM input arguments so that values not starting with '-' stay with the preceding option.
     */
    private static List<String> getJvmArguments() {
        List<String> input = ManagementFactory.getRuntimeMXBean().getInputArguments();
        List<String> arguments = new ArrayList<String>();
        String currentArgument = "";

        // Example: inputs -Xbootclasspath/p:C:/My, Dir/rebelboot.jar and -Xmx1g give
        // -Xbootclasspath/p:C:/My Dir/rebelboot.jar and -Xmx1g. A leading value with no option
        // before it becomes " value".
        for (String arg : input) {
            if (arg.startsWith("-")) {
                if (!currentArgument.isEmpty()) {
                    arguments.add(currentArgument);
                }
                currentArgument = arg;
            } else {
                currentArgument = currentArgument + " " + arg;
            }
        }
        // Flushes the last option, which the loop only adds when the next dash argument arrives.
        if (!currentArgument.isEmpty()) {
            arguments.add(currentArgument);
        }
        return arguments;
    }
}
