/*
 * Exposes a JBoss VFS virtual file as an AppSource that can be extracted, hashed, located by URL
 * path and checked for existence. Extraction resolves a physical file for the virtual file and
 * hands it to the file-based extractor. Hashing first tries the archive behind the VFS mount, and
 * otherwise extracts to a temporary directory and hashes the extracted files. The helper methods
 * copy a virtual tree entry by entry and repack archive-named directories into zip files through
 * ZipFileVisitor.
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

/**
 * VfsAppSource is an AppSource built from VFS.
 */
class VfsAppSource implements AppSource {
  private final static Logger logger = LoggerFactory.getLogger("Remoting");
  private final JrVirtualFile virtualFile;

  public VfsAppSource(JrVirtualFile virtualFile) throws IOException {
    logger.log("Creating new VFS AppSource: " + virtualFile.toURL().getPath());
    this.virtualFile = virtualFile;
  }
  
  /**
   * Walks the tree so each entry's physical file is resolved. The root at level 0 is always
   * descended, even if named like an archive. Deeper directories ending in .jar, .zip or .war are
   * resolved, but their children are not visited. For app.war/WEB-INF/lib/x.jar, x.jar sits at
   * level 3, so it is resolved and its contents are skipped.
   */
  private void touchFiles(JrVirtualFile virtualFile, int level) throws IOException {
    // resolving the physical file may be a heavyweight operation
    virtualFile.getPhysicalFile();
    String virtualFileName = virtualFile.getName();
    
    // nested archives are not descended into
    if (level > 0 &&
        virtualFile.isDirectory() &&
        (virtualFileName.endsWith(".jar") || 
         virtualFileName.endsWith(".zip") || 
         virtualFileName.endsWith(".war"))) {
      return;
    }

    for (JrVirtualFile childVf : virtualFile.getChildren()) {
      touchFiles(childVf, level + 1);
    }
  }

  /**
   * Tries three ways to find the physical file, each only if the previous one gave none or a
   * missing file. First the file URL itself, then the parent's physical file joined with the
   * relative path, and finally resolving the whole tree before asking the virtual file again.
   */
  @Override
  public void extractTo(File dst) throws IOException {
    final long start = System.currentTimeMillis();
    final URL url = virtualFile.toURL();
    File physicalFile = null;
    if (ResourceUtils.isFileURL(virtualFile.toURL())) {
      physicalFile = ResourceUtils.getFile(url);
    }
    if (physicalFile == null || !physicalFile.exists()) {
      final JrVirtualFile parent = virtualFile.getParent();
      if (parent != null) {
        final File parentPhysicalFile = parent.getPhysicalFile();
        physicalFile = new File(parentPhysicalFile, virtualFile.getPathNameRelativeTo(parent));
      }
    }
    
    if (physicalFile == null || !physicalFile.exists()) {
      this.touchFiles(this.virtualFile, 0);
      physicalFile = virtualFile.getPhysicalFile();
    }
    
    logger.log("extracting VFS: " + physicalFile + " (" + url + ") to " + dst);
    ResourceHelper.forFile(physicalFile).extractTo(dst);

    final long end = System.currentTimeMillis();
    logger.log("Extracting took: " + (end - start));
  }

  private void extractChildren(File dst, JrVirtualFile dir) throws IOException {
    for (JrVirtualFile vf : dir.getChildren()) {
      extractEntry(dst, vf);
    }
  }

