/*
 * Builds deployment file names, copies archives into a deployment directory with a deploy
 * descriptor injected, and tracks paths this code has deployed. prepareAndMoveDeployment copies
 * the source archive to a temp file and writes the descriptor from DeployDescriptorInfo into it
 * through ZipUtil. It then marks the target path and copies the result into place. The mark set
 * lets other code ask isMarkedDeployment whether a path came from here, and the mark is recorded
 * before the final copy.
 */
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

public class DeployUtil
{
  private static final Logger log;
  /**
   * Shared monitor for callers to synchronise deploy actions on; nothing in this class locks on
   * it.
   */
  public static final Object LIVEREBEL_DEPLOY_LOCK;
  
  static { log = LoggerFactory.getInstance();

    LIVEREBEL_DEPLOY_LOCK = new Object();
  }


  /**
   * Copies a file into a directory under its deployment name.
   */
  public static File copyFileToDirectory(File file, File toDir, String deploymentPath) throws IOException
  {
    File deploymentFile = getDeploymentFile(file, toDir, deploymentPath);
    FileUtil.copyFile(file, deploymentFile);
    return deploymentFile;
  }

  public static File getDeploymentFile(File file, File toDir, String path)
  {
    return getDeploymentFile(file, toDir, path, null);
  }

  public static File getDeploymentFile(File file, File toDir, String path, String suffix)
  {
    if (file == null)
      throw new IllegalArgumentException("Source file must be provided.");
    if (toDir == null)
      throw new IllegalArgumentException("Destination directory must be provided.");
    String deploymentName;
    // With neither path nor suffix, the source file keeps its own name.
    if (path == null && suffix == null)
    {
      deploymentName = file.getName();
    } else
    {
      // Leading and trailing slashes are dropped so the path becomes a single name under toDir.
      if (path.startsWith("/"))
        path = path.substring(1);
      if (path.endsWith("/"))
        path = path.substring(0, path.length() - 1);
      String ext = FileUtil.getExtension(file);
      suffix = suffix == null ? "" : sanitizeFilename(suffix);
      // Example: path "/shop/", suffix ".a:b" and source app.war give "shop.a_b.war". Without an
      // extension the name is just "shop" and the suffix is dropped.
      deploymentName = ext == null ? path : path + suffix + "." + ext;
    }
    return new File(toDir, deploymentName);
  }

  private static String sanitizeFilename(String name)
  {
    // Replaces each of : \ / * ? | < > with an underscore.
    return name.replaceAll("[:\\\\/*?|<>]", "_");
  }

  /**
   * Paths are stored as strings and compared exactly, so the same file spelled differently is not
   * matched.
   */
  private static final Collection deployments = Collections.synchronizedCollection(new HashSet());

  public static void markDeployment(File dir)
  {
    markDeployment(dir.getPath());
  }

  public static void markDeployment(String path)
  {
    deployments.add(path);
    if (log.isEnabled())
      log.log("Marked " + path);
  }

  public static boolean unmarkDeploymentURL(String url)
  {
    try
    {
      // The string is parsed as a URL and turned into a file path before unmarking; any failure is
      // logged and yields false.
      return unmarkDeployment(ResourceUtils.getFile(new URL(url)).getPath());
    } catch (Exception e)
    {
      log.error(e);
    }
    return false;
  }

  public static boolean unmarkDeploymentURL(URL url)
  {
    try
    {
      return unmarkDeployment(ResourceUtils.getFile(url).getPath());
    } catch (Exception e)
    {
      log.error(e);
    }
    return false;
  }

  public static boolean unmarkDeployment(File dir)
  {
    return unmarkDeployment(dir.getPath());
  }

  public static boolean unmarkDeployment(String path)
  {
    boolean result = deployments.remove(path);
    if (log.isEnabled())
      log.log("Unmarked " + path + " (" + result + ")");
    return result;
  }

  public static boolean isMarkedDeployment(String path)
  {
    boolean result = deployments.contains(path);
    if (log.isEnabled())
      log.log("Is marked " + path + " (" + result + ")");
    return result;
  }

