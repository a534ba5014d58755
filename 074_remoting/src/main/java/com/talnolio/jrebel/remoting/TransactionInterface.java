package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.event.EventListener;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.net.OpType;

/**
 * A synchronization of one project: begun, given the changed files, then uploaded and committed.
 */
public interface TransactionInterface {

  Project getProject();

  void begin();

  void addListener(EventListener listener);

  void addFile(Source source, OpType type);

  void uploadAndCommit() throws InterruptedException;
}