  /**
   * Regular files are copied, and directories ending in .jar, .zip or .war are extracted and then
   * replaced by a zip file. Other directories are created and recursed into. An entry that is
   * neither a file nor a directory is skipped.
   */
  private void extractEntry(File dst, JrVirtualFile entry) throws IOException {
    if (entry.isFile()) {
      copyFile(dst, entry);
    } else if (entry.isDirectory()) {
      String name = entry.getName();
      if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".war")) {
        extractArchive(dst, entry);
      } else {
        extractDirectory(dst, entry);
      }
    }
  }

  private void extractArchive(File dst, JrVirtualFile dir) throws IOException {
    extractDirectory(dst, dir);
    repackArchive(new File(dst, dir.getPathNameRelativeTo(virtualFile)));
  }

  /**
   * Zips the directory into a temp file, deletes the directory tree, then moves the zip to the
   * directory's old path, so dst/lib/a.jar turns from a directory into a file. Reverse path order
   * deletes children before their parents, which must be empty to be deleted.
   */
  private void repackArchive(File dir) throws IOException {
    Path dirNIO = dir.toPath();
    File unpacked = File.createTempFile(dir.getName(), null);

    try (FileOutputStream fos = new FileOutputStream(unpacked);
        ZipOutputStream zos = new ZipOutputStream(fos);) {
      Files.walkFileTree(dirNIO, new ZipFileVisitor(this, zos, dirNIO));
    }

    Files.walk(dirNIO).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    Files.move(unpacked.toPath(), dirNIO);
  }

  private void extractDirectory(File dst, JrVirtualFile dir) throws IOException {
    // Paths are taken relative to the root virtual file, not to dir, so the full nesting is kept
    // under dst.
    File directory = new File(dst, dir.getPathNameRelativeTo(virtualFile));
    logger.log("Creating directory");
    directory.mkdirs();
    extractChildren(dst, dir);
  }

  private void copyFile(File dst, final JrVirtualFile file) throws IOException {
    File copy = new File(dst, file.getPathNameRelativeTo(virtualFile));
    logger.log("Extracting " + file.getName() + " to " + copy);
    FileUtil.copyAndClose(file.openStream(), copy);
  }

  /**
   * Returns null, after a warning, when the virtual file's URL is malformed.
   */
  @Override
  public String getPath2() {
    try {
      return this.virtualFile.toURL().getPath();
    } catch (MalformedURLException e) {
      logger.warn("Getting url from {} failed with {}", this.virtualFile, e.getMessage());
      return null;
    }
  }

  /**
   * The quick path applies only when the mount maps to a regular file. An exception while hashing
   * that file falls through to the extraction method, and null is returned only if extraction
   * fails too.
   */
  @Override
  public String computeHash() {
    final String virtualFilePath = this.virtualFile.getPathName();
    final String vfsPath = VirtualFileAdapter.getArchiveForMounts(virtualFilePath);
    if (vfsPath != null) {
      File f = new File(vfsPath);
      if (f.isFile()) {
        try {
          return HashUtil.hashFile(f);
        } catch (Exception e) {
          // fall back to the default hash calculation below
        }
      } else {
        if (!f.exists()) {
          logger.info("archivesByMounts contains an archive file mapping for '{}' to a non existent file '{}', quick hash calculation not possible",
              this.virtualFile.getPathName(), f);
        } else {
          logger.info("archivesByMounts contains an archive file mapping for '{}' to a directory '{}', quick hash calculation not possible",
              this.virtualFile.getPathName(), f);
        }
      }
    } else {
      logger.info("archivesByMounts does not contain an archive file mapping for '{}', quick hash calculation not possible", this.virtualFile.getPathName());
    }

    logger.info("Falling back to default hash calculation method for '{}'", this.virtualFile.getPathName());

    File dir = null;
    try {
      // The timestamp suffix gives each call its own directory name. The directory is removed in
      // finally whether hashing succeeded or not.
      dir = new File(TempIntegrationFactory.getInstance().getRunTemp(), "VfsAppSourceTemp" + '-' + System.currentTimeMillis());
      this.extractTo(dir);
      Map<String, byte[]> files = FileHashes.collect(dir, false);
      // This entry is dropped before hashing, so its contents never affect the result.
      files.remove("WEB-INF/lib/_wl_cls_gen.jar");
      return ResourceHelper.hashFiles(files);
    } catch (Exception e) {
      logger.error("Computing hash for directory {} failed with {} . Returning null", e);
      return null;
    } finally {
      if (dir != null && dir.exists()) {
        FileHashes.deleteRecursively(dir);
      }
    }
  }

  /**
   * A malformed URL is reported as not existing rather than thrown.
   */
  @Override
  public boolean exists() {
    try {
      return RebelUtil.urlResourceExists(this.virtualFile.toURL());
    } catch (MalformedURLException e) {
      return false;
    }
  }

}
