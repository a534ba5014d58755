/*
 * Deletes older bootstrap jars that sit next to the current bootstrap file. cleanOldBootstraps
 * picks candidates by name and age. deleteIfStale then reads each candidate's
 * jrebel-bootstrap.properties and removes the jar and its .log companion when the recorded version
 * is lower than the running one.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.Arrays;

/**
 * Clean up old bootstrap jar files.
 */
public class OldBootstrapCleaner {

    /**
     * May be null, in which case cleaning does nothing.
     */
    private final File bootstrapFile;

    public OldBootstrapCleaner(File bootstrapFile) {
        super();
        this.bootstrapFile = bootstrapFile;
    }

    /**
     * Clean up old unused bootstraps.
     */
    void cleanOldBootstraps() {
        final Version currentVersion = Version.parse(PluginConfig.getSpecificationVersion());
        if (bootstrapFile != null) {
            // The filter is built from these conditions: a regular file in the bootstrap's
            // directory, a name starting with "jrebel-bootstrap" and with the bootstrap's base
            // name, a ".jar" ending, and a last change more than ten days ago. listFiles returns
            // null when the directory cannot be read.
            File[] old = bootstrapFile.getParentFile().listFiles((FileFilter) new CompositeFileFilter(Arrays.asList(new FileCondition[] { FileConditions.isFile(), FileConditions.startsWith("jrebel-bootstrap"), FileConditions.endsWith(".jar"), FileConditions.startsWith(FileConditions.baseNameOf(bootstrapFile.getName())),
                    FileConditions.modifiedBefore(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)) })));
            if (old != null) {
                for (File file : old) {
                    deleteIfStale(currentVersion, file);
                }
            }
        }
    }

    /**
     * Read the version from bootstrap jar and delete if it is older than current version.
     */
    private void deleteIfStale(final Version currentVersion, File file) {
        JarFile jarFile = null;
        boolean stale = false;
        try {
            jarFile = new JarFile(file);
            ZipEntry entry = jarFile.getEntry("jrebel-bootstrap.properties");
            if (entry != null) {
                InputStream propsStream = null;
                try {
                    propsStream = jarFile.getInputStream(entry);
                    Properties props = new Properties();
                    props.load(propsStream);
                    // A jar without jrebel.version falls back to the string that currentVersion
                    // was parsed from, so it is compared against the same value. A jar with no
                    // properties entry, or one that cannot be read, is never marked stale.
                    String fileVersion = props.getProperty("jrebel.version", PluginConfig.getSpecificationVersion());
                    if (Version.parse(fileVersion).compareVersions(currentVersion) < 0) {
                        stale = true;
                    }
                } finally {
                    StreamUtil.closeQuietly(propsStream);
                }
            }
        } catch (IOException e) {
            // Unreadable files are left alone.
        } finally {
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException ignore) {
            }
        }

        // Deletion runs only after the finally block has closed the jar; for "x.jar" the companion
        // "x.jar.log" is removed too.
        if (stale) {
            boolean deletedOld = file.delete();
            boolean deletedLog = new File(file.getParentFile(), file.getName() + ".log").delete();
            BootLogs.getInstance("BootBuild").info("Cleaning old bootstrap file {} (Deleted: {}, {})", file.getName(), deletedOld, deletedLog);
        }
    }
}
