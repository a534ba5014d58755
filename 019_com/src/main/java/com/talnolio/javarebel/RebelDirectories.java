package com.talnolio.javarebel;

import com.talnolio.javarebel.profile.ProfileFactory;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Directory lookups shared by other classes.
 * 
 * 
 */
public class RebelDirectories {

    private static final Logger LOG = LoggerFactory.getLogger("Core");

    /** Name of temporary directory */
    private static final String TEMP_DIR_NAME = RebelEnvironment.getProductName() + "-temp";

    /*
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * Shared temp directory - cleaned up on start
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */

    /*
     * Returns the user-configured temp directory if it exists (or can be created) and is writable, otherwise null.
     */
    private static File userTempDirectory() {
        File userTempDirectory = null;

        /* user defined temp dir */
        if (RebelEnvironment.getTempDir() != null) {
            try {
                userTempDirectory = new File(RebelEnvironment.getTempDir());
                // mkdir creates only the last path level. The isDirectory check below catches any
                // failure.
                if (!userTempDirectory.exists()) userTempDirectory.mkdir();
                if (!userTempDirectory.isDirectory()) {
                    LOG.echo(RebelEnvironment.getTempDir() + " is not a directory");
                    userTempDirectory = null;
                } else if (!userTempDirectory.canWrite()) {
                    LOG.echo(RebelEnvironment.getTempDir() + " is readonly");
                    userTempDirectory = null;
                } else if (LOG.isEnabled()) {
                    LOG.log("Using user temp directory : " + RebelEnvironment.getTempDir());
                }
            } catch (Exception e) {
                String msg = "Could not find directory for temp files : " + RebelEnvironment.getTempDir();
                LOG.echo(msg);
                LOG.log(msg);
                userTempDirectory = null;
            }
        }

        return userTempDirectory;
    }

    /**
     * Static fields initialise in textual order. LOG and TEMP_DIR_NAME must already be set when
     * resolveTempDir runs, and DATA_DIR and VERSION_DIR below are created inside TEMP_DIR.
     */
    private static final File TEMP_DIR = resolveTempDir();

    private static final int TEMP_NAME_LENGTH = 8;

    /**
     * Candidates are tried in order: a subdirectory of the user temp dir, then one beside the
     * agent jar, then one in the work dir. It throws only when all three fail.
     */
    private static File resolveTempDir() {
        File s = userTempDirectory();

        if (s != null) {
            s = existingOrCreate(new File(s, TEMP_DIR_NAME));
        }

        if (s == null) {
            File p = RebelJarUtil.getRebelJarPath();
            if (p != null) {
                p = p.getParentFile();
                if (p != null) {
                    s = existingOrCreate(new File(p, TEMP_DIR_NAME));
                }
            }
        }
        if (s == null) {
            File workdir = RebelEnvironment.getWritableDir();
            if (workdir != null) {
                s = existingOrCreate(new File(workdir, TEMP_DIR_NAME));
            }
            if (s == null) {
                throw new IllegalStateException("Could not find directory for temporary files.");
            }
        }

        try {
            // If canonicalisation fails, the error is logged and the path is kept in its original
            // form.
            s = s.getCanonicalFile();
        } catch (final Throwable t) {
            LOG.error(t);
        }

        // Runs on every class initialisation, so leftovers from earlier runs are removed at
        // startup.
        cleanDirectory(s); // removes leftovers, or creates the directory if missing
        return s;
    }

    private static File existingOrCreate(File s) {
        if (s.exists()) {
            return s;
        }

        // Null makes the caller move on to the next candidate.
        return tryMkdirs(s) ? s : null;
    }

    private static boolean tryMkdirs(File s) {
        try {
            return s.mkdirs();
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Removes all entries with 8 character names from the directory, or creates the directory if it does not exist.
     * 
     * @param root Root directory where cleanup should happen.
     */
    private static void cleanDirectory(File root) {
        if (root.exists()) {
            try {
                // Only entries whose names are exactly eight characters are deleted. A listing or
                // delete failure is logged and does not stop startup.
                File[] files = root.listFiles(new EightCharNameFilter());
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (files[i].isDirectory()) FileUtils.deleteRecursively(files[i]);
                        else files[i].delete();
                    }
                }
            } catch (Exception e) {
                LOG.log("Could not clean up:");
                LOG.error(e);
            }
        } else {
            if (!root.mkdirs()) {
                throw new IllegalStateException("Could not create directory '" + root + "'.");
            }
        }
    }

    /* ======================================================================= */

    /*
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * User application data directory
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */
    /** Name of the data directory made under TEMP_DIR when the profile names none. */
    private static final String DATA_DIR_NAME = "data";

    private static final File DATA_DIR = resolveDataDir();

    private static File resolveDataDir() {
        // The profile's directory is preferred. Without one, the data directory goes under
        // TEMP_DIR, which is already created and cleaned.
        File dir = ProfileFactory.getProfile().getDataDir();

        // we have a temporary directory here, so just use it
        if (dir == null) dir = new File(TEMP_DIR, DATA_DIR_NAME);

        if (!dir.exists() && !dir.mkdir()) {
            throw new IllegalStateException("Could not create directory '" + dir + "'.");
        }

        LOG.log("Using application data directory '" + dir + "'.");

        return dir;
    }

    public static File getDataDir2() {
        return DATA_DIR;
    }

    /* ======================================================================= */

    /*
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     * Version specific directory
     * ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
     */
    private static final File VERSION_DIR = resolveVersionDir();

    private static File resolveVersionDir() {
        // Null parts count as 0 in the XOR. A hash of -1 gives the name "ver-ffffffff".
        int hash =
            hashOf(RebelEnvironment.getImplementationTitle2())
                ^ hashOf(RebelEnvironment.getSpecificationVersion2())
                ^ hashOf(RebelEnvironment.getImplementationVersion2())
                ^ hashOf(RebelDirectories.class.getName());
        File dir = new File(TEMP_DIR, "ver-" + Integer.toHexString(hash));

        if (!dir.exists() && !dir.mkdir()) {
            throw new IllegalStateException("Could not create directory '" + dir + "'.");
        }

        LOG.log("Using version data directory '" + dir + "'.");

        return dir;
    }

    private static int hashOf(String s) {
        return (s != null) ? s.hashCode() : 0;
    }

    public static File getVersionDir() {
        return VERSION_DIR;
    }

    /* ======================================================================= */

    /**
     * Checks if {@code File} is inside the application data directory.
     * 
     * @param f File
     * @return true if inside the application data directory
     */
    public static boolean isInTempDir(File f) {
        if (f == null) {
            return false;
        }
        // first compare the plain path
        String path = f.getPath();
        // Compares against DATA_DIR. The plain path is tried first, so no filesystem access is
        // needed when it already matches.
        String dir = DATA_DIR.getPath();
        if (path.startsWith(dir)) {
            return true;
        }
        // if the file has been created with unliteral path, canonical path might be in the data directory
        try {
            // Catches relative or indirect paths whose canonical form lies under the directory. A
            // failure is logged and counts as false.
            return f.getCanonicalPath().startsWith(dir);
        } catch (Throwable th) {
            LOG.error(th);
        }
        return false;
    }
}
