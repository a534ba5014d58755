/*
 * Represents one incoming file of a transaction, mapped to a staging path and a deployment path
 * with the same relative path under the app's classes or resources path. The constructor rejects
 * paths that escape either base directory and, unless the file is a delete, writes its content to
 * the staging path at once. commit later deletes any existing target, then either drops the hash
 * entry or moves the staged file into place and records its hash. Equality and hashing use the
 * target path only.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.zeroturnaround.javarebel.remoting.RebelFile;

public class TransactionFile {

  final RebelFile file;

  private final File tempFile;

  private final File targetFile;
  
  private final File targetDirectory;
  
  /**
   * Told about every added or updated path during commit.
   */
  private LicensingManager2 pathTracker;
  
  final RemotingTransaction transaction;
  
  public TransactionFile(RemotingTransaction transaction, final RebelFile file) {
    this.transaction = transaction;
    this.pathTracker = RemotingLicensingManager.getInstance();
    this.file = file;
    String relativePath = relativePath(file);
    this.tempFile = new File(transaction.directory, relativePath);
    this.targetFile = new File(transaction.targetDirectory, relativePath);
    // The base path gets native separators too, so checkWithin compares it in the same form as the
    // joined path.
    String basePath = toNativeSeparators(basePath(file));
    // Canonical paths resolve '..' segments, so a path like '/../../x' that lands outside the base
    // throws IllegalArgumentException before anything is written.
    checkWithin(new File(transaction.directory, basePath), tempFile, file.getPath());
    checkWithin(new File(transaction.targetDirectory, basePath), targetFile, file.getPath());
    this.targetDirectory = targetFile.getParentFile();
    // Deletes carry no content, so nothing is staged for them.
    if (!file.isDelete()) {
      ensureDirectory(tempFile.getParentFile());
      try {
        InputStream fileInputStream = file.getInputStream();
        FileUtil4.writeStreamToFile(fileInputStream, tempFile);
      } catch (IOException e) {
        // Write failures surface as unchecked exceptions out of addFile.
        throw new RuntimeException(e);
      }
    }
  }

  /**
   *  Stores file from temporary directory to deployment directory and updates hashes.
   */
  public void commit() {
    // This is read before the delete below, because afterwards a removed directory could not be
    // told apart from a missing file.
    boolean targetIsDirectory = targetFile.isDirectory();
    if (targetFile.exists()) {
      targetFile.delete();
    }

    // Classpath and web files keep separate hash maps, each keyed by the file's transfer path.
    Map<String, String> hashes = (file.isClasspath()) ? transaction.app.getHashes(): transaction.app.getWebHashes();

    if (file.isDelete()) {
      RemotingTransaction.log.echo("Deleting " + file.getPath());
      // A missing hash entry is reported as a missing file, unless the target was a directory.
      if (hashes.remove(file.getPath()) == null && !targetIsDirectory) {
        RemotingTransaction.log.echo("Error: File is missing!");
      }
    } else {
      RemotingTransaction.log.echo("Adding/Updating " + file.getPath());
      FileUtil4.ensureDirectory(targetDirectory);
      pathTracker.registerClassPath(file.getPath());
      // renameTo can fail, for example across file systems; the content is then copied instead.
      boolean moved = tempFile.renameTo(targetFile);
      if (!moved) {
        RemotingTransaction.log.log("Move failed, trying copying");
        moved = moveOrCopy(tempFile, targetFile);
      }
      if (moved) {
        // file was added to target successfully
        targetFile.setLastModified(System.currentTimeMillis());
        // The expected hash is stored even if the MD5 recomputed below differs; a mismatch is only
        // logged.
        hashes.put(file.getPath(), file.getHash());
        try {
          String newHash = FileUtil4.fileMd5(targetFile);
          if (!file.getHash().equals(newHash)) {
            RemotingTransaction.log.echo("Error: File hashes do not match! Expected " + file.getHash() + ", but got " + newHash);
          } else {
            RemotingTransaction.log.log("File moving successful. New hash is " + newHash);
          }
        } catch (Exception e) {
          RemotingTransaction.log.errorEcho(e);
        }
      }
    }
  }
  
  /**
   * Fallback for a failed rename: it copies the staged file into the target and deletes the staged
   * copy. It returns false with a log line if the staged file is gone or an IOException occurs.
   */
  private boolean moveOrCopy(File tempFile, File targetFile) {
    if (tempFile.exists()) {
      try {
        targetFile.createNewFile();
        FileUtil4.copyFile(tempFile, targetFile);
        tempFile.delete();
        return true;
      } catch (IOException e) {
        RemotingTransaction.log.echo("Error: Unable to create file " + targetFile);
        return false;
      }
    } else {
      RemotingTransaction.log.echo("Error: Temp file missing!");
      return false;
    }
  }

  private String relativePath(RebelFile file) {
    // add slash to both paths and remove repeating slash
    return joinPaths(basePath(file), file.getPath());
  }

  private String basePath(RebelFile file) {
    return file.isClasspath() ? transaction.app.getClassesPath(): transaction.app.getResourcesPath();
  }

  /**
   * The child passes if its canonical path equals the base or starts with the base plus a
   * separator; the separator stops '/app/classes2' from counting as inside '/app/classes'.
   */
  private static void checkWithin(File base, File child, String path) {
    try {
      String basePath = base.getCanonicalPath();
      String childPath = child.getCanonicalPath();
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      if (!childPath.equals(basePath) && !childPath.startsWith(prefix)) {
        throw new IllegalArgumentException("File path points outside of its base directory: " + path);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Example: parent 'WEB-INF/classes' and rest '/com/A.class' give 'WEB-INF/classes/com/A.class'
   * before separators are converted. Only one leading and one trailing slash of rest are stripped.
   */
  private String joinPaths(String parent, String rest) {
    if (!parent.endsWith("/")) {
      parent = parent+"/";
    }
    if (rest.startsWith("/")) {
      rest = rest.substring(1);
    }
    if (rest.endsWith("/")) {
      rest = rest.substring(0, rest.length()-1);
    }
    return toNativeSeparators(parent+rest);
  }
  
  private String toNativeSeparators(String path) {
    return path.replace('/', File.separatorChar);
  }
  
  private void ensureDirectory(File relDir) {
    // Directory creation is serialized per app across all its transaction files.
    synchronized (transaction.app) {
      if (!relDir.exists()) {
        relDir.mkdirs();
      }
    }
  }

  /**
   * Compares two <code>TransactionFile</code>s by their target file path.
   * @param obj object to compare with
   * @return true if both occupy the same location in deployment directory.
   */
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (obj == this) return true;
    if (obj.getClass() != getClass()) return false;

    TransactionFile other = (TransactionFile) obj;
    // Two files with the same target path are equal whatever their delete flag or content, which
    // is how addFile skips duplicates.
    return targetFile.equals(other.targetFile);
  }

  /**
   * Returns hash code for the target file path.
   */ 
  public int hashCode() {
    return targetFile.hashCode();
  }

  /**
   * Returns string representation of target file path
   */ 
  public String toString() {
    return targetFile.toString();
  }
}
