/*
 * Stages files received for one app in a timestamped folder under the app's cache directory, then
 * moves them into its deployment directory on commit. addFile builds a TransactionFile per
 * incoming file, which writes the content to the staging folder at once. commit puts deletes
 * first, commits each file, removes the staging folder and clears the app's current transaction.
 * rollback only removes the staging folder.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.remoting.RebelFile;
import org.zeroturnaround.javarebel.remoting.Transaction;

class RemotingTransaction implements Transaction {

  static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  private final String id;

  final RemotingAppImpl app;

  private final boolean syncNeeded;

  final File directory;
  
  final File targetDirectory;

  /**
   * TransactionFile equality is by target path, so the contains check in addFile drops a second
   * file aimed at the same location.
   */
  private final List<TransactionFile> files = Collections.synchronizedList(new ArrayList<TransactionFile>());

  public RemotingTransaction(RemotingAppImpl app, boolean syncNeeded) {
    this.app = app;
    this.syncNeeded = syncNeeded;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");
    // The id doubles as the staging folder name under the cache dir.
    this.id = "transaction-" + sdf.format(new Date());
    this.directory = new File(app.getCacheDir(), id);
    FileUtil4.ensureDirectory(this.directory);
    this.targetDirectory = app.getDeploymentDir();
    log.log("Starting new transaction. id=" + this.id);
  }

  public String getId() {
    return id;
  }

  public boolean syncNeeded() {
    return syncNeeded;
  }

  public Map<String, String> getClasspathHashes() {
    return app.getHashes();
  }

  public Map<String, String> getWebHashes() {
    return app.getWebHashes();
  }

  /**
   * Add the file to the transaction so that it's stored locally and its hash is updated on commit.
   */
  public void addFile(RebelFile inputFile) {
    log.log("Adding file to transaction: " + inputFile.getPath());
    // Classpath files are always taken; web files only when the app has a web resources directory.
    if (inputFile.isClasspath() || app.getWebResourcesDir() != null) {
      TransactionFile file = createFile(inputFile);
      if (!files.contains(file)) {
        files.add(file);
      }
    }
  }
  
  protected TransactionFile createFile(RebelFile inputFile) {
    return new TransactionFile(this, inputFile);
  }

  /**
   * Move all files from temp dir to target dir. Move directly if possible. If not,
   * then copy the file contents to the target location.
   */
  public void commit() {
    log.log("Committing transaction " + id);
    // Collections.sort is stable, so deletes move ahead of writes while each group keeps its
    // arrival order.
    Collections.sort(files, new DeleteFirstComparator(this));
    Iterator<TransactionFile> iter = files.iterator();
    while (iter.hasNext()) {
      TransactionFile file = iter.next();
      file.commit();
    }
    FileUtil4.deleteRecursively(directory);
    app.clearTransaction();
    log.log("Successfully commited transaction " + id);
  }

  /**
   * Nothing reaches the deployment folder before commit, so dropping the staging folder undoes the
   * transaction.
   */
  public void rollback() {
    log.log("Rolling back transaction " + id);
    FileUtil4.deleteRecursively(directory);
  }
}
