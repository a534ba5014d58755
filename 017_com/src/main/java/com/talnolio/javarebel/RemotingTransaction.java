/*
 * Stages files for one update of a remoting app in a per-transaction directory under the app's
 * cache dir, then applies them on commit. addFile wraps each accepted file as a TransactionFile
 * bound to this transaction; commit records access on the app, sorts the staged files, applies
 * them in that order, removes the staging directory and clears the app's current transaction.
 * rollback only removes the staging directory. Static accessors expose the directories, app and
 * logger to package code given a transaction.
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

public class RemotingTransaction implements Transaction {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("Remoting");

  private static final SimpleDateFormat idFormat = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");

  private final String transactionId;

  private final RemotingAppImpl app;

  private final boolean needsSync;

  private final File dir;

  private final File webDir;

  private final List files = Collections.synchronizedList(new ArrayList());

  public RemotingTransaction(RemotingAppImpl app, boolean needsSync) {
    this.app = app;
    this.needsSync = needsSync;
    // The id carries the creation time down to milliseconds and also names the staging directory.
    this.transactionId = "transaction-" + idFormat.format(new Date());
    this.dir = new File(app.getCacheDir(), transactionId);
    RebelFileUtil.ensureDirectory(this.dir);
    // Captured once at construction, so files apply to the deployment directory the app had when
    // the transaction began.
    this.webDir = app.getDeploymentDir();

    log.log("Starting new transaction. id=" + this.transactionId);
  }

  public String getId() {
    return transactionId;
  }

  public boolean syncNeeded() {
    return needsSync;
  }

  public Map getClasspathHashes() {
    return app.getClassHashes();
  }

  public Map getWebHashes() {
    return app.getWebHashes();
  }

  public void addFile(RebelFile file) {
    log.log("Adding file to transaction: " + file.getPath());
    // Classpath files are always staged; web files are kept only when the app has a web resources
    // directory, otherwise they are silently skipped after logging.
    if (file.isClasspath() || app.getWebResourcesDir() != null) {
      files.add(new TransactionFile(this, file));
    }
  }

  public void commit() {
    log.log("Committing transaction " + this.transactionId);
    // Access is recorded before any file is applied.
    this.app.updateLastAccess(this);

    // Sorting fixes the order in which the comparator wants files applied before any apply runs.
    Collections.sort(this.files, new TransactionFileComparator(this));

    for (Iterator i = files.iterator(); i.hasNext();) {
      TransactionFile sf = (TransactionFile)i.next();
      sf.apply();
    }

    // Runs only after every file applied without throwing; an exception in apply leaves the
    // staging directory and the app's transaction in place.
    RebelFileUtil.deleteRecursively(this.dir);

    app.clearTransaction();
    log.log("Successfully commited transaction " + this.transactionId);
  }

  /**
   * Deletes staged data without clearing the app's transaction.
   */
  public void rollback() {
    log.log("Rolling back transaction " + this.transactionId);
    RebelFileUtil.deleteRecursively(this.dir);
  }

  /**
   * Package-level accessors that read another transaction's private fields.
   */
  static File dirOf(RemotingTransaction t) {
    return t.dir;
  }

  static File webDirOf(RemotingTransaction t) {
    return t.webDir;
  }

  static RemotingAppImpl appOf(RemotingTransaction t) {
    return t.app;
  }

  static Logger getLogger() {
    return RemotingTransaction.log;
  }
}