  public static File prepareAndMoveDeployment(File deployment, File toDir, String contextPath, String virtualHost,
      String defaultDeploySubdir, DeployDescriptorInfo deployDescriptorInfo) throws IOException
  {
    if (toDir == null)
      throw new IllegalStateException("Default directory not set.");

    // A root context maps to defaultDeploySubdir, since it yields no usable name.
    String extension = contextPath;
    if ("".equals(extension) || "/".equals(extension))
      extension = defaultDeploySubdir;

    // The virtual host becomes a ".host" suffix, except for ear archives, which keep the plain
    // name.
    File archiveFile = getDeploymentFile(deployment, toDir, extension, virtualHost != null && !"ear".equalsIgnoreCase(FileUtil.getExtension(deployment)) ? ".".concat(virtualHost) : null);

    // prepare the deployment in a temp file before copying it to the target directory
    File prepearedArchive = File.createTempFile(deployment.getName() + "-wDeployDescriptor", null);
    prepearedArchive.deleteOnExit();
    FileUtil.copyFile(deployment, prepearedArchive);

    log.log("Prepearing file " + prepearedArchive + " based on " + deployment + " for deploying to context path " + contextPath + (virtualHost != null ? " on virtual host " + virtualHost : "") + " - adding deploy descriptor");
    addDeployDescriptor(prepearedArchive, contextPath, virtualHost, deployDescriptorInfo);

    // mark the future file
    markDeployment(archiveFile);

    log.log("Moving prepeared file " + prepearedArchive + " to " + archiveFile);
    FileUtil.copyFile(prepearedArchive, archiveFile);
    prepearedArchive.delete();

    return archiveFile;
  }

  private static String getNormalizedContextPath(String contextPath)
  {
    // Example: "shop" becomes "/shop"; null and paths already starting with "/" are returned
    // unchanged.
    if (contextPath != null && !contextPath.startsWith("/"))
    {
      contextPath = "/".concat(contextPath.trim());
    }
    return contextPath;
  }

  private static void writeStringToFile(File file, String data) throws IOException
  {
    FileWriter writer = new FileWriter(file);
    try
    {
      writer.write(data);
      writer.flush();
      writer.close();
    } finally
    {
      if (writer != null)
      {
        writer.close();
      }
    }
  }

  /**
   * Rewrites deployedFile in place with the descriptor entry at info's path. Failures to write the
   * temp XML or to rename the archive surface as RuntimeException.
   */
  private static void addDeployDescriptor(File deployedFile, String contextPath, String virtualHost, DeployDescriptorInfo info)
  {
    // Create the String we will be adding
    String file = info.getDescriptorContent(virtualHost, getNormalizedContextPath(contextPath));

    String pathInArchive = info.getDeployDescriptorPath();

    File xml = null;
    try
    {
      // Write the String to a temp XML file
      xml = File.createTempFile(deployedFile.getName() + "-DeployDescriptor.xml", null);
      xml.deleteOnExit();
      writeStringToFile(xml, file);
    } catch (IOException e)
    {
      throw new RuntimeException("Failed to write JBoss deployment description to temp file " + pathInArchive, e);
    }

    // The archive is moved aside so ZipUtil can write the new version at the original path,
    // reading from the ".tmp" copy.
    File tmpDeployedFile = new File(deployedFile.getPath() + ".tmp");
    if (!deployedFile.renameTo(tmpDeployedFile))
    {
      throw new RuntimeException("Failed to rename " + deployedFile + " to " + tmpDeployedFile + " to add " + pathInArchive + " to it");
    }

    // An existing descriptor entry is replaced from the temp XML file; otherwise the string's
    // bytes are added as a new entry.
    if (ZipUtil.containsEntry(tmpDeployedFile, pathInArchive))
    {
      ZipUtil.replaceEntry(tmpDeployedFile, pathInArchive, xml, deployedFile);
    } else
    {
      ZipUtil.addEntry(tmpDeployedFile, pathInArchive, file.getBytes(), deployedFile);
    }
    // Clean up temp files
    xml.delete();
    tmpDeployedFile.delete();
  }
}
