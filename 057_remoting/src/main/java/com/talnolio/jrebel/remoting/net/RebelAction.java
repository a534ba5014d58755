/*
 * Uploads or deletes one file on the remote, run as a Runnable. The transaction field must be set
 * before run; it supplies the event listeners, logger and RemotingClient. run notifies listeners
 * that the upload is starting, hands this action to the client, and reports fileUploaded true only
 * when the rebel response is OK. Failures during the upload are logged and reported as false
 * rather than thrown. Equality and hash depend only on rebelFile, so an upload and a delete of the
 * same file are equal.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;

public class RebelAction implements Runnable {

  public final RebelFile rebelFile;
  public final OpType opType;
  /**
   * Not set by the constructor; run needs it to be non-null.
   */
  public Transaction transaction;

  public RebelAction(RebelFile rebelFile, OpType opType) {
    this.rebelFile = rebelFile;
    this.opType = opType;
  }

  public void run() {

    for (EventListener listener : transaction.getEventListeners()) {
      listener.fileUploadStarting(this);
    }

    Logger log = transaction.getLogger();
    
    String name = Thread.currentThread().getName();
    log.debug(String.format("[%s] Sending %s request: %s", name, opType, rebelFile.getRemotePath()));

    RemotingClient.RemotingHttpResponse res;
    try {
      if (opType == OpType.fileDeleted) {
        log.echo("Deleting remote resource " + rebelFile.getRemotePath());
      }
      else {
        log.echo("Uploading resource " + rebelFile.getSource().getPath());
      }

      res = transaction.getRemotingClient().uploadFile(this);

      String response = res.getRebelResponse();
      log.debug(String.format("[%s] Response: %s", name, response));

      // A null response throws here and ends up reported as a failure.
      if (!response.equals("OK")) {
        throw new RemotingException("Response code != OK; Response is " + res.getResponseMessage());
      }

      for (EventListener listener : transaction.getEventListeners()) {
        listener.fileUploaded(this, true);
      }
    }
    catch (Throwable e) {
      log.error(String.format("[%s] Error uploading resource: %s", name, e.getMessage()));

      for (EventListener listener : transaction.getEventListeners()) {
        listener.fileUploaded(this, false);
      }
    }
  }

  /**
   * The content to upload; a deletion has none.
   */
  public byte[] read() throws IOException {
    // A deletion sends an empty body; otherwise the whole source is read into memory, and the
    // stream is closed even if reading fails.
    if (opType == OpType.fileDeleted) {
      return new byte[0];
    }
    InputStream in = rebelFile.getSource().getInputStream();
    try {
      return IoUtil.getBytes(in);
    } finally {
      IoUtil.closeStream(in);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null)
      return false;

    if (obj == this)
      return true;

    if (obj instanceof RebelAction) {
      RebelAction other = (RebelAction) obj;

      // actions are equal when their rebel files are equal
      if (rebelFile == null || other.rebelFile == null) {
        return false;
      }

      return rebelFile.equals(other.rebelFile);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return rebelFile.hashCode();
  }

  @Override
  public String toString() {
    return String.format("RebelAction{opType=%s, rebelFile=%s }", opType, rebelFile);
  }
}
