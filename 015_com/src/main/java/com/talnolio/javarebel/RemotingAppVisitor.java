/*
 * Callback applied by the manager to each registered remoting app.
 */
package com.talnolio.javarebel;

interface RemotingAppVisitor {
  void visit(RemotingApplication app);
}
