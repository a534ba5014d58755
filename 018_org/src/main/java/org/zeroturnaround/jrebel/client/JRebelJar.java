/*
 * Wraps a JRebel agent JAR that has been checked on construction, and reads its manifest version
 * data lazily into volatile fields, from which it builds a readable label. It can also copy the
 * agent in two ways. copyTo places a single per-instance copy in a given directory. The static
 * preprocessAgent copies the agent and its sibling lib folder into a newly generated folder whose
 * absolute path has no spaces, and reuses the previous copy while its CRC32 still matches.
 * Per-instance copy state is guarded by locking on the wrapped file, while the static path is
 * serialized by the class lock.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.common.util.JarUtil;

public class JRebelJar {
  /**
   * When this system property is set, it names the base folder for non-spaced copies, and the
   * search of the temp, configuration and home directories is skipped.
   */
  private static final String SYSTEMPROPERTY_NONSPACEDFOLDER = "nonspaced.folder"; 

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelJar.class);
  /**
   * Holds the last agent copy made by preprocessAgent and is shared by all instances; it is read
   * and written only inside that static synchronized method.
   */
  private static File lastCopyOfNonSpacedAgent = null;
  private final File file;

  // Copied to non-spaced folder.
  private File copiedFile = null;

  private volatile String specificationVersion;
  private volatile String implementationVersion;
  private volatile String humanReadableVersionInfo;
  private volatile String jrebelImplementation;

  /**
   * Rejects null, anything that is not a regular file, and any JAR whose manifest specification
   * title is not exactly "jrebel".
   */
  public JRebelJar(File file) {
    if (file == null) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was null");
    }
    if (!file.isFile()) {
      throw new IllegalArgumentException("Expected jrebel.jar, but argument was not a file: " + file);
    }

    if (!"jrebel".equals(JarUtil.getJarSpecificationTitle(file))) {
      throw new IllegalArgumentException("The specified file is not a valid jrebel.jar");
    }

    this.file = file;
  }

  /**
   * Each field is read from the manifest only while it is still null, so a null result is retried
   * on the next call, and the label is rebuilt on every call. Example: implementation "griffin"
   * with specification "7.0.0-SNAPSHOT" gives "JRebel Agent 7.0.0-SNAPSHOT (" followed by the
   * converted build timestamp and ")". Any exception is logged and replaces the label with an
   * error marker.
   */
  private void cacheJarVersionInfo() {
    try {
      if (specificationVersion == null) {
        specificationVersion = JarUtil.getJarSpecificationVersionString(file);
      }

      if (implementationVersion == null) {
        implementationVersion = JarUtil.getJarImplementationVersionString(file);
      }

      if (jrebelImplementation == null) {
        jrebelImplementation = JarUtil.getJRebelImplementation(file);
      }

      // Prepare human readable version info
      StringBuilder result = new StringBuilder();
      if (jrebelImplementation != null && "griffin".equalsIgnoreCase(jrebelImplementation.trim())) {
            result.append("JRebel Agent ");
      } else {
        result.append("Legacy Agent ");
      }
      if (specificationVersion != null) {
        // An empty version is shown as "<EMPTY>" so that the label does not end in a bare prefix.
        result.append(specificationVersion.isEmpty() ? "<EMPTY>" : specificationVersion);
        if (specificationVersion.trim().toLowerCase(Locale.ENGLISH).endsWith("-snapshot")) {
          result
            .append(" (").append(JarUtil.jrebelBuildTimestamp2HumanView(implementationVersion))
            .append(')');
        }
      }
      humanReadableVersionInfo = result.toString();
    } catch (Exception ex) {
      log.error("Can't get info from JRebel JAR", ex);
      humanReadableVersionInfo = "<CAN'T RECOGNIZE FOR ERROR, SEE LOG!>";
    }
  }

  public File getFile() {
    return file;
  }

  /**
   * Returns the copy made by copyTo once one exists, and the original file otherwise; it locks on
   * the same monitor as copyTo so it sees a completed copy.
   */
  public File getCopiedFile() {
    synchronized (file) {
      return copiedFile != null ? copiedFile : file;
    }
  }

  /**
   * Copies only once per instance, so later calls return the first copy even when they pass a
   * different destDir. An existing jrebel.jar in destDir is deleted first. An IOException is
   * rethrown unchecked, and copiedFile then stays null.
   */
  protected File copyTo(File destDir) {
    synchronized (file) {
      // Already copied
      if (copiedFile != null) {
        return copiedFile;
      }
      try {
        File destFile = new File(destDir, "jrebel.jar");
        if (destFile.exists()) {
          destFile.delete();
        } else {
          if (!destDir.exists()) destDir.mkdirs();
        }
        FileUtils.copyFile(file, destFile);
        copiedFile = destFile;
        return copiedFile;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Returns true when there is no source lib or the copy succeeded, and false on any exception. If
   * the destination lib exists and every regular source file has a same-named file there with
   * equal CRC32, it is left untouched; otherwise it is deleted and refilled. Extra files in the
   * destination never trigger a recopy.
   */
  private static boolean copyLibFolderIfChanged(File srcFolder, File dstFolder) {
    final File from = new File(srcFolder, "lib");
    final File to = new File(dstFolder, "lib");
    if (!from.isDirectory()) {
      // no folder to copy
      return true;
    }
    try {
      // check, if we must delete content of destination lib folder
      if (to.isDirectory()) {
        boolean recreate = false; // by default, we have not to recreate /lib folder
        for (File f : from.listFiles()) {
          if (f.isFile()) {
            long orig = FileUtils.checksumCRC32(f);
            File d = new File(to, f.getName());
            if (!d.isFile() || orig != FileUtils.checksumCRC32(d)) {
              recreate = true;
              break;
            }
          }
        }
        if (recreate) {
          FileUtils.deleteDirectory(to);
        } else {
          return true;
        }
      }

      // check if dir exists, if no then create
      if (!to.mkdirs()) {
        if (to.isDirectory()) {
          // Clean up existing dir
          FileUtils.cleanDirectory(to);
        }
      } else {
        to.deleteOnExit();
      }

      log.info("Copy /lib folder content: " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());
      // Only regular files are copied, so subdirectories of lib are skipped, and each copy is
      // scheduled for deletion when the JVM exits.
      for (File f : from.listFiles()) {
        if (f.isFile()) {
          File newone = new File(to, f.getName());
          FileUtils.copyFile(f, newone);
          newone.deleteOnExit();
          log.info("Copied " + f.getName() + " to " + newone.getAbsolutePath());
        }
      }
      return true;
    } catch (Exception ex) {
      log.error(ex);
      return false;
    }
  }


  /**
   * Task to move JRebel agent to temporary folder path without spaces
   *
   * @param originalAgent original agent
   * @param copyJrebelIfPathHasSpaces Do preprocess or not
   * @return new agent path if got errors or copyJrebelIfPathHasSpaces == false then originalPath
   */
  public static synchronized File preprocessAgent(File originalAgent, boolean copyJrebelIfPathHasSpaces) throws IOException {
    // Null input yields null. The agent is returned unchanged unless copying was requested and its
    // absolute path contains a space.
    if (originalAgent == null) {
      return null;
    }
    if (!copyJrebelIfPathHasSpaces || !doesHaveSpacesInPath(originalAgent)) {
      return originalAgent;
    }

    log.info("The JRebel agent path contains a space char in its path and a user has requested make its nonspaced copy");
    // A previous copy is reused only while it is still a file and its CRC32 equals the current
    // agent's; a mismatch falls through to a fresh copy in a new folder.
    if (lastCopyOfNonSpacedAgent != null && lastCopyOfNonSpacedAgent.isFile()) {

      log.info("Detected path to copy of JRebel agent");
      long checkSumOriginal = FileUtils.checksumCRC32(originalAgent);
      long checkSumCopy = FileUtils.checksumCRC32(lastCopyOfNonSpacedAgent);

      if (checkSumOriginal == checkSumCopy) {
        // Got already created copy
        log.info("CRC32 of current JRebel agent equals the detected copy [" + lastCopyOfNonSpacedAgent + ']');
        // Make sure, that there are also /lib directory
        if (!copyLibFolderIfChanged(originalAgent.getParentFile(), lastCopyOfNonSpacedAgent.getParentFile())) {
          throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" + lastCopyOfNonSpacedAgent.getParent() + ']');
        }
        return lastCopyOfNonSpacedAgent;
      }
    }

    log.info("Find accesible non-spaced folder to place a copy of JRebel agent");
    File tempFolder = findNonSpacedAccessibleFolder();
    // If no folder is found, the spaced original is returned instead of failing.
    if (tempFolder == null) {
      // This is last possibility to cope with spaces in JRebel agent path.
      log.error("Can;t find any appropriate folder without spaces in path, the original path will be returned: " + originalAgent);
      return originalAgent;
    }

    log.info("Found the folder "+tempFolder);

    // Create distinct name
    tempFolder = new File(tempFolder, ".jr" + Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.ENGLISH));
    // Create temp folder
    if (!tempFolder.isDirectory() && !tempFolder.mkdirs()) {
      throw new IOException("Can't create temporary folder [" + tempFolder.getAbsolutePath() + ']');
    }

    // The folder is registered before its content because deleteOnExit runs in reverse order of
    // registration, so the files inside are removed first and the folder can then be deleted.
    tempFolder.deleteOnExit();
    File copyOfAgent = new File(tempFolder, originalAgent.getName());

    log.info("Making copy of the current agent to " + copyOfAgent);
    FileUtils.copyFile(originalAgent, copyOfAgent);
    copyOfAgent.deleteOnExit();

    // Copy /lib folder content
    if (!copyLibFolderIfChanged(originalAgent.getParentFile(), tempFolder)) {
      throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" + tempFolder.getAbsolutePath() + ']');
    }

    // This is set only after both the agent copy and the lib copy succeed, so a failed attempt
    // leaves the earlier copy to be checked next time.
    lastCopyOfNonSpacedAgent = copyOfAgent;
    return copyOfAgent;
  }

  private static boolean doesHaveSpacesInPath(File file) throws IOException {
    return file.getAbsolutePath().indexOf(' ') >= 0;
  }

  private static boolean isRWXFolder(File file) throws IOException {
    // Execute permission is required as well, because a directory cannot be entered without it.
    return file.isDirectory() && file.canRead() && file.canWrite() && file.canExecute();
  }
  /**
   * Finds JRebel temporary folder without spaces in path.
   * @return file path to temporary folder, that has no spaces in path or null, if we didn't find that kind of folder.
   * @throws IOException
   */
  private static File findNonSpacedAccessibleFolder() throws IOException {
    // A set property wins outright: the folder is created if missing and returned even if creation
    // failed or its path contains spaces.
    String nonspaced = System.getProperty(SYSTEMPROPERTY_NONSPACEDFOLDER);
    if (nonspaced != null) {
      log.info("Detected defined system property 'nonspaced.folder': " + nonspaced);
      File result = new File(nonspaced);
      if (!result.isDirectory() && !result.mkdirs()) {
        log.error("Can't make directory '" + result.getAbsolutePath() + '\'');
      }

      return result;
    }
    String[] pathStarts = new String[]{
      System.getProperty("java.io.tmpdir"),
      JRebelConfiguration.getConfigurationDirectory().getAbsolutePath(),
      System.getProperty("user.home")
    };

    File result = null;
    for (String source : pathStarts) {
      if (source != null) {
        result = new File(source);
        while (result != null && result.isDirectory() && (doesHaveSpacesInPath(result) || !isRWXFolder(result))) {
          result = result.getParentFile();
        }
        // A null result means the climb went past the root without a match, so the next candidate
        // is tried.
        if (result == null) {
          continue;
        }
        return result;
      }
    }

    return result;
  }

  public String getJRebelImplementation() {
    cacheJarVersionInfo();
    return jrebelImplementation;
  }

  public String getImplementationTitle() {
    return JarUtil.getJarImplementationTitle(file);
  }

  public String getImplementationVersionString() {
    cacheJarVersionInfo();
    return implementationVersion;
  }

  @NotNull
  public Version getVersion() {
    return JarUtil.getJarSpecificationVersion(file);
  }

  public String getVersionString() {
    cacheJarVersionInfo();
    return specificationVersion;
  }

  /**
   * The parts are concatenated directly, so a value that could not be read appears as "null" in
   * the text.
   */
  public String getFullVersionString() {
    cacheJarVersionInfo();
    return specificationVersion + " (" + implementationVersion + ")";
  }

  public String getHumanReadableVersionInfo() {
    cacheJarVersionInfo();
    return humanReadableVersionInfo;
  }
}
