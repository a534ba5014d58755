/*
 * Stages one file of a remoting transaction and applies it later. The constructor resolves the
 * file's path against the app's classpath or web directory, rejecting paths that climb above their
 * base. The resolved path is then used under both the transaction directory and the web directory,
 * and for non-deletes the content is written to the temp location. apply removes any existing
 * target, then either drops the file's hash for a delete or moves the temp file into place,
 * records the expected hash and compares it with the MD5 of the result.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.RebelFile;

class TransactionFile {

  private final RebelFile file;
  private final File tempFile;
  private final File targetFile;
  private final File targetDir;
  private RemotingLicensingManager manager;
  final RemotingTransaction transaction;

  public TransactionFile(RemotingTransaction transaction, RebelFile file) {
    this.transaction = transaction;
    this.manager = RemotingLicensingManager.getInstance();
    this.file = file;
    String targetPath = resolvePath(file);
    this.tempFile = new File(RemotingTransaction.dirOf(transaction), targetPath);
    this.targetFile = new File(RemotingTransaction.webDirOf(transaction), targetPath);
    this.targetDir = targetFile.getParentFile();
    // Deletes carry no content, so nothing is staged for them.
    if (!file.isDelete()) {
      makeDirs(tempFile.getParentFile());
      try {
        FileUtil.writeStreamToFile(file.getInputStream(), tempFile);
      } catch (IOException e) {
        // Staging failures are rethrown unchecked, which aborts construction.
        throw new RuntimeException(e);
      }
    }
  }

  public void apply() {
    // The old target is removed first for both deletes and updates.
    if (targetFile.exists()) {
      targetFile.delete();
    }
    Map hashes = (file.isClasspath() ? RemotingTransaction.appOf(transaction).getClasspathHashes() : RemotingTransaction.appOf(transaction).getWebHashes());
    if (file.isDelete()) {
      RemotingTransaction.getLogger().echo("Deleting " + file.getPath());
      // A delete only updates the hash map. A missing entry is logged but is not treated as a
      // failure.
      if (hashes.remove(file.getPath()) == null) {
        RemotingTransaction.getLogger().echo("Error: File is missing!");
      }
    } else {
      RemotingTransaction.getLogger().echo("Adding/Updating " + file.getPath());
      FileUtil.ensureDirectory(targetDir);
      manager.registerPath(file.getPath());
      // renameTo can fail, for example across file systems, so a copy followed by deleting the
      // temp file is tried next.
      boolean operationSuccessful = tempFile.renameTo(targetFile);
      if (!operationSuccessful) {
        RemotingTransaction.getLogger().log("Move failed, trying copying");
        operationSuccessful = copyTempFile(tempFile, targetFile);
      }

      if (operationSuccessful) {
        targetFile.setLastModified(System.currentTimeMillis());
        // The hash recorded is the one the client sent, and it is stored before the MD5 check, so
        // a mismatch is only logged.
        hashes.put(file.getPath(), file.getHash());

        try {
          String hash = FileUtil.fileMd5(targetFile);
          if (file.getHash().equals(hash)) {
            RemotingTransaction.getLogger().log("File moving successful. New hash is "+hash);
          } else {
            RemotingTransaction.getLogger().echo("Error: File hashes do not match! Expected " + file.getHash() + ", but got " + hash);
          }
        }
        catch(Exception e) {
          RemotingTransaction.getLogger().errorEcho(e);
        }
      }
    }
  }

  private boolean copyTempFile(File origFile, File targetFile) {
    if (origFile.exists()) {
      try {
        targetFile.createNewFile();
        FileUtil.copyFile(origFile, targetFile);
        origFile.delete();
        return true;
      } catch (IOException ioe) {
        RemotingTransaction.getLogger().echo("Error: Unable to create file " + targetFile);
        return false;
      }
    } else {
      RemotingTransaction.getLogger().echo("Error: Temp file missing!");
    }
    return false;
  }

  private String resolvePath(RebelFile transferFile) {
    String path = transferFile.getPath();
    if (leavesBaseDir(path)) {
      throw new RemotingException("ERR_INVALID_PATH", "Invalid file path '" + path + "'");
    }
    return joinPaths(transferFile.isClasspath() ? RemotingTransaction.appOf(transaction).getClasspathDir() : RemotingTransaction.appOf(transaction).getWebDir(), path);
  }

  /**
   * Tracks depth through the path segments, treating both / and \ as separators and ignoring empty
   * and "." parts. For example, "a/../../b" goes to depth 1, then 0, then -1, so it returns true
   * at the second "..". By contrast, "a/./b/../c" ends at depth 2 and is allowed.
   */
  private static boolean leavesBaseDir(String path) {
    int depth = 0;
    String[] parts = path.split("[/\\\\]");
    for (int i = 0; i < parts.length; i++) {
      String part = parts[i];
      if (part.equals("..")) {
        if (--depth < 0) {
          return true;
        }
      } else if (part.length() > 0 && !part.equals(".")) {
        depth++;
      }
    }
    return false;
  }

  /**
   * Ensures exactly one slash between the two parts and drops a trailing slash from the second.
   * For example, "web" and "/x/y/" become "web/x/y" before the separators are made native.
   */
  private String joinPaths(String path1, String path2) {
    if (!path1.endsWith("/")) {
      path1 = path1 + "/";
    }
    if (path2.startsWith("/")) {
      path2 = path2.substring(1);
    }
    if (path2.endsWith("/")) {
      path2 = path2.substring(0, path2.length() - 1);
    }
    return toNativePath(path1 + path2);
  }

  private String toNativePath(String path) {
    return path.replace('/', File.separatorChar);
  }

  private void makeDirs(File dir) {
    // Locking on the app keeps concurrent staging for the same app from racing while it creates
    // directories.
    synchronized (RemotingTransaction.appOf(transaction)) {
      if (!dir.exists()) {
        dir.mkdirs();
      }
    }
  }

  /**
   * Static accessor the comparator uses to reach the private file.
   */
  static RebelFile rebelFileOf(TransactionFile transactionFile) {
    return transactionFile.file;
  }
}
