package org.zeroturnaround.javarebel.remoting;

import java.util.Map;

/**
 * A remoting reload transaction of one {@link RemotingApp}: files are added to it, then it is
 * committed or rolled back.
 */
public interface Transaction {

  String getId();

  /**
   * True when the application state is incomplete and the client must synchronize all files.
   */
  boolean syncNeeded();

  /**
   * Hashes of the files under the application's classpath, by path.
   */
  Map<String, String> getClasspathHashes();

  /**
   * Hashes of the files under the application's web root, by path.
   */
  Map<String, String> getWebHashes();

  void addFile(RebelFile file);

  void commit();

  void rollback();
}
