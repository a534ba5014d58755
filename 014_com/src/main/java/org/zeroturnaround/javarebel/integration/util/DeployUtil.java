package org.zeroturnaround.javarebel.integration.util;

import com.talnolio.javarebel.ZipUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Utility class for deploying archives.
 *
 */
public class DeployUtil {

  private static final Logger log = org.zeroturnaround.javarebel.LoggerFactory.getInstance();

  /**
   * This class never synchronizes on this monitor itself.
   */
  public static final Object LIVEREBEL_DEPLOY_LOCK = new Object();

  /**
   * Copies the source file to the deployment directory with given context
   *
   * @param source
   *        the source file to deploy
   * @param destinationDirectory
   *        the directory where deployment files reside
   * @param contextPath
   *        the context to deploy to
   * @return the file that was created
   * @throws IOException
   *         in case copying fails somehow
   * @throws IllegalArgumentException
   *         in case source is null
   * @throws IllegalArgumentException
   *         in case destinationDirectory is null
   */
  public static File copyFileToDirectory(File source, File destinationDirectory, String contextPath) throws IOException {
    File dest = getDeploymentFile(source, destinationDirectory, contextPath);
    FileUtil.copyFile(source, dest);
    return dest;
  }

  public static File getDeploymentFile(File source, File destinationDirectory, String contextPath) {
    return getDeploymentFile(source, destinationDirectory, contextPath, null);
  }

  /**
   * "/shop/" with suffix ".host1" and "app.war" gives "shop.host1.war". With no extension the name
   * is just "shop" and the suffix is dropped. When both are null, the source name is kept.
   * contextPath must not be null if a suffix is given.
   */
  public static File getDeploymentFile(File source, File destinationDirectory, String contextPath, String contextSuffix) {
    if (source == null) {
      throw new IllegalArgumentException("Source file must be provided.");
    }
    if (destinationDirectory == null) {
      throw new IllegalArgumentException("Destination directory must be provided.");
    }
    String filename;
    // no context
    if (contextPath == null && contextSuffix == null) {
      filename = source.getName();
    } else {
      // Only one leading and one trailing slash are removed: "//a/" becomes "/a".
      if (contextPath.startsWith("/")) {
        contextPath = contextPath.substring(1);
      }
      // Check whether contextPath doesn't end with the separator.
      if (contextPath.endsWith("/")) {
        contextPath = contextPath.substring(0, contextPath.length() - 1);
      }

      String ext = FileUtil.getExtension(source);
      String suffix = (contextSuffix == null) ? "" : sanitizeFilename(contextSuffix);

      filename = (ext == null) ? contextPath : contextPath + suffix + "." + ext;
    }

    return new File(destinationDirectory, filename);
  }

  private static String sanitizeFilename(String contextSuffix) {
    // Replaces characters not allowed in file names on common platforms: "a:b/c" becomes "a_b_c".
    return contextSuffix.replaceAll("[:\\\\/*?|<>]", "_");
  }

  /**
   * Matching is by exact path text, so "a/b" and "a/./b" are separate entries.
   */
  private static final Collection<String> deployments = Collections.synchronizedCollection(new HashSet<String>());

  public static void markDeployment(File file) {
    markDeployment(file.getPath());
  }

  public static void markDeployment(String path) {
    deployments.add(path);

    if (log.isEnabled()) {
      log.log("Marked " + path);
    }
  }

  public static boolean unmarkDeploymentURL(String url) {
    try {
      // The string is parsed as a URL first; malformed input is logged and reported as false.
      return unmarkDeployment(ResourceUtils.getFile(new URL(url)).getPath());
    } catch (Exception e) {
      log.error(e);
    }
    return false;
  }

  public static boolean unmarkDeploymentURL(URL url) {
    try {
      String path = ResourceUtils.getFile(url).getPath();
      return unmarkDeployment(path);
    } catch (Exception e) {
      log.error(e);
    }
    return false;
  }

  public static boolean unmarkDeployment(File file) {
    return unmarkDeployment(file.getPath());
  }

  public static boolean unmarkDeployment(String path) {
    boolean unmarked = deployments.remove(path);

    if (log.isEnabled()) {
      log.log("Unmarked " + path + " (" + unmarked + ")");
    }
    return unmarked;
  }

  public static boolean isMarkedDeployment(String path) {
    boolean contains = deployments.contains(path);

    if (log.isEnabled()) {
      log.log("Is marked " + path + " (" + contains + ")");
    }

    return contains;
  }

