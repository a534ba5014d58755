/*
 * Validates an agent jar when constructed and reads its manifest version fields lazily, caching
 * them until the file's modification time changes. It also copies the jar in two ways. copyTo
 * makes one per-instance copy into a given folder, under a lock on the file object. The static
 * preprocessAgent, when asked and when the path contains a space, copies the jar and its sibling
 * lib folder into a folder with no spaces in its path, and reuses the last such copy while CRC32
 * checksums match.
 */
package org.zeroturnaround.jrebel.client;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.JarUtil;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JRebelJar {

  private static final String SYSTEMPROPERTY_NONSPACEDFOLDER = "nonspaced.folder";

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(JRebelJar.class);
  private static final String JAR_NAME = "jrebel.jar";
  // the last copy of the agent placed in a folder without spaces in its path;
  // reused while its checksum matches the original agent
  private static File lastCopyOfNonSpacedAgent = null;

  private final File file;
  /**
   * Set at most once by copyTo and read by getCopiedFile, both while synchronized on file.
   */
  private File copiedFile = null;
  /**
   * Starts at 0, and File.lastModified returns 0 for a missing or unreadable file, so in that case
   * nothing is read and the version fields stay null.
   */
  private volatile long lastModified;
  private volatile String specificationVersion;
  private volatile String implementationVersion;

  private volatile String jrebelImplementation;

  public JRebelJar(File file) {
    // The checks run in order: null, not a regular file, then a manifest specification title other
    // than "jrebel"; each throws IllegalArgumentException.
    if (file == null) {
      throw new IllegalArgumentException("Expected " + JAR_NAME + ", but argument was null");
    } else if (!file.isFile()) {
      throw new IllegalArgumentException("Expected " + JAR_NAME + ", but argument was not a file: " + file);
    } else if (!"jrebel".equals(JarUtil.getJarSpecificationTitle(file))) {
      throw new IllegalArgumentException("The specified file is not a valid " + JAR_NAME);
    }
    this.file = file;
  }

  /**
   * Cache the data from META-INF as these values of the file change rarely.
   */
  private void cacheJarVersionInfo() {
    try {
      // lastModified is stored before the reads, so if one of them throws, it is not retried until
      // the file's timestamp changes again.
      if (lastModified != file.lastModified()) {
        lastModified = file.lastModified();
        specificationVersion = JarUtil.getJarSpecificationVersionString(file);
        implementationVersion = JarUtil.getJarImplementationVersionString(file);
        jrebelImplementation = JarUtil.getJRebelImplementation(file);
      }
    } catch (Exception ex) {
      // it just means that we cannot get info from the JAR and 
      // this shouldn't affect the cache
      log.error("Can't get info from JRebel JAR", ex);
    }
  }

  public File getFile() {
    return file;
  }

  public File getCopiedFile() {
    synchronized (file) {
      return copiedFile != null ? copiedFile : file;
    }
  }

  protected File copyTo(File destDir) {
    synchronized (file) {
      // Only the first call copies; later calls return that copy even when given a different
      // destDir.
      if (copiedFile != null) {
        return copiedFile;
      }

      try {
        File destFile = new File(destDir, JAR_NAME);

        // An old copy is deleted first; the folder is created only when no old copy exists and the
        // folder is missing.
        if (destFile.exists()) {
          destFile.delete();
        } else if (!destDir.exists()) {
          destDir.mkdirs();
        }

        FileUtils.copyFile(file, destFile);

        copiedFile = destFile;
        return copiedFile;
      } catch (IOException e) {
        // IOException is rethrown unchecked, so callers of copyTo see a RuntimeException.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Copy the files of the /lib folder to another place if their content was changed.
   *
   * @param srcFolder a parent folder of original /lib
   * @param dstFolder a parent folder of destination /lib
   * @return true on success or if there is no source /lib folder
   */
  private static boolean copyLibFolderIfChanged(
    File srcFolder, File dstFolder) {
    File from = new File(srcFolder, "lib");
    File to = new File(dstFolder, "lib");

    // Having no source lib folder counts as success because there is nothing to copy.
    if (!from.isDirectory()) return true;

    try {
      if (to.isDirectory())
      {
        boolean recreate = false;

        // Only top-level regular files are compared; any source file that is missing from the
        // destination or differs by CRC32 forces a full rebuild, and extra files in the
        // destination are ignored.
        for (File f : from.listFiles())
        {
          if (f.isFile())
          {
            long orig = FileUtils.checksumCRC32(f);
            File d = new File(to, f.getName());

            if (!d.isFile() || (orig != FileUtils.checksumCRC32(d)))
            {
              recreate = true;
              break;
            }
          }
        }

        if (recreate) FileUtils.deleteDirectory(to);
        else return true;
      }

      // mkdirs returns false when the folder already exists, which is then emptied; only a newly
      // created folder is registered for deletion on exit.
      if (!to.mkdirs())
      {
        if (to.isDirectory()) FileUtils.cleanDirectory(to);
      } else to.deleteOnExit();

      log.info("Copy /lib folder content: " + from.getAbsolutePath() + " -> " + to.getAbsolutePath());

      for (File f : from.listFiles())
      {
        if (f.isFile())
        {
          File newone = new File(to, f.getName());
          FileUtils.copyFile(f, newone);
          newone.deleteOnExit();
          log.info("Copied " + f.getName() + " to " + newone.getAbsolutePath()); 
        }
      }

      return true;
    } catch (Exception ex)
    {
      log.error(ex);
      return false;
    }
  }

  /**
   * Static synchronization guards lastCopyOfNonSpacedAgent; null input returns null, and the
   * original is returned when no copy was requested or the path has no space.
   */
  public static synchronized File preprocessAgent(File originalAgent, boolean copyJrebelIfPathHasSpaces) throws IOException {
    if (originalAgent == null) return null;

    if (copyJrebelIfPathHasSpaces && doesHaveSpacesInPath(originalAgent)) {
      log.info("The JRebel agent path contains a space char in its path and a user has requested make its nonspaced copy");

      if (null != lastCopyOfNonSpacedAgent && lastCopyOfNonSpacedAgent.isFile()) {
        // likely the copy of lastCopyOfNonSpacedAgent is in use
        log.info("Detected path to copy of JRebel agent");

        // The previous copy is reused only if its CRC32 equals the current agent's, and its lib
        // folder is synced again before return.
        long checkSumOriginal = FileUtils.checksumCRC32(originalAgent);
        long checkSumCopy = FileUtils.checksumCRC32(lastCopyOfNonSpacedAgent);

        if (checkSumOriginal == checkSumCopy) {
          log.info("CRC32 of current JRebel agent equals the detected copy [" + lastCopyOfNonSpacedAgent + ']');
          if (copyLibFolderIfChanged(originalAgent.getParentFile(), lastCopyOfNonSpacedAgent.getParentFile()))
            return lastCopyOfNonSpacedAgent;
          else
            throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" + lastCopyOfNonSpacedAgent.getParent() + ']');
        }
      }

      log.info("Find accesible non-spaced folder to place a copy of JRebel agent");

      File tempFolder = findNonSpacedAccessibleFolder();

      // When no suitable folder exists, the spaced original path is returned rather than failing.
      if (null == tempFolder) {
        log.error("Can;t find any appropriate folder without spaces in path, the original path will be returned: " + originalAgent);
        return originalAgent;
      }

      log.info("Found the folder " + tempFolder);

      // The subfolder name is ".jr" plus the current milliseconds in upper-case hex; for example
      // 255 ms gives ".jrFF".
      tempFolder = new File(tempFolder, ".jr" + Long.toHexString(System.currentTimeMillis()).toUpperCase(Locale.ENGLISH));

      if (!tempFolder.isDirectory() && !tempFolder.mkdirs()) throw new IOException("Can't create temporary folder [" + tempFolder.getAbsolutePath() + ']');

      // deleteOnExit deletes in reverse order of registration, so the lib files, the lib folder
      // and the agent copy, all registered later, are removed before this folder.
      tempFolder.deleteOnExit();

      File copyOfAgent = new File(tempFolder, originalAgent.getName());

      log.info("Making copy of the current agent to " + copyOfAgent);

      FileUtils.copyFile(originalAgent, copyOfAgent);
      copyOfAgent.deleteOnExit();

      if (copyLibFolderIfChanged(originalAgent.getParentFile(), tempFolder))
      {
        // The remembered copy changes only after the lib folder has been copied as well.
        lastCopyOfNonSpacedAgent = copyOfAgent;
        return lastCopyOfNonSpacedAgent;
      }
      else throw new IOException("Can't copy jrebel /lib subfolder to temporary folder [" + tempFolder.getAbsolutePath() + ']');
    }

    return originalAgent;
  }

  private static boolean doesHaveSpacesInPath(File file) throws IOException {
    // Only the space character is checked, not tabs or other whitespace.
    return file.getAbsolutePath().indexOf(' ') >= 0;
  }

  private static boolean isRWXFolder(File file)
      throws IOException {
    return file.isDirectory() &&
      file.canRead() &&
      file.canWrite() &&
      file.canExecute();

  }

  /**
   * Tries to find a folder without spaces in its path that the current user can access
   *
   * @return the found folder, or null if none was found
   */
  private static File findNonSpacedAccessibleFolder() throws IOException {
    // look for overriding folder from system property
    String nonspaced = System.getProperty(SYSTEMPROPERTY_NONSPACEDFOLDER);

    // A folder named by this property is returned as given, even if mkdirs fails, without the
    // space and access checks used below.
    if (null != nonspaced) {
      log.info("Detected defined system property 'nonspaced.folder': " + nonspaced);
      File result = new File(nonspaced);

      if (!result.isDirectory() && !result.mkdirs()) log.error("Can't make directory '" + result.getAbsolutePath() + '\'');

      return result;
    }

    // otherwise find appropriate folder
    String[] pathStarts = {
      JRebelConfiguration.getDefault().getTempDirectory().getAbsolutePath(),
      JRebelCommon.getUserHomeDir().getAbsolutePath(),
      System.getProperty("user.home")
      };

    File result = null;

    // Null entries are skipped, for example when user.home is not set.
    for (String source : pathStarts) if (null != source) {

      //noinspection ObjectAllocationInLoop
      result = new File(source);

      // walk up while the folder exists but has spaces in its path or is not accessible
      for (; null != result && result.isDirectory() && (doesHaveSpacesInPath(result) || !isRWXFolder(result)); result = result.getParentFile())
      {
      }

      // The walk stops at the first path that is not a directory, or that has no spaces and is
      // readable, writable and executable; for example /home/a b/tmp climbs to /home. Walking past
      // the root gives null, and the next candidate is tried.
      if (null != result) return result;
    }

    return result;
  }

  public String getJRebelImplementation() {
    cacheJarVersionInfo();
    return jrebelImplementation;
  }

  public String getImplementationTitle() {
    // Unlike the other manifest fields, the title is read from the jar on every call.
    return JarUtil.getJarImplementationTitle(file);
  }

  public String getImplementationVersionString() {
    cacheJarVersionInfo();
    return implementationVersion;
  }

  @NotNull
  public Version getVersion() {
    // Built from the cached specification version, which is null when the manifest could not be
    // read.
    return new Version(getVersionString());
  }

  public String getVersionString() {
    cacheJarVersionInfo();
    return specificationVersion;
  }

  public String getFullVersionString() {
    return String.format("%s (%s)", getVersionString(), getImplementationVersionString());
  }

  public boolean isGriffin() {
    // Exact, case-sensitive match against the implementation field of the manifest.
    return "Griffin".equals(getJRebelImplementation());
  }

  public String getHumanReadableVersionInfo() {
    StringBuilder result = new StringBuilder();

    if (!isGriffin()) {
      result.append("Legacy Agent ");
    } else {
      result.append("JRebel Agent ");
    }

    result.append(getVersionString());

    // Snapshot versions also show the build timestamp, formatted from the implementation version
    // string.
    if (getVersion().isSnapshot()) {
      result.append(" (").append(JarUtil.jrebelBuildTimestamp2HumanView(getImplementationVersionString())).append(')');
    }

    return result.toString();
  }

}
