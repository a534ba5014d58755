/*
 * Supplies an application held in a virtual file system as an AppSource rooted at one virtual
 * file. extract first finds a real file or directory behind the virtual root, then hands it to the
 * AppSource made by AppSourceUtil.fromFile. computeHash hashes the mapped archive when there is
 * one; otherwise it extracts to a temp directory and hashes the files there. isReady and getPath2
 * report on the root's URL.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.FileUtil;
import org.zeroturnaround.javarebel.jboss.JrVirtualFile;
import org.zeroturnaround.javarebel.jboss.VirtualFileAdapter;
import org.zeroturnaround.javarebel.support.ResourceUtils;

class VfsAppSource implements AppSource {

  private static final Logger log = LoggerFactory.getLogger("Remoting");

  private final JrVirtualFile root;

  public VfsAppSource(JrVirtualFile root) throws IOException {
    log.log("Creating new VFS AppSource: " + root.toURL().getPath());
    this.root = root;
  }

  // Touches every entry so that physical files get created, without descending into nested archives
  private void scanTree(JrVirtualFile entry, int depth) throws IOException {
    // The return value is ignored; the call is made for its effect. The depth check means the root
    // itself is descended into even when its name ends in .jar, .zip or .war.
    entry.getPhysicalFile();
    String entryName = entry.getName();
    if (depth > 0 && entry.isDirectory() && (entryName.endsWith(".jar") || entryName.endsWith(".zip") || entryName.endsWith(".war"))) {
      return;
    }
    for (JrVirtualFile child : entry.getChildren()) {
      scanTree(child, depth + 1);
    }
  }

  /**
   * Tries three ways to get a real location and stops at the first that exists. First it reads the
   * root URL as a file: URL, then it takes the parent's physical file plus the root's relative
   * path, and last it runs a full scanTree followed by the root's own physical file. Example: for
   * a root with no parent whose URL is not a file: URL, the first two steps leave physicalFile
   * null and only the third runs.
   */
  @Override
  public void extract(File newAppDir) throws IOException {
    long t = System.currentTimeMillis();

    URL url = root.toURL();
    File physicalFile = null;
    if (ResourceUtils.isFileURL(root.toURL())) {
      physicalFile = ResourceUtils.getFile(url);
    }
    if (physicalFile == null || !physicalFile.exists()) {
      JrVirtualFile parent = root.getParent();
      if (parent != null) {
        File parentFile = parent.getPhysicalFile();
        physicalFile = new File(parentFile, root.getPathNameRelativeTo(parent));
      }
    }
    if (physicalFile == null || !physicalFile.exists()) {
      this.scanTree(root, 0);
      physicalFile = root.getPhysicalFile();
    }

    log.log("extracting VFS: " + physicalFile + " (" + url + ") to " + newAppDir);
    // The extracted copy comes from the plain file or directory source, not from the virtual tree.
    AppSourceUtil.fromFile(physicalFile).extract(newAppDir);

    long t2 = System.currentTimeMillis();
    log.log("Extracting took: " + (t2 - t));
  }

  private void extractChildren(File newAppDir, JrVirtualFile virtualFile) throws IOException {
    for (JrVirtualFile child : virtualFile.getChildren()) {
      extractEntry(newAppDir, child);
    }
  }

  private void extractEntry(File newAppDir, JrVirtualFile child) throws IOException {
    if (child.isFile()) {
      copyFile(newAppDir, child);
    } else if (child.isDirectory()) {
      String name = child.getName();
      if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".war")) {
        extractArchive(newAppDir, child);
      } else {
        extractDirectory(newAppDir, child);
      }
    }
  }

  private void extractArchive(File newAppDir, JrVirtualFile child) throws IOException {
    extractDirectory(newAppDir, child);
    repackZip(new File(newAppDir, child.getPathNameRelativeTo(root)));
  }
  
  private void repackZip(File zip) throws IOException{
    Path zipPath = zip.toPath();
    File tempZip = File.createTempFile(zip.getName(), null);
    try (FileOutputStream zipFos = new FileOutputStream(tempZip);
      ZipOutputStream zipOut = new ZipOutputStream(zipFos)) {
      Files.walkFileTree(zipPath, new ZipFileVisitor(this, zipOut, zipPath));
    }
    Files.walk(zipPath)
      .sorted(Comparator.reverseOrder())
      .map(Path::toFile)
      .forEach(File::delete);
    Files.move(tempZip.toPath(), zipPath);
  }

  private void extractDirectory(File newAppDir, JrVirtualFile child) throws IOException {
    File dir = new File(newAppDir, child.getPathNameRelativeTo(root));
    log.log("Creating directory");
    dir.mkdirs();
    extractChildren(newAppDir, child);
  }

  private void copyFile(File newAppDir, JrVirtualFile child) throws IOException {
    File file = new File(newAppDir, child.getPathNameRelativeTo(root));
    log.log("Extracting " + child.getName() + " to " + file);
    FileUtil.copyAndClose(child.openStream(), file);
  }

  /**
   * Returns the path part of the root URL, or null after logging a warning if the URL cannot be
   * built.
   */
  @Override
  public String getPath2() {
    try {
      return root.toURL().getPath();
    } catch (MalformedURLException e) {
      log.warn("Getting url from {} failed with {}", root, e.getMessage());
      return null;
    }
  }

  /**
   * The quick path takes the MD5 of the archive that the mounts map points to. It applies only
   * when that mapping exists and is a regular file, and an exception while hashing drops to the
   * slow path. The slow path extracts the whole root into a timestamped directory under the run
   * temp folder and hashes every file. It leaves WEB-INF/lib/_wl_cls_gen.jar out of the result and
   * combines the rest.
   */
  @Override
  public String computeHash() {
    String mappedFile = VirtualFileAdapter.getArchiveForMounts(root.getPathName());
    File fileMapping = null;
    if (mappedFile != null) {
      fileMapping = new File(mappedFile);
      if (fileMapping.isFile()) {
        try {
          return HexDigestUtil.md5OfFile(fileMapping);
        } catch (Exception e) {
          //fall out of the if
        }
      } else {
        if (!fileMapping.exists()) {
          log.info("archivesByMounts contains an archive file mapping for '{}' to a non existent file '{}', quick hash calculation not possible", root.getPathName(), fileMapping);
        } else {
          log.info("archivesByMounts contains an archive file mapping for '{}' to a directory '{}', quick hash calculation not possible", root.getPathName(), fileMapping);
        }
      }
    } else {
      log.info("archivesByMounts does not contain an archive file mapping for '{}', quick hash calculation not possible", root.getPathName());
    }

    log.info("Falling back to default hash calculation method for '{}'", root.getPathName());
    File tmpDir = null;
    try {
      tmpDir = new File(TempIntegrationFactory.getInstance().getRunTemp(), "VfsAppSourceTemp-" + System.currentTimeMillis());
      extract(tmpDir);
      Map<String, String> hashCodes = RemotingHelper.getHashCodes(tmpDir, false);
      hashCodes.remove("WEB-INF/lib/_wl_cls_gen.jar");
      return AppSourceUtil.computeHash(hashCodes);
    } catch (Exception e) {
      log.error("Computing hash for directory {} failed with {} . Returning null", e);
      return null;
    }
    finally {
      // The temp directory is only scheduled for deletion, so it may outlive this call.
      if (tmpDir != null && tmpDir.exists()) {
        RemotingHelper.scheduleDeletion(tmpDir);
      }
    }
  }

  /**
   * True when the resource at the root URL exists; a URL that cannot be built counts as not ready.
   */
  @Override
  public boolean isReady() {
    try {
      return ClassPathUtil.urlResourceExists(root.toURL());
    } catch (MalformedURLException e) {
      return false;
    }
  }
}
