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

public class RemotingTransaction implements Transaction {
  static final Logger logger = LoggerFactory.getInstance().productPrefix("Remoting");

  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");

  private final String transactionId;

  final RemotingAppImpl app;

  private final boolean needsSync;

  final File tempDir;

  final File targetDir;

  /**
   * Synchronized because files can be added from several threads.
   */
  private final List<TransactionFile> entries = Collections.synchronizedList(new ArrayList<TransactionFile>());

  public RemotingTransaction(RemotingAppImpl remotingApp, boolean needsSync) {
    this.app = remotingApp;
    this.needsSync = needsSync;

    // The id is "transaction-" plus a timestamp to the millisecond. It also names the temp dir
    // under the app cache dir.
    this.transactionId = "transaction-" + dateFormat.format(new Date());
    this.tempDir = new File(remotingApp.getCacheDir(), transactionId);
    FileUtil.ensureDirectory(tempDir);
    this.targetDir = remotingApp.getDeploymentDir();

    logger.log("Starting new transaction. id=" + transactionId);
  }

  public String getId() {
    return transactionId;
  }

  public boolean syncNeeded() {
    return needsSync;
  }

  public Map<String, String> getClasspathHashes() {
    return app.getClassHashes();
  }

  public Map<String, String> getWebHashes() {
    return app.getWebHashes();
  }

  /**
   * Adds file to the transaction.
   */
  public void addFile(RebelFile file) {
    logger.log("Adding file to transaction: " + file.getPath());
    // Classpath files are always kept. Web files are dropped when the app has no web resources
    // dir.
    if (file.isClasspath() || app.getWebResourcesDir() != null) {
      entries.add(new TransactionFile(this, file));
    }
  }

  /**
   * The commit installs every file of the transaction:
   * the old file, if it exists, is deleted and the file
   * is moved from the temp folder to its final location.
   */
  public void commit() {
    logger.log("Committing transaction " + transactionId);

    app.touch(this);

    /*
     * sorting is needed to ensure that deletes go first.
     */
    Collections.sort(entries, new TransactionFileComparator(this));

    /*
     * Now let's install all files
     */
    for (Iterator<TransactionFile> i = this.entries.iterator(); i.hasNext();) {
      TransactionFile file = i.next();
      file.install();
    }

    // clean up temp dir
    FileUtil.deleteRecursively(tempDir);

    // clean up the transaction
    app.clearTransaction();

    logger.log("Successfully commited transaction " + transactionId);
  }

  /**
   * Only the staged files are dropped. The target dir is left untouched and the app transaction is
   * not cleared.
   */
  public void rollback() {
    logger.log("Rolling back transaction " + transactionId);
    FileUtil.deleteRecursively(tempDir);
  }

}