  /**
   * This method copies original war to default deployment dir and adds Deploy
   * Descriptor to it
   *
   * @param original
   *        original war file
   * @param defaultDeploymentDir
   *        default deployment directory
   * @param contextPath
   *        context path where to deploy application
   * @param virtualHost
   *        virtualhost where to deploy application
   * @param info
   *        appserver-specific Deploy Descriptor information.
   * @throws IOException
   *         if something goes wrong
   */
  public static File prepareAndMoveDeployment(
          File original, File defaultDeploymentDir, String contextPath,
          String virtualHost, String defaultContextPath, DeployDescriptorInfo info) throws IOException {
    if (defaultDeploymentDir == null) {
      throw new IllegalStateException("Default directory not set.");
    }
    String path = contextPath;

    // The root context is replaced by defaultContextPath for the file name only; the descriptor
    // still gets the original contextPath.
    if ("".equals(path) || "/".equals(path)) {
      path = defaultContextPath;
    }

    String contextSuffix = null;
    if (virtualHost != null) {
      // Archives ending in "ear", in any case, get no virtual host suffix in their name.
      if (!"ear".equalsIgnoreCase(FileUtil.getExtension(original))) {
        contextSuffix = "." + virtualHost;
      }
    }
    File dest = getDeploymentFile(original, defaultDeploymentDir, path, contextSuffix);
    // The descriptor is added to a temp copy so the source archive is never changed; only the
    // finished archive is copied to dest.
    File preparedToDeploy = File.createTempFile(original.getName() + "-wDeployDescriptor", null);
    preparedToDeploy.deleteOnExit();
    // copy original to temp dir;
    FileUtil.copyFile(original, preparedToDeploy);
    // add deploy descriptor to this copy
    log.log("Prepearing file " + preparedToDeploy + " based on " + original + " for deploying to context path " + contextPath + (virtualHost == null ? "" : " on virtual host " + virtualHost)
            + " - adding deploy descriptor");
    addDeployDescriptor(preparedToDeploy, contextPath, virtualHost, info);
    // Marked before the copy, so isMarkedDeployment already returns true while dest is being
    // written.
    markDeployment(dest);
    log.log("Moving prepeared file " + preparedToDeploy + " to " + dest);
    FileUtil.copyFile(preparedToDeploy, dest);
    preparedToDeploy.delete();
    return dest;
  }

  private static String getNormalizedContextPath(String contextPath) {
    // "app" becomes "/app"; null and values already starting with "/" are returned unchanged and
    // untrimmed.
    if (contextPath != null && !contextPath.startsWith("/")) {
      contextPath = "/" + contextPath.trim();
    }
    return contextPath;
  }

  private static void writeStringToFile(File file, String contents) throws IOException {
    FileWriter fw = new FileWriter(file);
    try {
      fw.write(contents);
      fw.flush();
      fw.close();
    } finally {
      if (fw != null) {
        fw.close();
      }
    }
  }

  private static void addDeployDescriptor(File original, String contextPath, String virtualHost,
          DeployDescriptorInfo info) {
    String contents = info.getDescriptorContent(virtualHost, getNormalizedContextPath(contextPath));
    String ddPath = info.getDeployDescriptorPath();

    File descriptorFile;
    try {
      descriptorFile = File.createTempFile(original.getName() + "-DeployDescriptor.xml", null);
      descriptorFile.deleteOnExit();
      writeStringToFile(descriptorFile, contents);
    } catch (IOException e) {
      throw new RuntimeException("Failed to write JBoss deployment description to temp file " + ddPath, e);
    }

    // ZipUtil writes the result to original from tmpOriginal, so the archive is moved aside first;
    // if the rename fails, the archive is left as it was.
    File tmpOriginal = new File(original.getPath() + ".tmp");
    if (!original.renameTo(tmpOriginal)) {
      throw new RuntimeException("Failed to rename " + original + " to " + tmpOriginal + " to add " + ddPath + " to it");
    } else {
      // An existing descriptor entry is replaced from the temp file; otherwise the content is
      // added as bytes in the platform default charset.
      if (ZipUtil.hasEntry(tmpOriginal, ddPath)) {
        ZipUtil.replaceEntry(tmpOriginal, ddPath, descriptorFile, original);
      } else {
        ZipUtil.addEntry(tmpOriginal, ddPath, contents.getBytes(), original);
      }
      descriptorFile.delete();
      tmpOriginal.delete();
    }
  }

  /**
   * Interface that describes deploy descriptor of specific appserver.
   */
  public static interface DeployDescriptorInfo {
    /**
     * @return Path to Deploy Descriptor file withing archive.
     */
    String getDeployDescriptorPath();

    /**
     * @param virtualHost
     * @param contextPath
     * @return Content of the Deploy Descriptor.
     */
    String getDescriptorContent(String virtualHost, String contextPath);
  }

}
