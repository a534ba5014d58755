/*
 * Stages a batch of file changes for one remoting app in its own cache directory and applies them
 * together. submit copies each change into the staging directory at once, commit moves the staged
 * files into the deployment directory with deletions first and then removes the staging area, and
 * rollback just removes the staging area. Changes are expected to be submitted before commit or
 * rollback.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.FileUtil;

public class Transaction {
  static final Logger log = LoggerFactory.getLogger("Remoting");
  private final String id;
  final RemotingApp app;
  private final boolean remote;
  final File transactionDir;
  final File appDir;
  private final List<TransactionFile2> files = Collections.synchronizedList(new ArrayList<TransactionFile2>());

  public Transaction(RemotingApp app, boolean remote) {
    this.app = app;
    this.remote = remote;
    // The id holds a timestamp down to milliseconds, so two transactions started in the same
    // millisecond share one staging directory.
    SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS");
    this.id = "transaction" + "-" + format.format(new Date());
    this.transactionDir = new File(app.getCacheDir(), id);
    // An existing directory with that name is reused as it is.
    if(!transactionDir.exists()) {
      if(!transactionDir.mkdirs()) {
        throw new RuntimeException("Could not create directory '" + transactionDir + "'");
      }
    }
    this.appDir = app.getDeploymentDir();
    log.info("Starting new transaction. id={}", id);
  }

  public String getId() {
    return id;
  }

  public boolean isRemote() {
    return remote;
  }

  public Map<String, String> getHashes() {
    return app.getClassHashes();
  }

  public Map<String, String> getSharedHashes() {
    return app.getResourceHashes();
  }

  public void submit(ResourceChange entry) {
    log.info("Adding file to transaction: {}", entry.getPath());
    // A non-classpath change is only kept when the app has a resources directory; otherwise it is
    // silently dropped.
    if(entry.isClasspath() || app.getResourcesDir() != null) {
      TransactionFile2 transactionFile = newTransactionFile(entry);
      // TransactionFile2 equality is by destination file, so a second change to the same path adds
      // no new entry.
      if(!files.contains(transactionFile)) {
        files.add(transactionFile);
      }
    }
  }

  /**
   * The IOException from staging the content is rethrown unchecked, so submit fails on the spot.
   */
  protected TransactionFile2 newTransactionFile(ResourceChange entry) {
    try {
      return new TransactionFile2(this, entry);
    } catch(IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void commit() {
    log.info("Committing transaction {}", id);
    // Deletions sort before writes, and because the sort is stable the submit order is kept within
    // each group; e.g. [write A, delete B] becomes [delete B, write A].
    Collections.sort(files, (arg0, arg1) -> {
      int i0 = arg0.entry.isDelete() ? 0 : 1;
      int i1 = arg1.entry.isDelete() ? 0 : 1;
      return i0 - i1;
    });

    for(TransactionFile2 tf: files) {
      tf.commit();
    }
    try {
      // A staging directory that cannot be removed is only logged, so the commit still counts as
      // successful.
      FileUtil.forceDelete(transactionDir);
    } catch(IOException e) {
      log.warn(e.getMessage());
    }
    app.clearSession();
    log.info("Successfully commited transaction {}", id);
  }

  public void rollback() {
    log.info("Rolling back transaction {}", id);
    try {
      FileUtil.forceDelete(transactionDir);
    } catch(IOException e) {
      log.warn(e.getMessage());
    }
  }
}
