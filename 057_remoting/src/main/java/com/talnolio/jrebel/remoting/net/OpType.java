package com.talnolio.jrebel.remoting.net;

/**
 * What happened to a file that remoting sends to the server; the name is sent as the operation.
 */
public enum OpType {
  fileAdded,
  fileModified,
  fileDeleted
}
