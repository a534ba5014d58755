/*
 * Stages one file of a remoting transaction and later installs it. The constructor places the
 * file's path under the app's classpath or resource prefix, inside both the transaction temp
 * directory and the deployment directory. It rejects paths that resolve outside either directory
 * and writes the content to the temp location unless the file is a delete. install, run at commit,
 * removes any existing target. It then either drops the path from the app's hash map, or moves the
 * temp file into place, records the new hash and checks it against the target's MD5.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.RebelFile;

class TransactionFile {
  final RebelFile file;

  private final File tempFile;

  private final File targetFile;

  private final File targetDir;

  /**
   * Taken from the singleton at construction; install registers each added path with it.
   */
  private RemotingLicensingManager journal;
    final RemotingTransaction transaction;

    /**
     * @param transaction the owning transaction
     * @param file the file that needs to added/deleted
     * @throws RuntimeException if temp file can't be stored.
     */
  public TransactionFile(RemotingTransaction transaction, RebelFile file) {
      this.transaction = transaction;
    this.journal = RemotingLicensingManager.getInstance();
    this.file = file;

    // temp file
    String tempPath = tempPathFor(file);
    this.tempFile = new File(transaction.tempDir, tempPath);

    // target file
    this.targetFile = new File(transaction.targetDir, tempPath);
    this.targetDir = targetFile.getParentFile();

    try {
      // Compares canonical paths, so a path like ../../x that leaves either base directory fails
      // here, before anything is written.
      if (!isInside(transaction.tempDir, this.tempFile) || !isInside(transaction.targetDir, this.targetFile)) {
        throw new RuntimeException("Path is outside of the deployment directory: " + file.getPath());
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // write file to the temp dir
    if (!file.isDelete()) // do not store dummy file contents if the file is going to be deleted
    {
      ensureDir(this.tempFile.getParentFile());
      try {
        FileUtil.writeStreamToFile(file.getInputStream(), this.tempFile);
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Takes the file from temp folder and copies/moves to the target folder
   * First the old file, if any, is deleted.
   */
  public void install() {
    // The old target is deleted for adds and deletes alike; for a delete this is the only change
    // on disk.
    if (targetFile.exists()) {
      targetFile.delete();
    }

    // Classpath files update the app's class hash map; all others update its web hash map.
    Map hashes = file.isClasspath() ? transaction.app.getClassHashes() : transaction.app.getWebHashes();

    if (file.isDelete()) {
      RemotingTransaction.logger.echo("Deleting " + file.getPath());
      // A path missing from the map is only reported, and the delete still goes ahead.
      Object removed = hashes.remove(file.getPath());
      if (removed == null) {
        RemotingTransaction.logger.echo("Error: File is missing!");
      }
    } else {
      RemotingTransaction.logger.echo("Adding/Updating " + file.getPath());
      FileUtil.ensureDirectory(targetDir);
      journal.registerPath(file.getPath());
      // A rename can fail, e.g. across file systems, so copying is the fallback.
      boolean moved = tempFile.renameTo(targetFile);
      if (!moved) {
        RemotingTransaction.logger.log("Move failed, trying copying");
        moved = moveOrCopy(tempFile, targetFile);
      }
      if (moved) {
        // The hash recorded is the one the file carries. The MD5 check afterwards only logs a
        // mismatch and does not undo the install. If both move and copy fail, the hashes stay
        // unchanged.
        targetFile.setLastModified(System.currentTimeMillis());
        hashes.put(file.getPath(), file.getHash());
        try {
          String fileHash = FileUtil.md5Hex(targetFile);
          if (file.getHash().equals(fileHash)) {
            RemotingTransaction.logger.log("File moving successful. New hash is " + fileHash);
          } else {
            RemotingTransaction.logger.echo("Error: File hashes do not match! Expected " + file.getHash() + ", but got " + fileHash);
          }
        } catch (Exception e) {
          RemotingTransaction.logger.errorEcho(e);
        }
      }
    }
  }

  /**
   * Copies, then deletes the temp file. Returns false and logs an error when the temp file is
   * missing or the copy throws IOException.
   */
  private boolean moveOrCopy(File tempFile2, File targetFile2) {
    if (tempFile2.exists()) {
      try {
        targetFile2.createNewFile();
        FileUtil.copyFile(tempFile2, targetFile2);
        tempFile2.delete();
        return true;
      } catch (IOException e) {
        RemotingTransaction.logger.echo("Error: Unable to create file " + targetFile2);
      }
    } else {
      RemotingTransaction.logger.echo("Error: Temp file missing!");
    }
    return false;
  }

  /**
   * Relative path of the file under its classpath or resource prefix,
   * using the platform path separator.
   */
  private String tempPathFor(RebelFile file) {
    return joinPath((file.isClasspath() ? transaction.app.getClassPathPrefix() : transaction.app.getResourcePathPrefix()), file.getPath());
  }

  /**
   * Puts exactly one slash between the parts by adding one to the parent and trimming one leading
   * and one trailing slash from the child. For example, WEB-INF/ and /a/b/ give WEB-INF/a/b before
   * separators are converted.
   */
  private String joinPath(String parent, String child) {
    if (parent.endsWith("/") == false) {
      parent = parent + "/";
    }
    if (child.startsWith("/")) {
      child = child.substring(1);
    }
    if (child.endsWith("/")) {
      child = child.substring(0, child.length() - 1);
    }
    return toNativeSeparators(parent + child);
  }

  private String toNativeSeparators(String path) {
    return path.replace('/', File.separatorChar);
  }

  /**
   * Appending the separator stops a sibling such as /deploy2 from matching base /deploy.
   */
  private static boolean isInside(File baseDir, File child) throws IOException {
    String basePath = baseDir.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    return child.getCanonicalPath().startsWith(basePath);
  }

  private void ensureDir(File dir) {
    // Locks on the shared app object so that files staged at the same time do not race on creating
    // directories.
    synchronized (transaction.app) // this is for multithreading
    {
      if (!dir.exists()) {
        dir.mkdirs();
      }
    }
  }
}
