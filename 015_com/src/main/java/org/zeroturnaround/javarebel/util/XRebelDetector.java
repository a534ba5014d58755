/*
 * Reports whether an XRebel agent class loads from the system class loader and, if so, its
 * specification and implementation versions. detect() caches the first Result, and doDetect() runs
 * inside a MonitorUtil section keyed by this class name. It tries two agent class names in order,
 * then reads versions from the jar manifest, falling back to Package metadata.
 */
package org.zeroturnaround.javarebel.util;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.javarebel.MiscIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * Detects if XRebel is present and, when it can be found out, also returns its version.
 *
 * This detector could be invoked as often as necessary, the result is cached once computed.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class XRebelDetector {

    // Null until the first detect() finishes; volatile so other threads see the stored Result,
    // though racing callers may each run doDetect() and the last write wins.
    private volatile Result result;

    public Result detect() {
        if (result == null) {
            result = doDetect();
        }
        return result;
    }

    private Result doDetect() {
        // While the monitor for this class's name is active, detection is skipped and reported as
        // absent instead of running again.
        if (MonitorUtil.isActive(XRebelDetector.class.getName())) {
            return new Result(false, null, null);
        }
        // Entered only after the check above; the finally block exits it on every return or
        // exception.
        MonitorUtil.enter(XRebelDetector.class.getName());
        try {
            Class clazz = tryLoadXRebelClass();
            if (clazz == null) {
                return new Result(false, null, null);
            }
            // A null jar file, an unreadable jar or a missing manifest yields null here and falls
            // through to the Package lookup.
            Attributes manifestAttribute = getManifestAttribute(MiscIntegrationFactory.getInstance().getJarFileForClass(clazz));
            if (manifestAttribute != null) {
                return new Result(true, manifestAttribute.getValue("Specification-Version"), manifestAttribute.getValue("Implementation-Version"));
            }
            Package pkg = clazz.getPackage();
            if (pkg != null) {
                return new Result(true, pkg.getSpecificationVersion(), pkg.getImplementationVersion());
            }
            return new Result(true, null, null);
        } finally {
            MonitorUtil.exit(XRebelDetector.class.getName());
        }

    }

    private Class<?> tryLoadXRebelClass() {
        Class clazz = null;
        try {
            clazz = ClassLoader.getSystemClassLoader().loadClass("com.talnolio.xrebel.bootstrap.AgentMain");
        } catch (ClassNotFoundException e) {
            // ignore
        }
        if (clazz == null) {
            try {
                clazz = ClassLoader.getSystemClassLoader().loadClass("com.talnolio.xrebel.bootstrap.AgentMainImpl");
            } catch (ClassNotFoundException e) {
                // ignore
            }
        }
        return clazz;
    }

    // Returns null for a null file, an IOException or no manifest; the jar is closed in every
    // case.
    private static Attributes getManifestAttribute(File file) {
        if (file == null)
        {
            return null;
        }
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file);
            Manifest manifest = jarFile.getManifest();
            return manifest != null ? manifest.getMainAttributes() : null;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public static class Result {
        public final boolean isPresent;
        public final String specificationVersion;
        public final String implementationVersion;

        public Result(boolean isPresent, String specificationVersion, String implementationVersion) {
            this.isPresent = isPresent;
            this.specificationVersion = specificationVersion;
            this.implementationVersion = implementationVersion;
        }
    }

}
