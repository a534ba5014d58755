package com.talnolio.javarebel;

/**
 * Callback applied by RemotingManagerImpl.forEachApp to each app in a snapshot.
 */
interface RemotingAppVisitor {
  void visit(RemotingAppImpl app);
}
