/*
 * Reports the OpenTelemetry Java agent's version to version statistics, but only when the agent's
 * bootstrap classes can be loaded by the bootstrap class loader. detect() performs that check and
 * then hands VersionStats a chain of detectors. When the agent's premain class resolves through
 * the system class loader, the chain starts with its package implementation version and manifest
 * attributes. A detector that reads Implementation-Version from the agent jar, found through the
 * bootstrap file holder, always closes the chain. Each detector is wrapped to keep only the major
 * and minor parts, and lookup or read failures are caught and turned into null.
 */
package org.zeroturnaround.javarebel.integration.metrics;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.util.FirstFoundVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetector;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Detects the version of the OpenTelemetry Java agent.
 *
 */
public class OpenTelemetryVersionDetection {

    public static final String FRAMEWORK_NAME = "opentelemetry-javaagent";

    private static final String AGENT_INITIALIZER = "io.opentelemetry.javaagent.bootstrap.AgentInitializer";
    private static final String JAVAAGENT_FILE_HOLDER = "io.opentelemetry.javaagent.bootstrap.JavaagentFileHolder";
    private static final String PREMAIN_CLASS = "io.opentelemetry.javaagent.OpenTelemetryAgent";
    private static final String IMPLEMENTATION_VERSION = "Implementation-Version";

    static final Logger log = LoggerFactory.getLogger("OpenTelemetry");

    /**
     * When neither bootstrap class is found, nothing is reported at all, not even an entry without
     * a version.
     */
    public static void detect() {
        if (!isJavaagentStarted())
            return;

        new VersionStats(FRAMEWORK_NAME, versionDetector()).report();
    }

    public static boolean isJavaagentStarted() {
        // the agent is considered started if its bootstrap classes are on the boot class path
        return findBootstrapClass(AGENT_INITIALIZER) != null || findBootstrapClass(JAVAAGENT_FILE_HOLDER) != null;
    }

    /**
     * Detectors are handed to FirstFoundVersionDetector in list order. The jar-manifest detector
     * is always added last, so it is the only one present when the premain class cannot be
     * resolved.
     */
    private static FrameworkVersionDetector versionDetector() {
        List<FrameworkVersionDetector> detectors = new ArrayList<FrameworkVersionDetector>();
        Class<?> javaagent = findPremainClass();
        if (javaagent != null) {
            detectors.add(new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byPackageImpl(javaagent)));
            detectors.add(new MajorMinorOnlyFrameworkVersion(FrameworkVersionDetectors.byManifestAttributes(javaagent)));
        }
        detectors.add(new MajorMinorOnlyFrameworkVersion(new JavaagentJarVersionDetector()));
        return new FirstFoundVersionDetector(detectors);
    }

    /**
     * Returns null when the system loader is null or the class cannot be loaded. Passing false
     * means loading the class does not run its static initializers.
     */
    private static Class<?> findPremainClass() {
        ClassLoader cl = MiscUtil.getSystemClassLoader();
        if (cl == null)
            return null;

        try {
            return Class.forName(PREMAIN_CLASS, false, cl);
        } catch (Throwable t) {
            log.trace("Could not resolve {}: {}", PREMAIN_CLASS, t);
            return null;
        }
    }

    /**
     * A null loader makes Class.forName search the bootstrap loader only. Every Throwable,
     * including linkage errors, becomes null. The method is package-private so the nested jar
     * detector can reuse it.
     */
    static Class<?> findBootstrapClass(String name) {
        try {
            return Class.forName(name, false, (ClassLoader)null);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Tries to detect version from the manifest of the javaagent jar file.
     *
     */
    private static class JavaagentJarVersionDetector implements FrameworkVersionDetector {

        @Override
        public String detectVersion() {
            // Returns null when the holder class is absent, the getter fails, the jar has no
            // manifest, or the attribute is missing.
            File jarFile = findJavaagentFile();
            if (jarFile == null)
                return null;
            try {
                // Passing false opens the jar without signature verification. The finally block
                // closes it even when reading the manifest throws.
                JarFile jar = new JarFile(jarFile, false);
                try {
                    Manifest mf = jar.getManifest();
                    return mf == null ? null : mf.getMainAttributes().getValue(IMPLEMENTATION_VERSION);
                } finally {
                    jar.close();
                }
            } catch (Throwable t) {
                log.trace("Could not read the manifest of {}: {}", jarFile, t);
                return null;
            }
        }

        private File findJavaagentFile() {
            Class<?> holder = OpenTelemetryVersionDetection.findBootstrapClass(JAVAAGENT_FILE_HOLDER);
            if (holder == null)
                return null;

            try {
                // The public no-argument getter is invoked with a null receiver, so it must be
                // static. A result that is not a File fails the cast, and that failure is caught
                // like any other.
                Method getter = holder.getMethod("getJavaagentFile");
                return (File)getter.invoke(null);
            } catch (Throwable t) {
                log.trace("Could not read {}.getJavaagentFile(): {}", JAVAAGENT_FILE_HOLDER, t);
                return null;
            }
        }
    }
}
