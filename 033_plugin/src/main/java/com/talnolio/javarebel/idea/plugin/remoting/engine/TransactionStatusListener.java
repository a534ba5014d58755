/*
 * Logs each transaction event that the remoting library reports, with an "[EVENT]" prefix, under
 * the "Remoting Events" logger. RemotingEngine attaches this listener to every Transaction it
 * creates. The upload events print only the file's source path, not the whole action.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.RebelAction;

public class TransactionStatusListener implements EventListener {
  private Log log = Log.getInstance("Remoting Events");

  public void transactionStarting() {log.info("[EVENT] TransactionStarting");}

  public void transactionStarted() {log.info("[EVENT] Transaction started");}

  /**
   * Logs the action through its own string form.
   */
  public void fileAdded(RebelAction file) {log.info("[EVENT] File added: " + file);}

  public void fileUploadStarting(RebelAction file) {log.info("[EVENT] fileUpload starting: " + getFilePath(file.rebelFile));}

  public void fileUploaded(RebelAction file, boolean isSuccess) {log.info("[EVENT] fileUploaded: " + getFilePath(file.rebelFile));}

  public void commitStarting() {log.info("[EVENT] commitStarting");}

  public void commited(boolean isSuccess) {log.info("[EVENT] commited");}

  public void rollbackStarting() {log.info("[EVENT] rollbackStarting");}

  public void rolledBack(boolean isSuccess) {log.info("[EVENT] Rolled back");}

  public void finished(boolean isSuccess) { log.info("[EVENT] finished!");}

  public void synchronizationStarting() {log.info("[EVENT] Starting sync");}

  public void synchronizationFinished() {log.info("[EVENT] sync finished"); }

  /**
   * When it returns null, string concatenation writes "null" into the log line.
   */
  private String getFilePath(RebelFile file) {
    try {
      return file.getSource().getPath();
    } catch (NullPointerException npe) {
      // file or its source is missing
      return null;
    }
  }
}
