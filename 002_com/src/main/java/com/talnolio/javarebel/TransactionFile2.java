/*
 * Holds one staged change for a Transaction: the constructor works out where the file is staged
 * and where it belongs in the deployment, checks both stay inside their roots, and copies the new
 * content into staging at once. On commit a delete removes the target, while a write moves the
 * staged copy over the target; both retry a few times, keep the app's hash map in step and notify
 * the file-system monitor. Two instances count as equal when they target the same deployment file,
 * which Transaction relies on to skip duplicates.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;

public class TransactionFile2 {

	/**
	 * Retry settings shared by deletes and moves: at most 5 tries with a 50 ms pause after each
	 * failed one, about 250 ms of waiting in the worst case.
	 */
	private static final int maxRetries = 5;
	private static final long retryDelayMs = 50;

	final ResourceChange entry;
  private final File tempFile;
  private final File destFile;
  private final File destFolder;
  private LicensingManager2 monitor;
  final Transaction transaction;

  public TransactionFile2(Transaction transaction, ResourceChange entry) throws IOException {
    this.transaction = transaction;
    monitor = RemotingLicensingManager.getInstance();
    this.entry = entry;
    String entryPath = entryPath(entry);

    // Staging and target use the same relative path, so the staging tree mirrors the deployment
    // layout.
    tempFile = new File(transaction.transactionDir, entryPath);
    destFile = new File(transaction.appDir, entryPath);
    destFolder = destFile.getParentFile();

    // Check that tempFile and destFile are inside their respective dirs.
    RemotingUtils.verifyPath(tempFile, transaction.transactionDir);
    RemotingUtils.verifyPath(destFile, transaction.appDir);

    if(!entry.isDelete() ) {
      ensureDir(tempFile.getParentFile());
      // in order to avoid holding the stream open if an exception is thrown, we assign it to a local variable.
      try(InputStream entryContent = entry.getContent()) {
        // Replacing any existing staged copy lets a later submit to the same path overwrite the
        // earlier content.
        Files.copy(entryContent, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  public void commit() {
    StopWatch stopWatch = Transaction.log.createStopWatch("TransactionFile#commit");
    try {
      if(entry.isDelete()) {
        commitDelete();
      } else {
        commitWrite();
      }
    } finally {
      stopWatch.stop();
    }
  }

  private void commitDelete() {
    Transaction.log.infoEcho("Deleting {}", entry.getPath());
    // Captured before deletion, since afterwards a removed directory can no longer be told apart
    // from a removed file.
    boolean isDir = destFile.isDirectory();
    if(deleteWithRetry(destFile)) {
      FileSystemMonitorIntegrationFactory.getInstance().virtualFSNotifyFireRemove(destFile);
    } else {
    	Transaction.log.warnEcho("Delete failed {}", entry.getPath());
    }
    // The hash entry is dropped even when the delete failed; a missing entry only warns for
    // non-directories.
    String hash = getHashes().remove(entry.getPath());
    if(hash == null && !isDir) {
      Transaction.log.warn("Hash entry is missing");
    }
  }

  private boolean deleteWithRetry(File file) {
    int i = 0;
    do {
      // A file that is already gone counts as deleted, so deleting a missing path succeeds on the
      // first try.
      boolean deleteSuccessful = !file.exists() || file.delete();
      if (deleteSuccessful) {
        return true;
      }
      sleepBeforeRetry();
    } while (++i < maxRetries);

    Transaction.log.error("Deleting file failed: {}", destFile);
    return false;
  }

  private void moveWithRetry(Path src, Path dst) throws IOException {
    int i = 0;
    IOException ex = null;

    do {
      try {
        Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        return;
      } catch (IOException e) {
        ex = e;
      }
      sleepBeforeRetry();
    } while (++i < maxRetries);

    // After the loop ex holds the failure from the last attempt, and that is what the caller sees.
    assert ex != null;
    throw ex;
  }


  private void sleepBeforeRetry() {
    try {
      Thread.sleep(retryDelayMs);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      // Turning the interrupt into an unchecked exception stops the retry loop at once instead of
      // trying again.
      throw new IllegalStateException(e);
    }
  }

  private void commitWrite() {
    Transaction.log.infoEcho("Adding/Updating {}", entry.getPath());
    // The classpath is registered before the move, so the monitor knows the path even if the write
    // then fails.
    monitor.registerClassPath(entry.getPath());
    if(moveTempIntoPlace()) {
      // The timestamp is set to now explicitly, so watchers see the file as changed even though
      // the move keeps the staged file's time.
      destFile.setLastModified(System.currentTimeMillis());
	  Map<String, String> map = getHashes();
      // The map records the change's source value, the expected hash, not one computed from disk;
      // verifyHash below only logs a mismatch and never corrects the entry.
      map.put(entry.getPath(), entry.getSource());
      verifyHash();
      FileSystemMonitorIntegrationFactory.getInstance().virtualFSNotifyFireAdd(destFile);
    } else {
    	Transaction.log.warnEcho("Write failed {}", entry.getPath());
    }
  }

  private boolean moveTempIntoPlace() {
  	if (!tempFile.exists()) {
  		Transaction.log.error("Missing temp file " + tempFile);
  		return false;
  	}
    if(!destFolder.isDirectory()) {
      if (!destFolder.mkdirs()) { // No need to mkdirs... if already exists
      	Transaction.log.error("Failed to create destFolder " + destFolder);
      	return false;
      }
    }
    // A pre-existing target is deleted first and reported as removed; if that delete fails, the
    // move's REPLACE_EXISTING still gets to overwrite it.
    if(destFile.exists()) {
      if(destFile.delete()) {
        FileSystemMonitorIntegrationFactory.getInstance().virtualFSNotifyFireRemove(destFile);
      } else {
        Transaction.log.warn("Failed to delete destFile before rename " + destFile);
      }
    }
    try {
      moveWithRetry(tempFile.toPath(), destFile.toPath());
      return true;
    } catch (Exception e) {
      Transaction.log.error("Failed to copy update to {}: {}", destFile, e.getMessage());
      return false;
    }
  }

  private void verifyHash() {
    try {
      String realHash = HexDigestUtil.md5OfFile(destFile);
      if(entry.getSource().equals(realHash))
        Transaction.log.trace("File moving successful. New hash is " + realHash);
      else
        Transaction.log.error("File hashes do not match! Expected " + entry.getSource() + ", but got " + realHash);
    } catch(Exception e) {
      Transaction.log.error(e);
    }
  }

  /**
   * Classpath changes are kept in the class hash map and every other change in the resource hash
   * map; the same choice appears in entryPath.
   */
  private Map<String, String> getHashes() {
    return entry.isClasspath() ? transaction.app.getClassHashes() : transaction.app.getResourceHashes();
  }

  private String entryPath(ResourceChange change) {
    return joinPath(change.isClasspath() ? transaction.app.getClassesPath() : transaction.app.getResourcesPath(), change.getPath());
  }

  /**
   * Trims duplicate slashes at the join, e.g. root "classes" and chunk "/a/B.class/" give
   * "classes/a/B.class", then switches to the platform separator.
   */
  private String joinPath(String root, String chunk) {
    if(!root.endsWith("/"))
      root = root + "/";
    if(chunk.startsWith("/"))
      chunk = chunk.substring(1);
    if(chunk.endsWith("/"))
      chunk = chunk.substring(0, chunk.length() - 1);
    return toNativeSeparators(root + chunk);
  }

  private String toNativeSeparators(String separator) {
    return separator.replace('/', File.separatorChar);
  }

  private void ensureDir(File dir) {
    // Locking on the app keeps concurrent staging for the same app from racing on directory
    // creation; if mkdirs fails, the following Files.copy throws.
    synchronized(transaction.app) {
      if(!dir.exists()) {
        dir.mkdirs();
      }
    }
  }

  @Override
  public boolean equals(Object obj) {
    if(obj == null) {
      return false;
    }
    if(obj == this) {
      return true;
    }
    if(obj.getClass() != getClass()) {
      return false;
    }
    TransactionFile2 transactionFile = (TransactionFile2)obj;
    // Equality and hashCode both use only the target file, so two changes to one path collapse
    // into one entry in a list or set.
    return destFile.equals(transactionFile.destFile);
  }

  @Override
  public int hashCode() {
    return destFile.hashCode();
  }

  @Override
  public String toString() {
    return destFile.toString();
  }
}
